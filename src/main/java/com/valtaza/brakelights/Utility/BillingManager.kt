/*
 * Connects a Play BillingClient as soon as the manager is built, then reports owned subscriptions,
 * fetches the details of the one business product, launches the purchase flow and forwards its
 * results. The client is built with this object as its PurchasesUpdatedListener, so every
 * purchase-flow outcome comes back through onPurchasesUpdated. queryPurchases returns early until
 * the connection begun in init is ready, and destroy ends that connection.
 */
package com.valtaza.brakelights.Utility

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

/**
 * The business subscription through Google Play billing. successPurchaseLisner gets the
 * subscriptions owned, once connected and on each queryPurchases(); errorLisner gets each purchase
 * that a finished purchase flow returns, and nothing else.
 */
class BillingManager(
    private val activity: Activity,
    private val successPurchaseLisner: (List<Purchase>?) -> Unit,
    private val errorLisner: (Purchase) -> Unit
) : PurchasesUpdatedListener {

    /**
     * setListener(this) sends flow results to onPurchasesUpdated below.
     */
    private val billingClient = BillingClient.newBuilder(activity)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    init {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // When setup fails, neither listener hears anything.
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryPurchases()
                }
            }

            // No reconnect is tried, so after a drop queryPurchases returns early.
            override fun onBillingServiceDisconnected() {}
        })
    }

    fun queryPurchases() {
        if (!billingClient.isReady) return
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                successPurchaseLisner(purchases)
            }
        }
    }

    fun queryBusinessSubscriptionSkuDetails(onList: (List<SkuDetails>) -> Unit, onError: (Int, String) -> Unit) {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(listOf(BUSINESS_SUBSCRIPTION))
            .setType(BillingClient.SkuType.SUBS)
            .build()
        // An OK code with a null list also goes to onError, so onList never receives null.
        billingClient.querySkuDetailsAsync(params) { result, skuDetails ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK && skuDetails != null) {
                onList(skuDetails)
            } else {
                onError(result.responseCode, result.debugMessage)
            }
        }
    }

    fun startPurchaseFlow(skuDetails: SkuDetails) {
        val params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        // The returned BillingResult isn't read; the outcome arrives later in onPurchasesUpdated.
        billingClient.launchBillingFlow(activity, params)
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // Cancelled or failed flows and null lists stop here without any callback.
        if (result.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) return
        // Pending purchases are skipped, and each PURCHASED one gets its own call.
        purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.forEach(errorLisner)
    }

    fun destroy() = billingClient.endConnection()

    companion object {
        const val BUSINESS_SUBSCRIPTION = "business_subscription"
    }
}
