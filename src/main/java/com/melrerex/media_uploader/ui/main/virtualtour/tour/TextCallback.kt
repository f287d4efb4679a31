/*
 * Callback interface that receives a single string value.
 */
package com.melrerex.media_uploader.ui.main.virtualtour.tour

interface TextCallback {
  fun onText(text: String)
}
