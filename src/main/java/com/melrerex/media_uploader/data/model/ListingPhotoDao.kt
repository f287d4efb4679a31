/*
 * Storage contract for listing photos: a stream of photos per listing number, plus insert, update
 * and delete operations.
 */
package com.melrerex.media_uploader.data.model

import io.reactivex.Observable

interface ListingPhotoDao {

    fun selectByMlsNumberObservable(mlsNumber: String): Observable<List<ListingPhoto>>

    fun insert(photos: List<ListingPhoto>): List<Long>

    fun insert(photo: ListingPhoto)

    fun update(photo: ListingPhoto)

    fun deleteById(id: Long)

    fun deleteByMlsNumber(mlsNumber: String)
}
