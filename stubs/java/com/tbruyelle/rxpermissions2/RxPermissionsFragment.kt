// Stand-in for the unserved RxPermissions library: the headless fragment that asks the activity
// for permissions and receives onRequestPermissionsResult, answering each permission's subject.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.fragment.app.Fragment
import io.reactivex.subjects.PublishSubject

class RxPermissionsFragment : Fragment() {
    private val subjects = HashMap<String, PublishSubject<Permission>>()

    init {
        retainInstance = true
    }

    internal fun subjectFor(permission: String): PublishSubject<Permission> =
        subjects.getOrPut(permission) { PublishSubject.create() }

    internal fun isRequesting(permission: String): Boolean = subjects.containsKey(permission)

    internal fun ask(permissions: Array<String>) {
        requestPermissions(permissions, REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CODE) return
        permissions.forEachIndexed { i, name ->
            val subject = subjects.remove(name) ?: return@forEachIndexed
            val granted = i < grantResults.size && grantResults[i] == PackageManager.PERMISSION_GRANTED
            subject.onNext(Permission(name, granted, !granted && shouldShowRequestPermissionRationale(name)))
            subject.onComplete()
        }
    }

    internal companion object {
        const val REQUEST_CODE = 42
    }
}
