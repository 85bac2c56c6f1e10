/*
 * Purchase details; acknowledged, purchaseTime and purchaseState default to false and zero, and
 * only dataAndroid can be reassigned.
 */
package com.welvolia.malo.http.model

data class SubscriptionModel(
    val packageName: String,
    val acknowledged: Boolean = false,
    val orderId: String,
    val productId: String,
    val developerPayload: String,
    val purchaseTime: Long = 0,
    val purchaseState: Long = 0,
    val purchaseToken: String,
    var dataAndroid: String
)
