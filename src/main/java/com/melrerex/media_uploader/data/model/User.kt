/*
 * Models a user profile in which EMPTY is the logged-out value, and isLoggedIn checks for it by
 * identity. The derived properties choose a photo, build a display name and test ACL membership.
 */
package com.melrerex.media_uploader.data.model

import android.net.Uri
import org.apache.commons.lang3.StringUtils

data class User(
    val userId: Int,
    val userName: String?,
    val agentKey: String?,
    val memberNumber: String?,
    val screenName: String?,
    val firstName: String?,
    val lastName: String?,
    val photoSmall: Uri?,
    val photoLarge: Uri?,
    val officeId: String?,
    val officeNumber: String?,
    val officeName: String?,
    val isMlsPremium: Boolean,
    val aclList: List<UserAcl>?,
    val userKey: String,
    val ets: Long
) {
    companion object {
        /**
         * Sentinel with id -1 and an empty key. isLoggedIn compares against this exact instance,
         * so an equal copy made with copy() still counts as logged in.
         */
        val EMPTY = User(
            userId = -1,
            userName = null,
            agentKey = null,
            memberNumber = null,
            screenName = null,
            firstName = null,
            lastName = null,
            photoSmall = null,
            photoLarge = null,
            officeId = null,
            officeNumber = null,
            officeName = null,
            isMlsPremium = false,
            aclList = listOf(),
            userKey = "",
            ets = -1
        )
    }

    /**
     * Prefers the large photo and falls back to the small one, so it is null only when both are
     * null.
     */
    val bestPhoto: Uri?
        get() = photoLarge ?: photoSmall

    val fullName: String?
        get() {
            return when {
                // Blank means null, empty or whitespace-only, so firstName "Ann" with lastName " "
                // yields just "Ann".
                StringUtils.isNotBlank(firstName)
                    && StringUtils.isNotBlank(lastName) -> String.format("%s %s", firstName, lastName)
                StringUtils.isNotBlank(firstName) -> firstName
                StringUtils.isNotBlank(lastName) -> lastName
                else -> null
            }
        }

    fun hasAcl(acl: UserAcl): Boolean {
        return (aclList ?: listOf()).contains(acl)
    }

    val isLoggedIn: Boolean
        get() = this !== EMPTY

    val isRealtor: Boolean
        get() = memberNumber != null
}
