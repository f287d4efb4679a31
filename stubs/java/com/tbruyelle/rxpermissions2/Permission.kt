// Stand-in for the unserved RxPermissions library: the result for one permission, or for several
// combined into one (granted only when all are; a rationale is due when any one asks for it).
package com.tbruyelle.rxpermissions2

class Permission(
    @JvmField val name: String,
    @JvmField val granted: Boolean,
    @JvmField val shouldShowRequestPermissionRationale: Boolean = false
) {
    internal constructor(permissions: List<Permission>) : this(
        permissions.joinToString(", ") { it.name },
        permissions.all { it.granted },
        permissions.any { it.shouldShowRequestPermissionRationale }
    )

    override fun toString(): String =
        "Permission{name='$name', granted=$granted, " +
            "shouldShowRequestPermissionRationale=$shouldShowRequestPermissionRationale}"
}
