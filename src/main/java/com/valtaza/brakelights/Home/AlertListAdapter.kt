/*
 * Shows each entry of the shared alertlist.list as a card row; the adapter keeps no list of its
 * own and reads that global list on every call, so its contents at bind time decide what appears.
 * getItemCount reports the list size, onCreateViewHolder inflates alert_list_cell and CustomCell
 * looks up its views once, and onBindViewHolder fills in the model, plate and first image. Each
 * row's buttons either open Search with a "mechanic" extra or, after a YES confirmation, pass the
 * alert's id to the Home fragment's APIDeleteAds.
 */
package com.valtaza.brakelights.Home

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.valtaza.brakelights.Model.alertlist
import com.valtaza.brakelights.Other.Search
import com.valtaza.brakelights.R

@Suppress("DEPRECATION")
class AlertListAdapter(val context: Context, internal val fragment: Fragment) : RecyclerView.Adapter<AlertListAdapter.CustomCell>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomCell {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.alert_list_cell, parent, false)
        return CustomCell(view)
    }

    override fun onBindViewHolder(holder: CustomCell, position: Int) {
        val alert = alertlist.list[position]
        holder.carModelAL.text = alert.model
        holder.carPlateNumberAL.text = alert.plate_number

        // With no images the bundled car2 drawable is shown; otherwise Picasso loads the first
        // image URL and shows car2 until it arrives.
        if (alert.imagesList.size == 0)
            holder.carImage.setImageResource(R.drawable.car2)
        else
            Picasso.with(this.context).load(alert.imagesList[0].image).placeholder(R.drawable.car2).into(holder.carImage)

        holder.btnFindMechanich.setOnClickListener{
            val intent = Intent(this.context, Search::class.java)
            intent.putExtra("mechanic", "mechanic")
            this.context.startActivity(intent)
        }

        holder.btnDelete.setOnClickListener{
            val builder = AlertDialog.Builder(this.context)
            // Because the dialog is not cancelable, tapping outside it or pressing back does not
            // close it; only YES or No do.
            builder.setMessage("Are you sure want to Delete ?").setCancelable(false).setPositiveButton("YES") { dialog, which ->
                    if (this.fragment is Home){
                        // The id is read from the list when YES is tapped, using the position
                        // captured at bind time, and the delete is only attempted when the hosting
                        // fragment is a Home.
                        this.fragment.APIDeleteAds(alertlist.list[position].alert_id)
                    }
                }.setNegativeButton("No"){dialog, which ->
                dialog.cancel()
            }
            val alertDialog = builder.create()
            alertDialog.show()
        }
    }

    override fun getItemCount(): Int {
        return alertlist.list.size
    }

    /**
     * Looks up the cell's views once per inflated row, so binding only sets their values.
     */
    class CustomCell(view: View) : RecyclerView.ViewHolder(view) {
        val carModelAL = view.findViewById<TextView>(R.id.carModelAL)
        val carPlateNumberAL = view.findViewById<TextView>(R.id.carPlateNumberAL)
        val btnFindMechanich = view.findViewById<Button>(R.id.btnMechanic)
        val carImage = view.findViewById<ImageView>(R.id.carImageAL)
        val btnDelete = view.findViewById<Button>(R.id.btnDelete)
    }
}
