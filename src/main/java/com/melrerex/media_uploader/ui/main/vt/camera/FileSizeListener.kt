/*
 * Download listener that logs the announced total image size and ignores each received chunk.
 */
package com.melrerex.media_uploader.ui.main.vt.camera

import camera.spherical.client.network.ImageDownloadListener
import timber.log.Timber

class FileSizeListener : ImageDownloadListener {
    override fun onTotalSize(totalSize: Long) {
        Timber.d("onTotalSize($totalSize)")
    }

    override fun onDataReceived(size: Int) {}
}
