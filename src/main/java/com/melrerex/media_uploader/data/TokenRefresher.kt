/*
 * Refreshes the stored user key when its expiry time has passed. refreshIfOutdated hands the check
 * to a single-thread executor and blocks until it finishes. Concurrent callers therefore run one
 * after another, and each reads the user left by the previous refresh. The refresh call goes
 * through its own client, which carries the same signing headers as other requests.
 */
package com.melrerex.media_uploader.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.app.TaskStackBuilder
import com.google.gson.Gson
import com.melrerex.media_uploader.MyApplication
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.model.UserContainer
import com.melrerex.media_uploader.ui.login.LoginActivity
import com.melrerex.media_uploader.util.OkHttpClientFactory
import com.instabug.library.okhttplogger.InstabugOkhttpInterceptor
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class TokenRefresher(
        private val context: Context,
        private val harSigningInterceptor: HarSigningInterceptor,
        private val preferenceHelper: AppPreferences,
        private val gson: Gson
) {
    /**
     * Built on first use, with 20-second timeouts and the signing interceptor added before the
     * factory's configuration.
     */
    private val client by lazy {
        OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(harSigningInterceptor)
                .also { builder -> OkHttpClientFactory.configure(builder) }
                .addInterceptor(InstabugOkhttpInterceptor())
                .build()
    }

    /**
     * One thread, so checks and refreshes never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * A logged-out user never counts as expired. ets is in seconds, and ets 1000 at now 1001 is
     * expired while ets equal to now is not.
     */
    private fun isExpired(): Boolean {
       val user = preferenceHelper.user
        if (!user.isLoggedIn) {
            return false
        }

        val now = System.currentTimeMillis() / 1000

        return user.ets < now
    }

    /**
     * Posts the stored ukey as a form field. On success the parsed user replaces the stored one.
     * The response is returned in every branch so the caller can read its code.
     */
    private fun refresh(): Response {
        val user = preferenceHelper.user

        val body = FormBody.Builder()
                .add("ukey", user.userKey)
                .build()

        val request = Request.Builder()
                .url("https://api.listings.example/user/refreshkey")
                .post(body)
                .build()

        val response = client.newCall(request).execute()

        if (response.isSuccessful) {
            Timber.d("Token refresh is successful.")
            val userInfo = gson.fromJson(response.body()!!.charStream(), UserContainer::class.java)
            preferenceHelper.setUser(userInfo.toUser())
        } else if (response.code() == 400) {
            Timber.d("Token is invalid, logging user out.")
            (context as MyApplication).clearData()
            // This runs on the executor thread, so the toast and the login task stack are posted
            // to the main looper.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, R.string.token_expired, Toast.LENGTH_LONG).show()
                TaskStackBuilder.create(context)
                        .addNextIntent(LoginActivity.createIntent(context))
                        .startActivities()
            }
        } else {
            Timber.d("Token refresh has failed.")
        }

        return response
    }

    /**
     * Returns null when no refresh was needed. Otherwise it returns the refresh response, and
     * exceptions from the call arrive wrapped by Future.get().
     */
    fun refreshIfOutdated(): Response? {
        return executor.submit(Callable {
            if (isExpired()) {
                Timber.d("Token is outdated.")
                return@Callable refresh()
            }
            return@Callable null
        }).get()
    }
}
