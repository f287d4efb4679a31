/*
 * Holds the user record as Gson deserializes it, with every field nullable. toUser converts it
 * into the typed User by parsing the numbers, normalizing the photo URIs and filtering the ACL
 * names.
 */
package com.melrerex.media_uploader.data.model

import com.google.gson.annotations.SerializedName
import com.melrerex.media_uploader.util.normalizeUri

data class UserContainer(
    @SerializedName("userid") val userId: String?,
    @SerializedName("username") val userName: String?,
    @SerializedName("agentkey") val agentKey: String?,
    @SerializedName("member_number") val memberNumber: String?,
    @SerializedName("screenname") val screenName: String?,
    @SerializedName("firstname") val firstName: String?,
    @SerializedName("lastname") val lastName: String?,
    @SerializedName("photo") val photo: String?,
    @SerializedName("photo_large") val photoLarge: String?,
    @SerializedName("officeid") val officeId: String?,
    @SerializedName("office_number") val officeNumber: String?,
    @SerializedName("officename") val officeName: String?,
    @SerializedName("mls_premium") val mlsPremium: String?,
    @SerializedName("acl") val acl: List<String>?,
    @SerializedName("ukey") val userKey: String?,
    @SerializedName("ets") val ets: String?
) {
    fun toUser(): User {
        return User(
            userId = userId?.toInt() ?: 0,
            userName = userName,
            agentKey = agentKey,
            memberNumber = memberNumber,
            screenName = screenName,
            firstName = firstName,
            lastName = lastName,
            photoSmall = photo.normalizeUri(),
            photoLarge = photoLarge.normalizeUri(),
            officeId = officeId,
            officeNumber = officeNumber,
            officeName = officeName,
            isMlsPremium = (mlsPremium?.toIntOrNull() ?: 0) > 0,
            aclList = acl.userAclsFromStrings(),
            userKey = userKey ?: "",
            ets = ets?.toLongOrNull() ?: 0
        )
    }
}
