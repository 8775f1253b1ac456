/*
 * Sells a monthly subscription through BillingManager and then reports it to the server. onCreate
 * builds the manager with two callbacks. The first logs what it receives and asks for the
 * subscription SKU details that fill skuDetailList, and the second posts the subscribe request.
 * onResume queries purchases again each time the screen returns, and onDestroy releases the
 * manager.
 */
package com.valtaza.brakelights.Other

import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.SkuDetails
import com.valtaza.brakelights.Model.kCurrentUser
import com.valtaza.brakelights.R
import com.valtaza.brakelights.Utility.BillingManager
import com.valtaza.brakelights.Utility.Networking.APIController
import com.valtaza.brakelights.Utility.Networking.APIUrl
import com.valtaza.brakelights.Utility.Networking.ServiceVolley

class SubscriptionActivity : AppCompatActivity() {

    /**
     * This is set in setup, called from onCreate, so it is ready before onResume and onDestroy use
     * it.
     */
    lateinit var billingManager: BillingManager

    /**
     * The list stays empty until the SKU query succeeds, and the purchase button reads only its
     * first entry.
     */
    private var skuDetailList: List<SkuDetails> = listOf<SkuDetails>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)

        setup()

        setClickAction()

    }

    override fun onResume() {
        super.onResume()
        billingManager.queryPurchases()
    }

    override fun onDestroy() {
        super.onDestroy()
        billingManager.destroy()
    }

    fun setup() {

        billingManager = BillingManager(this, { purchases ->
            Log.d("subscription list", purchases.toString())
            this.getSubscriptionProducts()
        }, { purchase ->
            this.APIPurchaseSubscription()
        })


    }

    fun setClickAction() {
        findViewById<Button>(R.id.btnBack).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btnMonthlyPurchase).setOnClickListener {

            // A tap before the SKU details arrive shows a toast instead of starting a purchase.
            if (skuDetailList.isNotEmpty()) {
                billingManager.startPurchaseFlow(skuDetailList[0])
            } else {
                Toast.makeText(this, "Please wait a moment and try again", Toast.LENGTH_SHORT).show()
            }

        }

    }

    fun getSubscriptionProducts() {
        // On failure only the message is logged, so skuDetailList keeps its old value and the
        // button keeps asking the user to wait.
        billingManager.queryBusinessSubscriptionSkuDetails({ skuList ->

            Log.d("SKU list", skuList.toString())
            this.skuDetailList = skuList


        }, { code, message ->
            Log.d("SKU list Error", message)

        })
    }

    fun APIPurchaseSubscription() {
        val service = ServiceVolley(this)
        val api = APIController(service)

        val params = hashMapOf<String, String>()
        params.put("userid", kCurrentUser.id)

        api.post(APIUrl.subscribe, params) { data ->
            data?.let {

                val status = data.get("status")
                // Only a Boolean true closes the screen. Any other value, or a missing status,
                // falls through to showing the server's message.
                if (status == true) {
                    this.finish()
                } else {
                    val message = data.get("message").toString()
                    if (message != "") {
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    }
                }

            }

        }
    }
}
