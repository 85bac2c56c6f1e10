/*
 * Connects to Google Play Billing, launches purchase flows and posts each unacknowledged purchased
 * item to the server as a subscription. process and queryPurchases queue a task and start a
 * connection. onBillingSetupFinished runs every queued task once setup succeeds, and a failed or
 * lost connection is retried with a doubling delay. All purchase results pass through
 * onPurchasesUpdated, which posts qualifying purchases through MaloSessionClient and then
 * navigates to the URL given to process.
 */
package com.welvolia.malo.main

import android.os.Handler
import android.os.Looper

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.gson.Gson
import com.welvolia.malo.R
import com.welvolia.malo.core.utils.Logger
import com.welvolia.malo.http.model.SubscriptionModel
import com.welvolia.malo.http.requests.SubscriptionRequest
import com.welvolia.malo.http.session.MaloSessionClient
import com.welvolia.malo.main.activities.MaloActivity

import java.io.IOException
import java.util.LinkedList

import kotlin.math.min

import kotlinx.coroutines.runBlocking

class BillingService(private val activity: MaloActivity)  : PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * The companion holds the task queue and backoff delay, so every BillingService instance
     * shares them. Whichever instance's connection sets up first runs all queued tasks, and each
     * task still uses the client that queued it.
     */
    companion object {
        private const val RECONNECT_TIMER_START_MILLISECONDS = 1000L
        private const val RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 900000L

        private val connectionHandler = Handler(Looper.getMainLooper())
        private val runnables = LinkedList<Runnable>()
        private var reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS
        /**
         * launchBilling queries these Play Billing test IDs as one-time INAPP products, so
         * "android.test.purchased" is INAPP and any other ID is SUBS.
         */
        val testProductIds = arrayOf("android.test.purchased", "android.test.canceled", "android.test.refunded", "android.test.item_unavailable")
    }

    private val billingClient: BillingClient = BillingClient.newBuilder(activity)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()
    /**
     * process sets this, and it is cleared after the first successful subscription post, so only
     * one navigation follows a purchase request.
     */
    private var requestedRedirectionUrl: String? = null

    /**
     * An OK result with a null list goes to handleError like a failure. Purchases that are already
     * acknowledged or still pending are skipped.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                if (!purchase.isAcknowledged && purchase.purchaseState == Purchase.PurchaseState.PURCHASED)
                    createSubscription(purchase)
            }
        } else
            handleError(billingResult)
    }

    /**
     * Results are routed through onPurchasesUpdated, so owned subscriptions that are not yet
     * acknowledged are also posted to the server.
     */
    fun queryPurchases() {
        runnables.add(Runnable {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()) { billingResult, purchases ->
                onPurchasesUpdated(billingResult, purchases)
            }
        })
        billingClient.startConnection(this)
    }
    /**
     * The URL is stored before connecting so createSubscription can read it when the purchase
     * arrives. A later call overwrites a URL that has not been used yet.
     */
    fun process(productId: String, redirectionUrl: String?) {
        requestedRedirectionUrl = redirectionUrl
        runnables.add(
            Runnable {
                launchBilling(productId)
            }
        )
        billingClient.startConnection(this)
    }

    private fun launchBilling(productId: String) {
        val productType = if(productId in testProductIds) BillingClient.ProductType.INAPP else BillingClient.ProductType.SUBS
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(productType)
                            .build()))
                .build()

        // The query's result code is ignored. Only whether the returned list is empty decides if a
        // flow starts, and only its first entry is used.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams) {
                _, productDetailsList ->
            if(productDetailsList.any())
            {
                val productDetails = productDetailsList[0]
                val productDetailsParamsList = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                // The first offer's token is used for a subscription flow. When
                // subscriptionOfferDetails is null, as it is for one-time products, no token is
                // set.
                productDetails.subscriptionOfferDetails?.get(0)?.offerToken?.let {
                    productDetailsParamsList.setOfferToken(it) }
                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(arrayListOf(productDetailsParamsList.build())).build()
                billingClient.launchBillingFlow(activity, billingFlowParams)
            }
            else
            {
                Logger.e(activity, "No product found")
            }
        }
    }

    private fun handleError(billingResult: BillingResult)
    {
        when(billingResult.responseCode) {
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> Logger.e(activity, activity.getString(R.string.billing_item_not_owned))
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> Logger.e(activity, activity.getString(R.string.billing_item_already_owned))
            else -> {
                if(billingResult.debugMessage.isNotEmpty())
                    Logger.e(activity, billingResult.debugMessage)
            }
        }
        // The delegate is refreshed on the UI thread whatever the response code, even when nothing
        // was logged.
        activity.runOnUiThread {
            activity.delegate.refresh()
        }
    }

    private fun createSubscription(purchase: Purchase)
    {
        activity.maloApplication().postApi {
            // runBlocking lets the suspend call run inside the postApi block, and it holds that
            // block's thread until the POST finishes.
            runBlocking {
                try {
                    // Parsed fields come from the purchase JSON, and the same raw JSON is also
                    // sent whole in dataAndroid.
                    val subscriptionModel = Gson().fromJson(purchase.originalJson, SubscriptionModel::class.java)
                    subscriptionModel.dataAndroid = purchase.originalJson
                    val response = MaloSessionClient.build(activity.maloApplication()).createSubscription(SubscriptionRequest(subscriptionModel))
                    if (!response.isSuccessful)
                    {
                        Logger.e(activity, "Unable to create subscription for ${purchase.originalJson}")
                        return@runBlocking
                    }
                    if(!requestedRedirectionUrl.isNullOrEmpty()) {
                        // The !! is needed because a mutable property cannot be smart-cast after
                        // the null check.
                        activity.statelessNavigate(requestedRedirectionUrl!!)
                        requestedRedirectionUrl = null
                    }
                } catch (e: IOException) {
                    Logger.e(activity, "Unable to create subscription: $e")
                }
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        retryBillingServiceConnectionWithExponentialBackoff()
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
            // A successful setup resets the backoff to 1000 ms and then drains the queue first-in
            // first-out, so tasks queued by repeated calls all run.
            reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS
            while(runnables.any())
                runnables.removeFirst().run()
        } else {
            retryBillingServiceConnectionWithExponentialBackoff()
        }
    }

    private fun retryBillingServiceConnectionWithExponentialBackoff() {
        // Schedules a reconnect on the main looper after the current delay, then doubles the delay
        // for the next retry: 1000, 2000, 4000 and so on up to 512000 ms, then 900000 ms from then
        // on, because 1024000 exceeds the cap.
        connectionHandler.postDelayed({ billingClient.startConnection(this) },
            reconnectMilliseconds)
        reconnectMilliseconds = min(reconnectMilliseconds * 2,
            RECONNECT_TIMER_MAX_TIME_MILLISECONDS)
    }
}
