package com.evdador.resistay

import android.app.Dialog
import android.content.Context
import android.os.Environment
import android.view.Window
import android.webkit.URLUtil
import android.widget.Button
import android.widget.TextView

import com.downloader.OnDownloadListener
import com.downloader.PRDownloader

/**
 * The connection-error dialogs, and the download of a picture the user saves from a page.
 */
object ErrorConnectDialog {

    /**
     * The retry control closes the dialog, then reports the tap to callback.
     */
    fun show(context: Context, callback: ErrorConnectCallback) {
        showMessage(context, R.string.error_connect, callback)
    }

    fun show403Error(context: Context, callback: ErrorConnectCallback) {
        showMessage(context, R.string.error_403, callback)
    }

    private fun showMessage(context: Context, message: Int, callback: ErrorConnectCallback) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Not cancelable, so back or a tap outside cannot close it; the retry control is the only
        // way the user closes it, and the callback runs each time it does.
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.dialog_error_connect)
        dialog.findViewById<TextView>(R.id.textError).setText(message)
        dialog.findViewById<Button>(R.id.btnRetry).setOnClickListener {
            // Dismissed before the callback, so a callback that fails again and shows a new error
            // dialog does not leave this one open under it.
            dialog.dismiss()
            callback.onTapped()
        }
        dialog.show()
    }

    /**
     * Saves the picture at url into the public Pictures folder under the name the URL suggests.
     */
    fun download(context: Context, url: String) {
        val dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath
        // The file name comes from the URL itself, e.g. ".../api/store.png" is saved as
        // "store.png" in the public Pictures folder.
        PRDownloader.download(url, dirPath, URLUtil.guessFileName(url, null, null))
            .build()
            .start(object : OnDownloadListener {
                override fun onDownloadComplete() {
                }

                override fun onError(error: com.downloader.Error?) {
                }
            })
    }
}
