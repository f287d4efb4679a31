/*
 * Holds an intro step's label and icon as parcelable integers.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class IntroStep(val label: Int, val icon: Int) : Parcelable
