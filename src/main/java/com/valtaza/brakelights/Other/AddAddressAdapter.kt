/*
 * Shows each AddressListData's description as one row inflated from add_address_cell. Tapping a
 * row hands that entry to the AddAddress screen and records it in addAddress and address.
 */
package com.valtaza.brakelights.Other

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.valtaza.brakelights.Model.AddressListData
import com.valtaza.brakelights.R

class AddAddressAdapter(val addresslists:Array<AddressListData>, val context:Context) : RecyclerView.Adapter<AddAddressAdapter.CustomCell>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomCell {
        val v = LayoutInflater.from(context)
            .inflate(R.layout.add_address_cell, parent,false)

        return CustomCell(v)
    }

    override fun getItemCount(): Int {
        return addresslists.size
    }

    override fun onBindViewHolder(holder: CustomCell, position: Int) {
        holder.placeName.text=addresslists[position].description

        // The listener captures the position at bind time. The context must be an AddAddress, or
        // the cast throws ClassCastException. addAddress and address are set right after the
        // details request is started, not when its reply arrives.
        holder.placeName.setOnClickListener {

            (context as AddAddress).onAddressSelected(addresslists[position])
            addAddress=true
            address=addresslists[position].description
        }
    }
    class CustomCell(view:View):RecyclerView.ViewHolder(view){
        val placeName=view.findViewById<TextView>(R.id.tv_place_search)
    }
}
