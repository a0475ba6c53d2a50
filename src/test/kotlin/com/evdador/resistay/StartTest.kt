/*
 * Follows the launcher into MainActivity. It checks that the top page loads under the splash image
 * and that the map data is requested from the test server. takeRequest waits up to ten seconds and
 * returns null on timeout, so the !! fails the test when no request arrives.
 */
package com.evdador.resistay

import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import com.evdador.resistay.utils.ContantsApp
import com.evdador.resistay.utils.SplastActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : AppTestBase() {
    @Test
    fun launcherOpensTheTopPageAndAsksForTheMapData() {
        val splash = Robolectric.buildActivity(SplastActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val webView = main.findViewById<WebView>(R.id.webView)
        assertEquals(ContantsApp.URL_TOP, shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, main.findViewById<ImageView>(R.id.imageSplash).visibility)
        assertEquals("/api/maps", server.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS)!!.path)
    }
}
