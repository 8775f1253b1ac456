package com.valtaza.brakelights.Utility

import android.app.Activity
import android.app.Dialog
import android.widget.ProgressBar

/** A modal progress spinner, shown while a request is out. */
class Loader(activity: Activity) {

    private val dialog = Dialog(activity).apply {
        setContentView(ProgressBar(activity))
        setCancelable(false)
    }

    fun show() = dialog.show()

    fun hide() = dialog.dismiss()
}
