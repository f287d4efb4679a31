/*
 * Makes a downscaled, upright JPEG copy of the image behind a content URI and saves it to a cache
 * file. resizeAsync wraps processImage in a Single. processImage opens the stream twice, once to
 * read the pixel bounds and once to read the EXIF rotation. fitWithin then caps the longer side at
 * 2048 pixels, and writeScaledBitmap opens the stream a third time to decode, scale, rotate and
 * save the image.
 */
package com.melrerex.media_uploader.ui.main.photo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.melrerex.media_uploader.storage.MediaStorage
import com.melrerex.media_uploader.util.assertNotMainThread
import io.reactivex.Single
import java.io.FileOutputStream
import java.io.InputStream
import timber.log.Timber

/**
 * Turns the EXIF orientation tag into clockwise degrees. A missing tag defaults to normal and
 * gives 0, and the flipped or transposed orientations also give 0.
 */
private fun readRotation(context: Context, uri: Uri): Int {
    val orientation = openStream(context, uri).use { ExifInterface(it) }.getAttributeInt(
        ExifInterface.TAG_ORIENTATION,
        ExifInterface.ORIENTATION_NORMAL
    )

    return when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
}

/**
 * With inJustDecodeBounds set, only the header is decoded, so no pixel memory is allocated and
 * only outWidth and outHeight are filled in.
 */
private fun readBounds(context: Context, uri: Uri): Pair<Int, Int> = BitmapFactory.Options()
    .apply { inJustDecodeBounds = true }
    .also { options -> openStream(context, uri).use { BitmapFactory.decodeStream(it, null, options) } }
    .let { options -> Pair(options.outWidth, options.outHeight) }

/**
 * Scales both sides by one factor so the longer side becomes 2048, which keeps the aspect ratio.
 * Images no larger than 2048 on either side come back unchanged. For example, 4096x3072 gives a
 * scale of 0.5 and so 2048x1536. Square images take the height branch, with the same result.
 */
fun fitWithin(inputWidth: Int, inputHeight: Int): Pair<Int, Int> {
    var width = inputWidth
    var height = inputHeight

    if (width > 2048 || height > 2048) {
        val scale: Float
        if (width > height) {
            scale = 2048f / width
            width = (scale * width).toInt()
            height = (scale * height).toInt()
        } else {
            scale = 2048f / height
            width = (scale * width).toInt()
            height = (scale * height).toInt()
        }
    }

    return Pair(width, height)
}

/**
 * A null stream from the content resolver throws NullPointerException here through the !!
 * operator.
 */
private fun openStream(
    context: Context,
    uri: Uri
): InputStream = context.contentResolver?.openInputStream(uri)!!

fun resizeAsync(
    context: Context,
    mlsNumber: String,
    uri: Uri
): Single<Uri> = assertNotMainThread().let {
    // processImage's result becomes the success value, and a null result is reported as a bare
    // RuntimeException. Exceptions thrown inside the create block reach the subscriber as errors.
    Single.create<Uri> { emitter ->
        processImage(context, mlsNumber, uri)?.let(emitter::onSuccess) ?: emitter.onError(
            RuntimeException()
        )
    }
}

private fun processImage(
    context: Context,
    mlsNumber: String,
    uri: Uri
): Uri? {
    val bounds = readBounds(context, uri)
    // The bounds are the stored, unrotated dimensions, so fitWithin sizes the image before it is
    // rotated.
    val rotation = readRotation(context, uri)

    val (width, height) = fitWithin(bounds.first, bounds.second)

    Timber.d("Resolution: %sx%s (%s°) -> %sx%s", bounds.first, bounds.second, rotation, width,
        height)

    return writeScaledBitmap(context, mlsNumber, uri, width, height, rotation)
}

private fun writeScaledBitmap(
    context: Context,
    mlsNumber: String,
    uri: Uri,
    width: Int,
    height: Int,
    rotation: Int
): Uri {
    val matrix = Matrix()
        .also { it.postRotate(rotation.toFloat()) }

    val sourceBitmap = openStream(context, uri).use { BitmapFactory.decodeStream(it) }
    val resizedBitmap = Bitmap.createScaledBitmap(
        sourceBitmap,
        width,
        height,
        true
    )
    // Rotates the whole scaled bitmap. A 90 or 270 degree rotation swaps the saved file's sides,
    // so 2048x1536 becomes 1536x2048.
    val scaledBitmap = Bitmap.createBitmap(
        resizedBitmap,
        0, 0, width, height,
        matrix, true
    )

    // Either create call can return the bitmap it was given, so each intermediate is recycled only
    // if it is not the final bitmap.
    if (scaledBitmap != sourceBitmap) sourceBitmap.recycle()
    if (scaledBitmap != resizedBitmap) resizedBitmap.recycle()

    val out = MediaStorage.createCacheFile(context, mlsNumber, "PIC", "jpg")
    // Saves as JPEG at quality 100, and the file is returned as a file URI.
    FileOutputStream(out).use { fos -> scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos) }
    return Uri.fromFile(out)
}
