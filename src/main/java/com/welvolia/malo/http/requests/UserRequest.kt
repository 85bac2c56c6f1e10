/*
 * Gson request body that wraps a UserModel under the "user" key.
 */
package com.welvolia.malo.http.requests

import com.google.gson.annotations.SerializedName
import com.welvolia.malo.http.model.UserModel

data class UserRequest(@SerializedName("user") val userModel: UserModel)
