package com.valtaza.brakelights

import android.view.View.MeasureSpec
import androidx.recyclerview.widget.RecyclerView
import com.valtaza.brakelights.Home.MyAds
import com.valtaza.brakelights.Home.isAllAds
import com.valtaza.brakelights.Model.myadslist
import com.valtaza.brakelights.Other.SearchListAdapter
import com.valtaza.brakelights.Other.currentLat
import com.valtaza.brakelights.Other.currentLng
import com.valtaza.brakelights.Utility.isTrue
import com.valtaza.brakelights.Utility.manageNull
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AdsRulesTest {

    @Test
    fun distanceTextNeedsBothPositions() {
        val adapter = SearchListAdapter(arrayOf(), RuntimeEnvironment.getApplication())
        // With the current position at 0,0, the test expects no distance text at all.
        currentLat = 0.0; currentLng = 0.0
        assertEquals("", adapter.getDistance("1.0", "1.0"))
        currentLat = 0.0; currentLng = 5.0
        // Two equator points one degree of longitude apart give 111.32 km, about Earth's
        // equatorial circumference over 360; an empty first argument gives empty text.
        assertEquals(listOf("111.32 km", ""), listOf(adapter.getDistance("0.0", "6.0"), adapter.getDistance("", "6.0")))
    }

    /** Requests (each shows the Loader) that [action] sets off, counted once all are answered. */
    private fun requests(action: () -> Unit): Int {
        // Waits until no shown dialog is still showing, and fails the check if that runs past the
        // timeout. It then returns how many dialogs were ever shown, so two such counts bracket
        // the requests in between.
        fun settled() = ShadowDialog.getShownDialogs().also { check(idleMainUntil { it.none { d -> d.isShowing } }) }.size
        val before = settled()
        action()
        return settled() - before
    }

    /** Laid out at once with row [i] in view, as the next frame would, no answer let in meanwhile. */
    private fun RecyclerView.laidOutAt(i: Int) {
        scrollToPosition(i)
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        layout(left, top, right, bottom)
    }

    @Test
    fun lastFlagGovernsPagingOfEachList() {
        assertEquals(listOf(true, true, true, false, false, false),
            listOf("true", "TRUE", "1", "false", "0", manageNull("null")).map { isTrue(it) })

        val me = newUser()
        repeat(6) { api("createad", "userid" to me.getString("id"), "name" to "Ad $it") }
        isAllAds = true
        val board = logIn(me)
        board.click(R.id.btn_my_ads_dashboard)
        // The first page holds five of the six ads.
        idleMainUntil { myadslist.list.size == 5 }
        val list = (board.supportFragmentManager.findFragmentById(R.id.fragment) as MyAds).recyclerView!!
        // Tapping the ads tab again reloads with one request and still ends at the first page.
        assertEquals(listOf(1, 5), listOf(requests { board.click(R.id.cnstMyAds) }, myadslist.list.size))
        // The bottom reached twice before the next page's answer comes asks for that page once.
        assertEquals(listOf(1, 6), listOf(requests { repeat(2) { list.laidOutAt(0); list.laidOutAt(4) } }, myadslist.list.size))
        // Once the sixth ad is loaded, bringing its row into view is expected to ask for nothing
        // more.
        assertEquals(0, requests { list.scrollToPosition(5) })
    }
}
