/*
 * Access flags, each matched against incoming strings by its value.
 */
package com.melrerex.media_uploader.data.model

enum class UserAcl(val value: String) {
    EmailSupport("emailsupport"),
    PhoneSupport("phonesupport")
}
