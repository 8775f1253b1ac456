/*
 * Binds each Bitmap in the given list to an image cell and lets the cell's delete button remove
 * that bitmap. The adapter keeps the caller's list object, so a removal here also shrinks the list
 * the caller holds.
 */
package com.valtaza.brakelights.Other

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.valtaza.brakelights.R

class AddVehicleImageAdapter(val imageArrayList:ArrayList<Bitmap>, val context: Context): RecyclerView.Adapter<AddVehicleImageAdapter.CustomCell>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomCell {
        val view = LayoutInflater.from(context).inflate(R.layout.add_vehicle_image_cell,parent,false)
        return CustomCell(view)
    }

    override fun getItemCount(): Int {
       return  imageArrayList.size
    }

    override fun onBindViewHolder(holder: CustomCell, position: Int) {
        holder.imageVehicle.setImageBitmap(imageArrayList[position])
        // removeAt returns the removed bitmap, which is set on the cell briefly.
        // notifyDataSetChanged then rebinds every cell, so the position each listener captured
        // matches the shortened list again.
        holder.btnDeleteVehicleImage.setOnClickListener { view->
            holder.imageVehicle.setImageBitmap(imageArrayList.removeAt(position))
            notifyDataSetChanged()
        }
    }

    class CustomCell(view: View): RecyclerView.ViewHolder(view){
        val imageVehicle : ImageView = view.findViewById(R.id.img_vehicle)
        val btnDeleteVehicleImage : Button = view.findViewById(R.id.btn_delete_vehicle_image)
    }
}
