/*
 * Collects app-wide helpers: turning network failures into a message or a log entry, keyboard and
 * visibility toggles, a main-thread guard, dp and ordinal formatting, audio file naming, and
 * YouTube id, URL and MD5 handling. Many helpers come as an extension plus a plain function. Since
 * both compile to the same JVM signature, one of them carries a distinct @JvmName, and every alias
 * forwards to a single implementation.
 */
package com.melrerex.media_uploader.util

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.google.gson.Gson
import com.melrerex.media_uploader.data.model.HarError
import com.melrerex.media_uploader.data.model.MessageException
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import retrofit2.HttpException
import timber.log.Timber

/**
 * Gives the "message" field of a JSON error body, a MessageException's own message, or null.
 */
fun Throwable.parseNetworkErrorMessage(): String? {
    return when (this) {
        is HttpException -> {
            try {
                // Gson returns null for a null or empty body, so a missing error body yields null
                // rather than an exception.
                Gson().fromJson(
                    response()?.errorBody()?.string(),
                    HarError::class.java
                )?.message
            } catch (e: IOException) {
                // Reading the body can fail with IOException; that failure is logged and no
                // message is returned.
                Timber.e(e)
                null
            }
        }
        is MessageException -> message
        else -> null
    }
}

@JvmName("parseNetworkErrorMessageOf")
fun parseNetworkErrorMessage(throwable: Throwable): String? = throwable.parseNetworkErrorMessage()

fun Throwable.errorMessage(): String? = parseNetworkErrorMessage()

@SuppressLint("TimberExceptionLogging")
fun Throwable.handleNetworkError() {
    when (this) {
        is HttpException -> {
            // Stays null if reading fails, and the throwable is then logged with a null message.
            var errorBody: String? = null
            try {
                // An error body can be read only once, so it is read here and nowhere else.
                errorBody = response()?.errorBody()!!.string()
            } catch (e: IOException) {
                Timber.e(e)
            }
            Timber.e(this, errorBody)
        }
        // IOExceptions are connectivity failures and are not logged.
        !is IOException -> {
            // Reached for every throwable that is neither an HttpException nor an IOException.
            Timber.e(this)
        }
        else -> Unit
    }
}

fun Throwable.logNetworkError() = handleNetworkError()

@JvmName("logNetworkErrorOf")
fun logNetworkError(throwable: Throwable) = throwable.handleNetworkError()

fun Throwable.logError() = handleNetworkError()

inline fun Context.isWifiConnected(): Boolean {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Checks only the Wi-Fi network type, so a device online through mobile data gets false.
    return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected
}

// Hides the keyboard for a given View just like that!
inline fun hideKeyboard(view: View?) {
    // A null view is ignored, so a possibly absent focused view can be passed as is.
    if (view != null) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}

@JvmName("hideKeyboardExt")
fun View?.hideKeyboard() = hideKeyboard(this)

inline fun showKeyboard(view: View?) {
    if (view != null) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT flags this as an implicit request rather than a direct user action.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}

@JvmName("showKeyboardExt")
fun View?.showKeyboard() = showKeyboard(this)

var View.shown: Boolean
    get() = visibility == View.VISIBLE
    set(visible) {
        // false means GONE rather than INVISIBLE, so the view gives up its layout space.
        visibility = if (visible) View.VISIBLE else View.GONE
    }

@JvmName("setShownExt")
fun View.setShown(visible: Boolean) {
    // setShown, setShownOf, setVisible and isVisible are all aliases of shown, so true always
    // means VISIBLE and false always means GONE.
    shown = visible
}

@JvmName("setShownOf")
fun setShown(view: View, visible: Boolean) = view.setShown(visible)

fun View.setVisible(visible: Boolean) = setShown(visible)

val View.isVisible: Boolean
    get() = shown

/**
 * Put this at the start of blocking work. It throws IllegalStateException on the main thread.
 */
inline fun assertNotMainThread() {
    val mainLooper = Looper.getMainLooper()
    // Compares thread identity with the main looper's thread, so it works from any thread.
    if (Thread.currentThread() == mainLooper.thread) {
        throw IllegalStateException("Method cannot be called on the main application thread.")
    }
}

inline fun dpToPx(dp: Int, displayMetrics: DisplayMetrics): Int {
    // At density 2.0, 16 dp gives 32 px. Any fraction is dropped by toInt.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), displayMetrics).toInt()
}

@JvmName("dpToPxExt")
fun Int.dpToPx(displayMetrics: DisplayMetrics): Int = dpToPx(this, displayMetrics)

inline fun Context.getAudioFile(mlsNumber: String): File {
    // If externalCacheDir is null, File treats the name as a relative path.
    return File(externalCacheDir, audioFileName(mlsNumber))
}

/**
 * One file per mlsNumber, so a new recording reuses the previous path.
 */
inline fun audioFileName(mlsNumber: String): String = "$mlsNumber.m4a"

fun String?.extractYoutubeId(): String? {
    val regex = Regex("https?://(?:[0-9A-Z-]+\\.)?(?:youtu\\.be/|youtube\\.com\\S*?[^\\w\\s-])([\\w-]{11})(?=[^\\w-]|\$)(?![?=&+%\\w.-]*(?:['\"][^<>]*>|</a>))[?=&+%\\w.-]*", RegexOption.IGNORE_CASE)
    val match = if (this != null) regex.matchEntire(this) else null
    return match?.groupValues?.get(1)
}

// Part of the text after the first occurrence of the delimiter, or null when it is absent.
private fun substringAfterOrNull(text: String, delimiter: Char): String? {
    val index = text.indexOf(delimiter)
    // With delimiter '/', text a/b/c gives b/c; a trailing delimiter gives an empty string.
    return if (index == -1) null else text.substring(index + 1, text.length)
}

fun normalizeUri(url: String?): Uri? {
    url?.let { uriStr ->
        if (uriStr.isNotBlank()) {
            Uri.parse(uriStr.trim())?.let { uri ->
                val validUri = if (uri.scheme == null) {
                    uri.buildUpon()
                        .scheme("http")
                        .authority(uri.path?.substringBefore('/'))
                        .path(uri.path?.let { substringAfterOrNull(it, '/') })
                        .build()
                } else {
                    // When a scheme is present, only the scheme is lowercased; host and path are
                    // kept as written.
                    uri.buildUpon().scheme(uri.scheme?.lowercase(Locale.US)).build()
                }
                // file URIs are accepted without any host check.
                if (validUri?.scheme?.lowercase(Locale.US) == "file") {
                    return validUri
                }
                // http and https need a dot in the host, so a bare localhost is rejected. Any
                // other scheme falls through to null, as do blank and null input.
                if (listOf("http", "https").contains(validUri?.scheme?.lowercase(Locale.US)) && validUri?.host?.contains('.') == true) {
                    return validUri
                }
            }
        }
    }
    return null
}

@JvmName("normalizeUriExt")
fun String?.normalizeUri(): Uri? = normalizeUri(this)

/**
 * Hashes the string's UTF-8 bytes, which is Kotlin's default charset for toByteArray.
 */
inline fun String.md5(): String {
    // Always 32 lowercase hex digits. %02x maps negative bytes to their unsigned two-digit form.
    val digest = MessageDigest.getInstance("MD5").digest(toByteArray())
    val sb = StringBuffer()
    digest.forEach {
        sb.append(String.format("%02x", it))
    }
    return sb.toString()
}

fun Int.getOrdinal(): String {
    // Indexed by the last digit, so 103 gives 103rd. 112 is caught first by the 11 to 13 branch
    // and gives 112th.
    val suffixes = arrayOf("th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th")
    // 1 gives "1st" and 22 gives "22nd", while 11 to 13 (and 111 to 113) take "th".
    return when (this % 100) {
        11, 12, 13 -> "${this}th"
        else -> "$this${suffixes[this % 10]}"
    }
}

fun Int.numberSuffix(): String = getOrdinal()
