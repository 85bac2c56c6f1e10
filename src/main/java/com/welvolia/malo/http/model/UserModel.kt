/*
 * Sent by updateNotifications under "push_notifications_enabled"; when the value is null, Gson
 * omits the field by default.
 */
package com.welvolia.malo.http.model

import com.google.gson.annotations.SerializedName

data class UserModel(
    @SerializedName("push_notifications_enabled")
    val pushNotificationsEnabled: Boolean? = null
)
