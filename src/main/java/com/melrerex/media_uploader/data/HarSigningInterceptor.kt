/*
 * Adds identifying and signing headers to every request that passes through this OkHttp
 * interceptor, then forwards the rebuilt request down the chain. Fixed app and device headers come
 * first, then user headers if a user is stored. Last comes an expiry time and an MD5 signature
 * over the URL-encoded path and query, built from the original request's URL.
 */
package com.melrerex.media_uploader.data

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.melrerex.core.CoreConstants
import com.melrerex.media_uploader.data.model.User
import com.melrerex.media_uploader.util.md5
import okhttp3.Interceptor
import okhttp3.Response
import java.net.URLEncoder

class HarSigningInterceptor(
        private val context: Context,
        private val preferenceHelper: AppPreferences
) : Interceptor {
    @SuppressLint("HardwareIds")
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // header() replaces any header of the same name already on the incoming request, so these
        // values override ones the caller set.
        val signedBuilder = request.newBuilder().apply {
            val primaryValue = CoreConstants.getPrimaryValue()
            header("X-Token", primaryValue)
            header("X-App-Type", "android")
            header("X-App-Name", "media-upload")
            header("X-Device-Type", "android")
            header("X-Device-Model", Build.MODEL)
            header("X-App-Version", "1.0.4")
            header("X-Os-Version", Build.VERSION.RELEASE)
            header("X-Device-ID", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))

            // User data
            val user = preferenceHelper.user
            // User headers are sent only when the stored user differs from User.EMPTY. A realtor
            // also sends X-Realtorid, and every other user is typed as consumer.
            if (user != User.EMPTY) {
                header("X-UKEY", user.userKey)
                header("X-Userid", user.userId.toString())
                if (user.isRealtor) {
                    header("X-Realtorid", user.memberNumber.toString())
                    header("X-User-Type", "realtor")
                } else {
                    header("X-User-Type", "consumer")
                }
            }
        }
        // The decoded query() is used, not the encoded one, and the whole string is URL-encoded
        // next. For example, path "/a/b" with query "x=1" gives "/a/b?x=1", which encodes to
        // "%2Fa%2Fb%3Fx%3D1".
        val oldUrl = if (request.url().query() == null) {
            request.url().encodedPath()
        } else {
            request.url().encodedPath() + '?' + request.url().query()
        }

        // Signature expires two hours from now (seconds since epoch)
        val expires = System.currentTimeMillis() / 1000 + 600L * 12

        // The encoded URL, the CoreConstants secondary value and the expiry seconds (now plus 600
        // × 12 = 7200) are concatenated and then hashed into X-Auth.
        val stringToSign = URLEncoder.encode(oldUrl, "utf-8") + CoreConstants.getSecondaryValue() + expires

        // X-Expires carries the same number that went into the hash, so the two headers always
        // agree.
        signedBuilder.header("X-Expires", expires.toString())
        signedBuilder.header("X-Auth", stringToSign.md5())
        return chain.proceed(signedBuilder.build())
    }
}
