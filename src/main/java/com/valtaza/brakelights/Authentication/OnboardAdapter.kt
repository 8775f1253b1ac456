/*
 * Supplies the three onboarding pages to the pager, each inflated from one layout with a different
 * image. The pager calls instantiateItem to create and attach a page and destroyItem to detach it.
 * The returned page view also serves as the key that isViewFromObject compares by identity.
 */
package com.valtaza.brakelights.Authentication

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.valtaza.brakelights.R

class OnboardAdapter(private val mContext: Context) : PagerAdapter() {
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun getCount(): Int {
        // Fixed at three to match the three dots in Onboard.
        return 3
    }

    override fun getPageWidth(position: Int): Float {
        return 1f
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {

        val inflater = LayoutInflater.from(mContext)
        val group = inflater.inflate(R.layout.onboard_adapter, collection, false) as ViewGroup
        // Positions 0 and 1 get the left and center images; any other position gets the right
        // image.
        if (position == 0)
            group.findViewById<ImageView>(R.id.imgMain).setImageResource(R.drawable.ic_screen_left)
        else if (position == 1)
            group.findViewById<ImageView>(R.id.imgMain).setImageResource(R.drawable.ic_screen_center)
        else
            group.findViewById<ImageView>(R.id.imgMain).setImageResource(R.drawable.ic_screen_right)
        // The view is inflated unattached, so it has to be added here before the pager can show
        // it.
        collection.addView(group)
        return group
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }
}
