// Stand-in for the unserved RxPermissions library: the headless fragment that asks the activity
// for permissions and receives onRequestPermissionsResult, answering each permission's subject.
// A request that Android cuts short (empty result arrays, e.g. while another request is still
// open) is answered with the permissions' current state.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import io.reactivex.subjects.AsyncSubject

class RxPermissionsFragment : Fragment() {
    private val subjects = HashMap<String, AsyncSubject<Permission>>()
    private val asked = HashMap<Int, Array<String>>()
    private var nextRequestCode = 1

    init {
        retainInstance = true
    }

    internal fun subjectFor(permission: String): AsyncSubject<Permission> =
        subjects.getOrPut(permission) { AsyncSubject.create() }

    internal fun isRequesting(permission: String): Boolean = subjects.containsKey(permission)

    internal fun ask(permissions: Array<String>) {
        val requestCode = nextRequestCode
        // Codes run from 1 to 65535 and then wrap to 1 (65535 % 65535 + 1), since fragment request
        // codes must fit in 16 bits. The library uses one fixed code for every request.
        nextRequestCode = nextRequestCode % 0xFFFF + 1
        asked[requestCode] = permissions
        requestPermissions(permissions, requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val requested = asked.remove(requestCode) ?: return
        if (permissions.isEmpty()) {
            requested.forEach { name ->
                answer(name, ContextCompat.checkSelfPermission(requireContext(), name) == PackageManager.PERMISSION_GRANTED)
            }
        } else {
            permissions.forEachIndexed { i, name ->
                answer(name, i < grantResults.size && grantResults[i] == PackageManager.PERMISSION_GRANTED)
            }
        }
    }

    private fun answer(name: String, granted: Boolean) {
        val subject = subjects.remove(name) ?: return
        subject.onNext(Permission(name, granted, !granted && shouldShowRequestPermissionRationale(name)))
        subject.onComplete()
    }
}
