// Stand-in for the unserved RxPermissions library (com.github.tbruyelle:rxpermissions): asks the
// activity for runtime permissions through a headless fragment and delivers the results as Rx
// streams. Permissions already granted are answered at once without asking.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import io.reactivex.ObservableTransformer

/**
 * Offers only the combined requests; the library's request(), requestEach() and isGranted() are
 * absent here.
 */
class RxPermissions(private val activity: FragmentActivity) {

    /** Asks once for all [permissions]; emits one Permission combining their results. */
    fun requestEachCombined(vararg permissions: String): Observable<Permission> =
        Observable.just(TRIGGER).compose(ensureEachCombined(*permissions))

    /** For every upstream item, asks for all [permissions] and emits one combined Permission. */
    fun <T> ensureEachCombined(vararg permissions: String): ObservableTransformer<T, Permission> {
        require(permissions.isNotEmpty()) { "RxPermissions.request requires at least one permission" }
        return ObservableTransformer { upstream ->
            upstream.flatMap { request(permissions) }
                .buffer(permissions.size)
                .filter { it.isNotEmpty() }
                .map { Permission(it) }
        }
    }

    private fun request(permissions: Array<out String>): Observable<Permission> {
        val fragment = fragment()
        val results = ArrayList<Observable<Permission>>(permissions.size)
        val toAsk = ArrayList<String>()
        for (permission in permissions) {
            if (isGranted(permission)) {
                results.add(Observable.just(Permission(permission, true, false)))
            } else {
                if (!fragment.isRequesting(permission)) toAsk.add(permission)
                results.add(fragment.subjectFor(permission))
            }
        }
        if (toAsk.isNotEmpty()) fragment.ask(toAsk.toTypedArray())
        return Observable.concat(Observable.fromIterable(results))
    }

    private fun isGranted(permission: String): Boolean =
        Build.VERSION.SDK_INT < 23 ||
            ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    private fun fragment(): RxPermissionsFragment {
        val manager = activity.supportFragmentManager
        (manager.findFragmentByTag(TAG) as RxPermissionsFragment?)?.let { return it }
        return RxPermissionsFragment().also {
            manager.beginTransaction().add(it, TAG).commitNow()
        }
    }

    private companion object {
        const val TAG = "RxPermissions"
        val TRIGGER = Any()
    }
}
