/*
 * Lets JavaScript in a WebView show toasts, open the map screen, trigger the back callback or
 * store a zoom flag. The map and back actions first check connectivity. When offline, they show
 * ErrorConnectDialog, whose retry tap repeats the same check until the network is back, then runs
 * the original action.
 */
package com.evdador.resistay.utils

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.webkit.JavascriptInterface
import android.widget.Toast

import com.evdador.resistay.ErrorConnectCallback
import com.evdador.resistay.ErrorConnectDialog
import com.evdador.resistay.MyLocationActivity

class WebAppInterface(private val mContext: Context, private val callbackMaps: ErrorConnectCallback) {

    /**
     * Show a toast from the web page
     */
    @JavascriptInterface
    fun showToast(toast: String) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
    }

    /**
     * Exposed to page scripts: this opens MyLocationActivity at once when online, otherwise it
     * goes through the map retry loop.
     */
    @JavascriptInterface
    fun showMap() {
        if (!isNetworkAvailable()) {
            verifyAvailableNetworkMap()
        } else {
            val intent = Intent(mContext, MyLocationActivity::class.java)
            mContext.startActivity(intent)

        }


    }

    @JavascriptInterface
    fun backScreen() {
        if (!isNetworkAvailable()) {
            verifyAvailableNetwork()
        } else {
            callbackMaps.onTapped()
        }

    }

    @JavascriptInterface
    fun zoomImage(status: Int) {
        // The page value is stored unchecked, so any integer reaches other readers of
        // SharePreference.isZoomImage.
        SharePreference.isZoomImage = status
    }

    /**
     * Each retry tap re-enters this method, so the dialog reappears while offline, and
     * callbackMaps.onTapped runs once a check succeeds.
     */
    fun verifyAvailableNetwork() {
        if (!isNetworkAvailable()) {
            ErrorConnectDialog.show(this.mContext, object : ErrorConnectCallback {
                override fun onTapped() {
                    verifyAvailableNetwork()
                }
            })
        } else {
            callbackMaps.onTapped()
        }
    }

    fun verifyAvailableNetworkMap() {
        if (!isNetworkAvailable()) {
            ErrorConnectDialog.show(this.mContext, object : ErrorConnectCallback {
                override fun onTapped() {
                    verifyAvailableNetworkMap()
                }
            })
        } else {
            val intent = Intent(mContext, MyLocationActivity::class.java)
            mContext.startActivity(intent)
        }
    }

    /**
     * A network that is still connecting counts as available; no active network counts as
     * unavailable.
     */
    fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
    }
}
