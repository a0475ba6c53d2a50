/*
 * Shared Robolectric base for the app's tests. Before each test it starts a MockWebServer on the
 * loopback address, points the app's server URL at it, clears the stored preferences and turns the
 * notification flag back on. After each test it stops Koin, Glide and the server. Subclasses
 * change the maps answer through mapsResponse or mapsJson, open screens with startMain, and let
 * background work finish with waitFor. offline, canHandle and nextStarted control the network
 * state, intent resolution and the queue of started activities.
 */
package com.evdador.resistay

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.Button
import org.robolectric.RuntimeEnvironment
import com.bumptech.glide.Glide
import com.evdador.resistay.firebase.MyFirebaseMessagingService
import com.evdador.resistay.source.Properties
import com.evdador.resistay.utils.SharePreference
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The API server on 127.0.0.1: GET maps answers mapsResponse; other paths serve the images in
 * stubs/api. Properties.SERVER_URLpr points at it before any screen starts.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    val server = MockWebServer()
    lateinit var base: String
    lateinit var mapsResponse: MockResponse

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // A request for /api/store.png looks up stubs/api/store.png. A path without the
                // prefix is used whole.
                val name = request.path.removePrefix("/api/")
                val file = File("stubs/api", name)
                return when {
                    // mapsResponse is read again at each request, so a test can replace it after
                    // setup and the next fetch returns the new answer.
                    name == "maps" -> mapsResponse
                    file.isFile -> MockResponse().setBody(Buffer().write(file.readBytes()))
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        // Port 0 lets the server choose a free port, so base can only be built after start.
        server.start(java.net.InetAddress.getLoopbackAddress(), 0)
        base = "http://127.0.0.1:${server.port}/api/"
        // mapsJson fills in base, so this line must follow the one that sets it.
        mapsResponse = mapsJson("1")
        Properties.SERVER_URLpr = base
        // Each test starts with empty stored values, so an empty version means no sync has run
        // yet.
        SharePreference.clear()
        MyFirebaseMessagingService.isReceviceNotification = true
    }

    @After
    fun stopAll() {
        stopKoin()
        Glide.tearDown()
        server.shutdown()
    }

    /**
     * Replaces {base} in the stub JSON with this server's URL, so image links inside it reach the
     * same dispatcher. It also swaps the version field, so mapsJson("9") turns "version": "1" into
     * "version": "9". The match needs that exact spacing.
     */
    fun mapsJson(version: String) = MockResponse().setBody(
        File("stubs/api/maps.json").readText().replace("{base}", base).replace("\"version\": \"1\"", "\"version\": \"$version\""))

    /** Runs the main looper until condition holds: network and Glide answer from other threads. */
    fun waitFor(condition: () -> Boolean) {
        // After ten seconds without the condition holding, check throws IllegalStateException with
        // "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Idling before each check runs the work already posted to the main thread, so a
            // condition that already holds returns without sleeping.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun startMain(url: String? = null): MainActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        if (url != null) intent.putExtra("url", url)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** No network while set; the retry of the error dialog is tapped once it is back. */
    fun offline(activity: Activity, whileOffline: () -> Unit) {
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // The current network is saved so the block can be followed by restoring it.
        val network = activity.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        // Drains the activities started earlier, so nextStarted inside the block sees only what
        // the block starts.
        while (nextStarted(activity) != null) continue
        whileOffline()
        connectivity.setActiveNetworkInfo(network)
        // This expects the newest dialog to be the error dialog that holds btnRetry.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnRetry).performClick()
    }

    /** Another app that takes intent is installed. */
    fun canHandle(intent: Intent) {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
            // Without an explicit package, the resolver entry is given other.app, so the intent
            // resolves to an app other than this one.
            activityInfo = ActivityInfo().apply { packageName = intent.`package` ?: "other.app"; name = "Other" }
        })
    }

    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** Android creates the manifest's providers at start; Robolectric does so when one is asked for. */
    fun startFirebase() {
        // The !! fails the test when the authority is not registered. close releases the client as
        // soon as the provider has been created.
        RuntimeEnvironment.getApplication().contentResolver
            .acquireContentProviderClient("com.evdador.resistay.firebaseinitprovider")!!.close()
    }
}
