package com.melrerex.media_uploader.storage

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import org.apache.commons.lang3.RandomUtils
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Creates cache files and video destinations in shared storage, through MediaStore from
 * Android Q on and through plain files before that.
 */
object MediaStorage {

    /**
     * Only builds the path; no file is created on disk. The name is
     * <mlsNumber>_<type>_<timestamp>_<n>.<extension> in the external cache directory. Here n runs
     * from 100 to 998, since the RandomUtils end is exclusive, so two names made in the same
     * second differ unless the random numbers collide.
     */
    fun createCacheFile(
        context: Context,
        mlsNumber: String,
        type: String,
        extension: String
    ): File {
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val uniqueness = RandomUtils.nextInt(100, 999)

        return File(
            context.externalCacheDir,
            "${mlsNumber}_${type}_${timestamp}_${uniqueness}.${extension}"
        )
    }

    /**
     * Unlike createCacheFile, this creates an empty file on disk in the internal cache directory.
     * createTempFile puts random digits between prefix and suffix, so names stay unique, and the
     * timestamp alone keeps the prefix above the three-character minimum. Returns null and logs
     * when creation fails.
     */
    fun createTempCacheFile(
        context: Context,
        mlsNumber: String,
        type: String,
        extension: String
    ): File? {
        return try {
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            File.createTempFile(
                "${mlsNumber}_${type}_$timestamp",
                ".$extension",
                context.cacheDir
            )
        } catch (exception: IOException) {
            Timber.e(exception)
            null
        }
    }

    fun createTempFileFromName(context: Context, fileName: String): File? {
        return try {
            // A name without a dot yields the whole name for both parts, so "clip" becomes prefix
            // "clip" and suffix ".clip". createTempFile needs a prefix of three characters or more.
            val base = fileName.substringBeforeLast('.')
            val extension = fileName.substringAfterLast('.')
            // Example: "a.mp4" gives prefix "a__" and suffix ".mp4", so the created file is "a__",
            // then random digits, then ".mp4".
            File.createTempFile(base.padEnd(3, '_'), ".$extension", context.cacheDir)
        } catch (exception: IOException) {
            Timber.e(exception)
            null
        }
    }

    /**
     * The caller writes the video to the returned URI and must then call finalizeVideo with that
     * same URI.
     */
    fun createVideoUri(context: Context, mlsNumber: String): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            insertVideoUri(context, mlsNumber)
        } else {
            createLegacyVideoUri(mlsNumber)
        }
    }

    /**
     * Call this only after the video bytes are fully written; until then the Q+ row stays pending
     * and the pre-Q file is not indexed.
     */
    fun finalizeVideo(context: Context, uri: Uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            clearPendingFlag(context, uri)
        } else {
            scanVideoFile(context, uri)
        }
    }

    private fun createLegacyVideoUri(mlsNumber: String): Uri {
        val fileName = buildVideoFileName(mlsNumber)
        // This is the same folder that insertVideoUri gives as RELATIVE_PATH, so videos land
        // together on every version. A failed mkdirs is only logged, and the URI is still
        // returned.
        val moviesDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "HAR Media")
        if (!moviesDir.exists() && !moviesDir.mkdirs()) {
            Timber.d("failed to create directory")
        }
        return Uri.fromFile(
            File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "HAR Media" + File.separator + fileName
            )
        )
    }

    private fun insertVideoUri(context: Context, mlsNumber: String): Uri {
        val fileName = buildVideoFileName(mlsNumber)
        val contentValues = ContentValues().apply {
            put(MediaStore.Video.VideoColumns.DISPLAY_NAME, fileName)
            put(MediaStore.Video.VideoColumns.RELATIVE_PATH, "Movies/HAR Media")
            put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4")
            // IS_PENDING 1 keeps the row hidden from other apps while the caller writes to it;
            // clearPendingFlag sets it back to 0.
            put(MediaStore.Video.VideoColumns.IS_PENDING, 1)
        }
        // insert returns null when the provider rejects the row, and that is turned into an
        // exception so the return type stays non-null.
        return context.contentResolver.insert(getVideoCollectionUri(), contentValues)
            ?: throw RuntimeException("MediaStore failed for some reason")
    }

    private fun clearPendingFlag(context: Context, videoUri: Uri) {
        val contentValues = ContentValues().apply {
            put(MediaStore.Video.VideoColumns.IS_PENDING, 0)
        }
        context.contentResolver.update(videoUri, contentValues, null, null)
    }

    private fun scanVideoFile(context: Context, videoUri: Uri) {
        MediaScannerConnection.scanFile(context, arrayOf(videoUri.path), arrayOf("video/mp4"), null)
    }

    private fun getVideoCollectionUri(): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }
    }

    private fun buildVideoFileName(mlsNumber: String): String {
        // The timestamp has one-second resolution, so two calls within the same second give the
        // same name for the same mlsNumber.
        val date = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return "${mlsNumber}_VID_$date.mp4"
    }
}
