/*
 * An adapter that turns entries of the global myadslist into ad cards showing services, name,
 * address and a car image. Its item count comes from that same list, so rows change only after the
 * fragment replaces or extends the list and calls notifyDataSetChanged. Tapping a card opens
 * AdsDetail with the ad, marked editable while the my-ads tab is active.
 */
package com.valtaza.brakelights.Home

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.valtaza.brakelights.Model.myadslist
import com.valtaza.brakelights.Other.AdsDetail
import com.valtaza.brakelights.R

/**
 * The given context inflates cells, feeds Picasso and starts the detail activity.
 */
class MyAdsListAdapter(val context: Context) : RecyclerView.Adapter<MyAdsListAdapter.CustomCell>() {

    class CustomCell(view: View) : RecyclerView.ViewHolder(view) {
        val adsWorkingHour: TextView = view.findViewById(R.id.tvWorkingHourAL)
        val adsCarModel: TextView = view.findViewById(R.id.tvCarModelAL)
        val adsAddress: TextView = view.findViewById(R.id.tvAddressAL)
        val carImage: ImageView = view.findViewById(R.id.imgCarAL)
        val cell: ConstraintLayout = view.findViewById(R.id.alertMainContainer)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomCell {
        val view = LayoutInflater.from(context).inflate(R.layout.my_ads_list_cell, parent, false)
        return CustomCell(view)
    }

    override fun getItemCount(): Int {
        return myadslist.list.size
    }

    override fun onBindViewHolder(holder: CustomCell, position: Int) {
        val data = myadslist.list[position]
        holder.adsWorkingHour.text = data.services
        holder.adsCarModel.text = data.name
        holder.adsAddress.text = data.address

        // With no images a fixed drawable is set; otherwise Picasso loads the first image and
        // shows that same drawable until the load completes, so a recycled row never keeps an old
        // car picture.
        if (data.imagesList.size == 0) {
            holder.carImage.setImageResource(R.drawable.car2)
        } else {
            Picasso.with(this.context)
                .load(data.imagesList[0].image)
                .placeholder(R.drawable.car2)
                .into(holder.carImage)
        }

        holder.cell.setOnClickListener({
            val intent = Intent(context, AdsDetail::class.java)
            // The entry is looked up by the bound position when the card is tapped, not when the
            // row was bound.
            intent.putExtra("adsDetail", myadslist.list[position])
            // isAllAds is read at tap time, so the extra reflects whichever tab is active then.
            if (isAllAds == false) {
                intent.putExtra("isEditable", true)
            }
            this.context.startActivity(intent)
        })
    }
}
