/*
 * Request body for createDevice; platform defaults to "android" unless a value is given.
 */
package com.welvolia.malo.http.model

data class DeviceModel(
    val token: String,
    val platform: String = "android"
)
