/*
 * Gson request body that wraps a DeviceModel under the "device" key.
 */
package com.welvolia.malo.http.requests

import com.google.gson.annotations.SerializedName
import com.welvolia.malo.http.model.DeviceModel

data class DeviceRequest(@SerializedName("device") val deviceModel: DeviceModel)
