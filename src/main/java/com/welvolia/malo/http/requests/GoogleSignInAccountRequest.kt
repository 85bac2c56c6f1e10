/*
 * Gson request body that sends a possibly null ID token as "id_token".
 */
package com.welvolia.malo.http.requests

import com.google.gson.annotations.SerializedName

data class GoogleSignInAccountRequest(@SerializedName("id_token") val idToken: String?)
