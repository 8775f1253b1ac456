/*
 * A fragment that lists ads in a RecyclerView, switching between every user's ads and the current
 * user's own, and fetching them from the server one page at a time. The list lives in the global
 * myadslist and the tab choice in the file-level isAllAds, and the adapter reads both. onStart
 * reloads page 0 and asks for the subscription state. Each list answer sets isLast, which lets a
 * scroll to the bottom ask for the next page. The plus button chooses its path from isSubsActive,
 * set by the subscription check, and isPurchasedActive, set by the billing callback.
 */
package com.valtaza.brakelights.Home

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtaza.brakelights.Model.MyAdsList
import com.valtaza.brakelights.Model.kCurrentUser
import com.valtaza.brakelights.Model.myadslist
import com.valtaza.brakelights.Other.CreateAds
import com.valtaza.brakelights.Other.SubscriptionActivity
import com.valtaza.brakelights.R
import com.valtaza.brakelights.Utility.BillingManager
import com.valtaza.brakelights.Utility.Networking.APIController
import com.valtaza.brakelights.Utility.Networking.APIUrl
import com.valtaza.brakelights.Utility.Networking.ServiceVolley
import com.valtaza.brakelights.Utility.isTrue
import com.valtaza.brakelights.Utility.manageNull

/**
 * Declared at file level, so it outlives any one fragment instance; MyAdsListAdapter reads it when
 * a row is tapped.
 */
var isAllAds = true

class MyAds : Fragment() {

    lateinit var billingManager: BillingManager
    /**
     * Raised only by the billing success callback when at least one purchase is reported, and
     * never lowered here.
     */
    var isPurchasedActive = false
    /**
     * Zero-based page index sent as "page"; a fresh load resets it to 0 and the scroll listener
     * adds 1.
     */
    var page: Int = 0
    var recyclerView: RecyclerView? = null
    private lateinit var underlineAllAds: View
    private lateinit var underlineMyAds: View
    private lateinit var tvNoData: TextView
    /**
     * Starts true, so before the check answers, the plus button opens the create screen directly.
     */
    var isSubsActive = true
    /**
     * Starts true, so no further page is requested until a list answer reports otherwise.
     */
    var isLast = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.my_ads, container, false)

        this.underlineAllAds = view.findViewById(R.id.underlineAllAds)
        this.underlineMyAds = view.findViewById(R.id.underlineMyAds)
        this.recyclerView = view.findViewById(R.id.recycleViewMyAdsList)

        val mLayoutManager = LinearLayoutManager(context)
        this.recyclerView!!.setLayoutManager(mLayoutManager)
        // The adapter reads the global list directly, so every change to myadslist here is
        // followed by notifyDataSetChanged.
        this.recyclerView!!.setAdapter(MyAdsListAdapter(view.context))

        this.recyclerView!!.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // canScrollVertically(1) is false once the list can't move further down; this
                    // can fire on several scroll events in a row.
                    if (!recyclerView.canScrollVertically(1)) {
                        if (isLast == false) {
                            // No more pages are assumed until this page's answer comes, so reaching
                            // the bottom again meanwhile asks for nothing.
                            isLast = true
                            page += 1
                            APIMyAdsList(true)
                        }
                    }
                }
            }
        )

        val btnPlus: Button = view.findViewById(R.id.btnPlus)
        this.tvNoData = view.findViewById(R.id.txNoData)
        this.tvNoData.setVisibility(View.GONE)

        btnPlus.setOnClickListener {
            // Three cases: with neither flag set, the plan popup shows; with a purchase but no
            // subscription, the purchase is reported and the create screen opens; with an active
            // subscription, the create screen opens directly.
            if (isSubsActive == false && isPurchasedActive == false) {
                this.showSubscriptionPopup()
            } else {
                if (isPurchasedActive == true && isSubsActive == false) {
                    // Nothing waits for this request, so CreateAds starts before its answer
                    // arrives.
                    APIPurchaseSubscription()
                }
                var intent = Intent(this.activity, CreateAds::class.java)
                startActivity(intent)
            }
        }

        var cnstAllAds: ConstraintLayout = view.findViewById(R.id.cnstAllAds)
        cnstAllAds.setOnClickListener{
            isAllAds = true
            // A tab tap always starts again from page 0 for the newly chosen tab.
            APIMyAdsList()
        }
        var cnstMyAds: ConstraintLayout = view.findViewById(R.id.cnstMyAds)
        cnstMyAds.setOnClickListener {
            isAllAds = false
            APIMyAdsList()
        }

        // The error callback is empty, so a failed purchase leaves isPurchasedActive as it was.
        billingManager = BillingManager(requireActivity(), successPurchaseLisner = {
                purchases ->
            if(purchases != null && purchases.size > 0){
                isPurchasedActive = true
            }
        }, errorLisner = {
        })

        return view
    }

    override fun onStart() {
        super.onStart()
        // Runs on each return to the fragment, so the list is rebuilt from page 0 every time.
        this.APIMyAdsList()
        this.APICheckSubscription()
    }

    fun showSubscriptionPopup(){
        val alertDialogBuilder = AlertDialog.Builder(requireActivity())
        alertDialogBuilder.setMessage("Choose your subscription plan to create your ads")
            .setCancelable(false)
            .setPositiveButton("Ok") { dialog, id ->
                startActivity(Intent(activity, SubscriptionActivity::class.java))
            }
            .setNegativeButton("Cancel") { dialog, id ->
                dialog.cancel()
            }
        val alert = alertDialogBuilder.create()
        alert.show()
    }


    /**
     * With loadmore false the list restarts at page 0; with true the answer is appended to what is
     * shown.
     */
    fun APIMyAdsList(loadmore: Boolean = false){
        this.underlineAllAds.setVisibility(if (isAllAds) View.VISIBLE else View.GONE);
        this.underlineMyAds.setVisibility(if (!isAllAds) View.VISIBLE else View.GONE);

        var si = ServiceVolley(view?.context as Activity)
        var sc = APIController(si)
        var param = HashMap<String, String>()
        if (loadmore == false) {
            // Emptying the list and notifying before the request means the old tab's rows
            // disappear while the answer is pending.
            myadslist = MyAdsList()
            this.recyclerView!!
                .adapter!!.notifyDataSetChanged()
            page = 0
            isLast = true
        }
        param.put("page", page.toString())
        // Only the my-ads tab sends userid; without it, the request asks for all ads.
        if (isAllAds == false) {
            param.put("userid", kCurrentUser.id)
        }

        sc.post(APIUrl.adlist, param,{ response ->
            if (response != null) {
                if (response.get("status") == true) {
                    if (loadmore == false) {
                        // A fresh load's answer replaces the list instead of appending: page 0
                        // with 10 ads gives 10 rows, then page 1 with 10 more gives 20.
                        myadslist = MyAdsList()
                    }
                    myadslist.update(response.getJSONArray("Ads"))
                    this.recyclerView!!
                        .adapter!!.notifyDataSetChanged()
                    // The server's "last" field decides whether reaching the bottom will ask for
                    // another page.
                    isLast = isTrue(manageNull(response.getString("last")))
                    // The no-data label follows the whole list after the update, not just the
                    // newest page.
                    if (myadslist.list.size > 0) {
                        tvNoData.setVisibility(View.GONE)
                    } else {
                        tvNoData.setVisibility(View.VISIBLE)
                    }
                } else {
                    val msg = response.get("message").toString()
                    if (msg != "") {
                        // The toast is skipped when the fragment no longer has a context.
                        getContext()?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() }
                    }
                }
            }
        })
    }

    fun APICheckSubscription(){
        var si = ServiceVolley(requireActivity())
        var sc = APIController(si)
        var param = HashMap<String, String>()
        param.put("userid", kCurrentUser.id)

        sc.post(APIUrl.checksubscribe, param,{ response ->
            if (response != null) {
                if (response.get("status") == true) {
                    // "0" or "false" means the user has no active subscription
                    val status = manageNull(response.getJSONObject("User").getString("is_subscribe"))
                    // Any value other than the two listed counts as an active subscription.
                    this.isSubsActive = true
                    if (status == "0" || status == "false") {
                        this.isSubsActive = false
                    }
                }
            }
        })
    }

    fun APIPurchaseSubscription(){
        var si = ServiceVolley(requireActivity())
        var sc = APIController(si)
        var param = HashMap<String, String>()
        param.put("userid", kCurrentUser.id)

        // The answer is ignored, so the create flow proceeds whatever the server replies.
        sc.post(APIUrl.subscribe, param,{ response ->

        })
    }
}
