/*
 * Shows a loading GIF inside an ImageView the caller supplies and hides it again; no state is
 * kept, so any instance works with any view.
 */
package com.evdador.resistay.utils

import android.content.Context
import android.view.View
import android.widget.ImageView

import com.evdador.resistay.R
import com.bumptech.glide.Glide

class ProgressDialog {

    fun dialog(imageView: ImageView, context: Context) {
        imageView.visibility = View.VISIBLE
        // Glide loads the raw GIF resource as an animation into the now visible view.
        Glide.with(context)
            .asGif()
            .load(R.raw.load)
            .into(imageView)
    }

    fun dissBuilder(imageView: ImageView) {
        imageView.visibility = View.GONE
    }

    companion object {

        fun newInstance(): ProgressDialog = ProgressDialog()
    }


}
