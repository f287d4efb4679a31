/*
 * Converts strings to UserAcl by exact value, dropping unknown strings; null yields empty.
 */
package com.melrerex.media_uploader.data.model

fun List<String>?.userAclsFromStrings(): List<UserAcl> {
    return (this ?: listOf()).mapNotNull { stringValue ->
        UserAcl.values().firstOrNull { it.value == stringValue }
    }
}
