/*
 * Binds each entry of the global myehiclelist to a row showing model and year, plate and state,
 * and a picture. Both getItemCount and onBindViewHolder read the same global. As a result, rows
 * stay consistent only while its owner calls notifyDataSetChanged after replacing it. Tapping a
 * row starts VehicleDetail with that entry as an Intent extra.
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
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.valtaza.brakelights.Model.myehiclelist
import com.valtaza.brakelights.Other.VehicleDetail
import com.valtaza.brakelights.R

class MyVehicleListAdapter(val context: Context, private val fragment: Fragment) : RecyclerView.Adapter<MyVehicleListAdapter.CustomCell>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomCell {
        // Passing parent with false lets the row use the parent's layout params while leaving
        // RecyclerView to attach it.
        val view = LayoutInflater.from(context).inflate(R.layout.my_vehicle_list_cell, parent, false)
        return CustomCell(view)
    }

    override fun getItemCount(): Int {
        return myehiclelist.list.size
    }


    override fun onBindViewHolder(holder: CustomCell, position: Int) {
        val obj = myehiclelist.list.get(position)
        // For example, model "Sedan" and year "2018" display as "Sedan (2018)", and plate "ABC123"
        // with state "TX" as "ABC123, TX".
        holder.carModelNoAndYear.setText(obj.model + " (" + obj.year + ")")
        holder.carPlateNoAndState.setText(obj.plate_number + ", " + obj.state)


        // A vehicle with no images shows the bundled car2 drawable; otherwise Picasso loads the
        // first image's string and shows car2 while it loads.
        if (obj.imagesList.size == 0) {
            holder.carImage.setImageResource(R.drawable.car2)
        } else {
            Picasso.with(context).load(obj.imagesList[0].image).placeholder(R.drawable.car2).into(holder.carImage)
        }

        // The row is looked up by its bound position when tapped. The item is Serializable, so it
        // travels in the Intent.
        holder.cell.setOnClickListener(View.OnClickListener {
            val details = Intent(context, VehicleDetail::class.java)
            details.putExtra("vehicleDetail", myehiclelist.list[position])
            context.startActivity(details)
        })
    }


    /**
     * Looks up the four row views once per inflated row so that rebinding only sets their
     * contents.
     */
    class CustomCell(view: View) : RecyclerView.ViewHolder(view) {

        val carModelNoAndYear: TextView = view.findViewById(R.id.tv_car_model_and_year_my_vehicle)
        val carPlateNoAndState: TextView = view.findViewById(R.id.tv_car_plate_no_and_state_my_vehicle)
        val carImage: ImageView = view.findViewById(R.id.img_car_my_vehicle)
        val cell: ConstraintLayout = view.findViewById(R.id.vehicle_main_container)

    }
}
