/*
 * Gson request body that wraps a SubscriptionModel under the "subscription" key for posting.
 */
package com.welvolia.malo.http.requests

import com.google.gson.annotations.SerializedName
import com.welvolia.malo.http.model.SubscriptionModel

data class SubscriptionRequest(@SerializedName("subscription") val subscriptionModel: SubscriptionModel)
