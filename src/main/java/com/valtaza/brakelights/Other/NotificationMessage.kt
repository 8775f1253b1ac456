/*
 * Shows the text passed in the "message" intent extra in a dialog over this screen's layout. A
 * missing or empty extra shows no dialog, and the Ok button only dismisses it.
 */
package com.valtaza.brakelights.Other

import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.valtaza.brakelights.R

class NotificationMessage : AppCompatActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_message)

        val message = intent.getStringExtra("message")
        if(!message.isNullOrEmpty()){
            AlertDialog.Builder(this)
                .setTitle("Notification")
                .setMessage(message)
                .setPositiveButton("Ok"){_,_ ->}
                .show()
        }

    }

}
