/*
 * Binds notification records to list rows and turns a tap on a row into a dialog for acting on
 * that notification. Each row shows the record's message and a date made by passing its date
 * string through longFrmStr and then TimeStampToDate. Tapping a row opens an AlertDialog titled
 * with the record's name. Its buttons hand the phone number to the dialer, or hand the coordinates
 * to a map viewer through an ACTION_VIEW intent.
 */
package com.valtaza.brakelights.Other

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.valtaza.brakelights.Model.NotificationListData
import com.valtaza.brakelights.R
import com.valtaza.brakelights.Utility.TimeStampToDate
import com.valtaza.brakelights.Utility.longFrmStr

class NotificationListAdapter(private val notification: Array<NotificationListData>, val context: Context) :
    RecyclerView.Adapter<NotificationListAdapter.CustomCell>() {
    class CustomCell(view: View) : RecyclerView.ViewHolder(view) {
        val massageNotification: TextView = view.findViewById(R.id.tvMassageNotification)
        val dateNotification: TextView = view.findViewById(R.id.tvDateNotification)
        val cell = view.findViewById<ConstraintLayout>(R.id.conCellNotification)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomCell {
        // attachToRoot is false because the RecyclerView adds the row itself.
        val view = LayoutInflater.from(context).inflate(R.layout.notification_list_cell, parent, false)
        return CustomCell(view)
    }

    override fun onBindViewHolder(holder: CustomCell, position: Int) {
        holder.massageNotification.text = notification[position].message
        holder.dateNotification.text = TimeStampToDate(longFrmStr(notification[position].date))
        // The listener captures the position at bind time, and rows are bound again as they
        // scroll, so each row reads the record it currently shows.
        holder.cell.setOnClickListener {
            showActionAlert(notification[position])
        }
    }

    override fun getItemCount(): Int {
        return notification.size
    }

    fun showActionAlert(notificataionData: NotificationListData) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(notificataionData.name)
        val dialogMessage = builder.setMessage(notificataionData.message)
            .setCancelable(true)
            .setPositiveButton("Make a Call") { _, _ ->
                val call = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${notificataionData.phone_number}"))
                // ACTION_DIAL only opens the dialer with the number filled in, and the user still
                // has to place the call.
                context.startActivity(call)
            }
            .setNegativeButton("Show on Map") { _, _ ->
                val intentUrl = "http://maps.google.com/maps?q=loc:${notificataionData.latitude}" +"," +"${notificataionData.longitude}"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl))
                context.startActivity(intent)
            }
        val dialog = dialogMessage.create()
        dialog.show()
    }
}
