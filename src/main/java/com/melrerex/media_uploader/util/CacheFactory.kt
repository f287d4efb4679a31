/*
 * Builds the OkHttp disk cache. createCache resolves the picasso-cache folder under the app cache
 * directory, creating it if needed, then sizes the cache from the volume that holds it.
 */
package com.melrerex.media_uploader.util

import android.content.Context
import android.os.StatFs
import java.io.File
import kotlin.math.max
import kotlin.math.min
import okhttp3.Cache

/**
 * Creates the OkHttp disk cache kept in the "picasso-cache" directory.
 */
object CacheFactory {

    fun createCache(context: Context): Cache {
        val directory = getCacheDirectory(context)
        return Cache(directory, calculateCacheSize(directory))
    }

    private fun calculateCacheSize(cacheDirectory: File): Long {
        val minSize = 5L * 1024 * 1024 // 5 MB
        val maxSize = 50L * 1024 * 1024 // 50 MB

        return try {
            val stat = StatFs(cacheDirectory.absolutePath)
            // Two percent of the whole volume, free space or not, clamped to 5–50 MB. Example: a 1
            // GiB volume gives about 20.5 MiB, while 16 GiB gives about 327 MiB and is capped at
            // 50 MB.
            val available = (stat.blockCountLong * stat.blockSizeLong) / 50L
            max(min(available, maxSize), minSize)
        } catch (e: IllegalArgumentException) {
            minSize
        }
    }

    private fun getCacheDirectory(context: Context): File {
        val applicationContext = context.applicationContext
        return File(applicationContext.cacheDir, "picasso-cache").apply {
            if (!exists()) {
                mkdirs()
            }
        }
    }
}
