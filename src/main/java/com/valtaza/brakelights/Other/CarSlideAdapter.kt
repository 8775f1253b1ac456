/*
 * Feeds a ViewPager one ImageView per ImageList entry and drops that view when the pager lets go
 * of it. The ImageView itself is the key object that instantiateItem returns, which is why
 * isViewFromObject compares by identity and destroyItem removes that same view.
 */
package com.valtaza.brakelights.Other

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.squareup.picasso.Picasso
import com.valtaza.brakelights.Model.ImageList
import com.valtaza.brakelights.R

/** The image pager of AdsDetail and VehicleDetail: one page an image. */
class CarSlideAdapter(private val mContext: Context, private val images: Array<ImageList>) : PagerAdapter() {
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun getCount(): Int {
        return images.size
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val image = ImageView(mContext)
        // Picasso loads the image asynchronously and shows car2 until it arrives.
        Picasso.with(mContext).load(images[position].image).placeholder(R.drawable.car2).into(image)
        collection.addView(image)
        return image
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }
}
