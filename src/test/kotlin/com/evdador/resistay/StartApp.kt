/*
 * Builds the launcher, follows the intent it starts into MainActivity, and waits until both map
 * versions are stored. It then prints the loaded URL, the splash state, the dialogs, the stored
 * versions and the map files. ApiServer serves the stubs/api folder for this run, and its URL
 * replaces the one the base class set.
 */
package com.evdador.resistay

import android.app.Dialog
import android.os.Environment
import android.view.View
import android.webkit.WebView
import com.evdador.resistay.source.Properties
import com.evdador.resistay.utils.SharePreference
import com.evdador.resistay.utils.SplastActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.api.ApiServer
import java.io.File

/**
 * The README's start command (left out of the test run): starts the app in its host, Robolectric,
 * from the manifest's launcher, against the API-server stand-in on 127.0.0.1, and prints what the
 * first screen holds.
 */
class StartApp : AppTestBase() {
    @Test
    fun start() {
        val api = ApiServer(File("stubs/api")).start()
        // Writing this URL after startServer has run sends every request of this run to ApiServer.
        Properties.SERVER_URLpr = api.url
        startFirebase()
        val splash = Robolectric.buildActivity(SplastActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        // An empty string means a version is not stored yet, so the sync counts as done only when
        // both are set.
        waitFor { SharePreference.version != "" && SharePreference.version2 != "" }
        val webView = main.findViewById<WebView>(R.id.webView)
        val pictures = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        println("== ${main.getString(R.string.app_name)} started from ${splash.javaClass.simpleName}")
        println("Page opened: ${shadowOf(webView).lastLoadedUrl}")
        println("Splash image: ${if (main.findViewById<View>(R.id.imageSplash).visibility == View.VISIBLE) "covering the page" else "hidden"}")
        // Lists every dialog shown so far and whether each is still open.
        println("Dialogs shown: ${ShadowDialog.getShownDialogs().map { d: Dialog -> d.javaClass.simpleName + if (d.isShowing) " (open)" else " (closed)" }}")
        println("Map data from ${api.url}maps: version ${SharePreference.version} (version2 ${SharePreference.version2})")
        println("Map image: ${pictures.listFiles()!!.joinToString { it.name + " " + it.length() + " bytes" }} in ${pictures}")
        // mapglide.png is the copy in the public Pictures folder, separate from the app-specific
        // map image listed above.
        val glideCopy = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "mapglide.png")
        println("Map copy: ${glideCopy} ${glideCopy.length()} bytes")
        // Only ApiServer is stopped here. stopAll shuts down the MockWebServer.
        api.stop()
    }
}
