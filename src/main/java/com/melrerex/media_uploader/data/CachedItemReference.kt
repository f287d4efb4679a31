/*
 * Holds a property reference to Cached.item for any type argument.
 */
package com.melrerex.media_uploader.data

import com.melrerex.media_uploader.data.model.Cached

internal object CachedItemReference{
    val ITEM_PROPERTY = Cached<*>::item
}
