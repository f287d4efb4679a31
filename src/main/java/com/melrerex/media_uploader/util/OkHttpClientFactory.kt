/*
 * Leaves the builder untouched on API level 22 and above. Below it, installs TlsSocketFactory
 * paired with the system's default X509 trust manager.
 */
package com.melrerex.media_uploader.util

import android.os.Build
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import timber.log.Timber

object OkHttpClientFactory {
    /**
     * Before Android 5.1, TLSv1.1 and TLSv1.2 are supported but not enabled by default, so
     * TlsSocketFactory enables them there. Newer versions keep OkHttp's own defaults.
     */
    fun configure(builder: OkHttpClient.Builder) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                val trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                // A null KeyStore makes the factory use the system's default trusted certificates.
                trustManagerFactory.init(null as KeyStore?)
                val trustManager =
                    trustManagerFactory.trustManagers.first { it is X509TrustManager } as X509TrustManager
                builder.sslSocketFactory(TlsSocketFactory(), trustManager)
            } catch (e: GeneralSecurityException) {
                // On failure the builder keeps its default socket factory, so the client is built
                // with OkHttp's default TLS setup.
                Timber.e(e, "Enabling TLSv1.1 and TLSv1.2 failed.")
            }
        }
    }
}
