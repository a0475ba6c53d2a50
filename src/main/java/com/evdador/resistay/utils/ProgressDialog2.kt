/*
 * Keeps a single non-cancelable progress dialog for the whole process. The dialog method builds it
 * on the first call and only re-shows it afterwards, so a later context is ignored until
 * dissBuilder dismisses it and clears the reference.
 */
package com.evdador.resistay.utils

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater

import androidx.core.content.ContextCompat

import com.evdador.resistay.R

object ProgressDialog2 {
    private var builder: AlertDialog? = null
    fun dialog(context: Context) {
        if (builder == null) {
            builder = AlertDialog.Builder(context, R.style.MyTheme).create()
            builder!!.show()
            builder!!.setCancelable(false)
            val view = LayoutInflater.from(context).inflate(R.layout.progress, null)
            // The content view and a transparent background are set after show(), which replaces
            // the dialog's default layout with R.layout.progress.
            builder!!.window!!.setContentView(view)
            builder!!.window!!.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.transparency)))
        } else {
            builder!!.show()
        }
    }

    fun dissBuilder() {
        val builder = builder
        // Only a showing dialog is dismissed and forgotten; a hidden one is kept and reused by the
        // next dialog call.
        if (builder != null) {
            if (builder.isShowing) {
                builder.dismiss()
                ProgressDialog2.builder = null
            }
        }
    }


}
