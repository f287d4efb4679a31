/*
 * Handles a listing's audio across the HarService API, the Room listing cache and an Amazon S3
 * bucket, and also downloads files over plain OkHttp. Uploading sends the file to S3 through
 * TransferUtility, stores the resulting URI and duration in the cache, and then registers it with
 * addMedia. Deleting first calls deleteMedia and then removes the local file, the cache entry and
 * the S3 object. All work is wrapped in an RxJava Completable or Single, so nothing starts until
 * it is subscribed. Disposing cancels the pending HTTP call or transfer.
 */
package com.melrerex.media_uploader.data

import android.content.Context
import android.net.Uri
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.CannedAccessControlList
import com.melrerex.media_uploader.util.audioFileName
import com.melrerex.media_uploader.util.getAudioFile
import io.reactivex.Completable
import io.reactivex.CompletableOnSubscribe
import io.reactivex.CompletableSource
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.functions.Action
import io.reactivex.functions.Cancellable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import timber.log.Timber

class MediaRepository(
    private val context: Context,
    private val harService: HarService,
    private val appDatabase: AppDatabase,
    private val amazonS3BucketName: String,
    private val amazonS3Client: AmazonS3Client,
    private val transferUtility: TransferUtility,
    private val okHttpClient: OkHttpClient
) {

    /**
     * The local, cache and S3 cleanup runs only after deleteMedia completes. If that call fails,
     * andThen never subscribes the block, and the error goes to the subscriber.
     */
    fun deleteAudio(mlsNumber: String): Completable {
        return harService.deleteMedia("audio", mlsNumber)
            .andThen(CompletableSource {
                context.getAudioFile(mlsNumber).delete()
                appDatabase.listingCacheDao.updateAudio(null, 0.0f, mlsNumber)
                // The key uses the same mediauploads/ prefix that uploadAudio uses, with the name
                // taken from audioFileName.
                amazonS3Client.deleteObject(amazonS3BucketName, String.format("mediauploads/%s", audioFileName(mlsNumber)))
                it.onComplete()
            })
    }

    /**
     * enqueue runs the request on OkHttp's dispatcher, so the emitter is signalled from its
     * callback thread. Success needs both a 2xx status and a fully written file.
     */
    fun downloadFile(url: Uri, file: File): Completable {
        return Completable
            .create(CompletableOnSubscribe { emitter ->
                val request = Request.Builder().url(url.toString()).build()
                val call = okHttpClient.newCall(request)
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        emitter.onError(e)
                    }
                    override fun onResponse(call: Call, response: Response) {
                        if (response.isSuccessful) {
                            if (saveResponseBody(response.body()!!, file)) {
                                emitter.onComplete()
                            } else {
                                emitter.onError(RuntimeException("Saving file failed!"))
                            }
                        } else {
                            emitter.onError(RuntimeException(String.format("Unsuccessful response! %s", response.code())))
                        }
                        // Closes the response on every path inside onResponse, which releases the
                        // connection.
                        response.close()
                    }
                })
                // Disposing the subscription cancels the HTTP call that is still in flight.
                emitter.setCancellable(Cancellable { call.cancel() })
            })
            .doOnError(Consumer<Throwable> {
                file.delete()
            })
    }

    /**
     * Runs three steps in order: the S3 upload, the cache update with the new URI, and then
     * addMedia. The API call starts only after the Single emits the URI.
     */
    fun uploadAudio(mlsNumber: String, file: File, duration: Float): Completable {
        return Single
            .create(SingleOnSubscribe<Uri> {
                // The object key is mediauploads/ plus the local file name, and the file is
                // uploaded with a public-read ACL.
                val observer = transferUtility.upload(amazonS3BucketName, String.format("mediauploads/%s", file.name), file, CannedAccessControlList.PublicRead)
                observer.setTransferListener(object : TransferListener {
                    override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                        // ignored
                    }
                    override fun onError(id: Int, ex: Exception) {
                        Timber.e(ex, id.toString())
                        it.onError(ex)
                    }
                    override fun onStateChanged(id: Int, state: TransferState) {
                        if (state === TransferState.COMPLETED) {
                            // Subscribing an empty Completable on Schedulers.io and chaining after
                            // it moves the Room write and onSuccess onto an io thread instead of
                            // the listener's callback thread.
                            Completable.complete().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).andThen(CompletableSource { completableEmitter ->
                                val uri = Uri.parse("https://media-cdn.example/mediauploads/" + file.name)
                                appDatabase.listingCacheDao.updateAudio(uri, duration, mlsNumber)
                                // The Single succeeds only after the cache holds the new URI, so
                                // addMedia always runs with the cache already updated.
                                it.onSuccess(uri)
                                completableEmitter.onComplete()
                            }).subscribe(Action {
                                // ignored
                            }, Consumer<Throwable> { Timber.e(it) })
                        }
                    }
                })
                // Disposing cancels the S3 transfer, found by the observer's id.
                it.setCancellable(Cancellable { transferUtility.cancel(observer.id) })
            })
            .flatMapCompletable(Function<Uri, CompletableSource> { harService.addMedia("audio", mlsNumber, it.toString(), duration) })
    }

    /**
     * Copies the body to the file in 8192-byte chunks and returns true only when the whole stream
     * was written and flushed. An IOException while reading or writing returns false. A failure
     * while closing is caught by the outer try and also returns false. size is -1 when the length
     * is unknown, which only affects the log line.
     */
    private fun saveResponseBody(body: ResponseBody, file: File): Boolean {
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        return try {
            try {
                val buffer = ByteArray(8192)
                val size = body.contentLength()
                var read: Int
                var sum: Long = 0
                inputStream = body.byteStream()
                outputStream = FileOutputStream(file)
                while (true) {
                    read = inputStream.read(buffer)
                    if (read == -1) {
                        break
                    }
                    outputStream.write(buffer, 0, read)
                    sum += read.toLong()
                    Timber.d("File download: $sum of $size")
                }
                outputStream.flush()
                true
            } catch (e: IOException) {
                false
            } finally {
                inputStream?.close()
                outputStream?.close()
            }
        } catch (e: IOException) {
            // closing the streams failed
            false
        }
    }
}
