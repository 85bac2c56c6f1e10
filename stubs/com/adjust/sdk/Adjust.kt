// Stand-in for the attribution SDK (com.adjust.sdk), written from the app's calls. It is not the
// real service: nothing is sent anywhere, events are only written to the log.
package com.adjust.sdk

import android.content.Context
import android.util.Log

class AdjustConfig(val context: Context, val appToken: String, val environment: String) {
    companion object {
        const val ENVIRONMENT_PRODUCTION = "production"
    }
}

class AdjustEvent(val eventToken: String) {
    var revenue: Double? = null
        private set
    var currency: String? = null
        private set
    var productId: String? = null
    var purchaseToken: String? = null

    fun setRevenue(revenue: Double, currency: String) {
        this.revenue = revenue
        this.currency = currency
    }
}

object Adjust {
    private const val TAG = "Adjust"

    fun onCreate(config: AdjustConfig) {
        Log.i(TAG, "Started in ${config.environment}")
    }

    fun onResume() {
        Log.i(TAG, "Resumed")
    }

    fun onPause() {
        Log.i(TAG, "Paused")
    }

    fun trackEvent(event: AdjustEvent) {
        Log.i(
            TAG,
            "Event ${event.eventToken}: revenue ${event.revenue} ${event.currency}, " +
                "product ${event.productId}, purchase token ${event.purchaseToken}"
        )
    }
}
