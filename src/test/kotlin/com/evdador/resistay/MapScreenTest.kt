/*
 * Drives the store map screen, MyLocationActivity, under Robolectric. openMap copies the stub map
 * image where the sync would store it, builds the activity and takes its GoogleMap from the
 * fragment. It then waits until the markers and the ground overlay are on the map. The tests check
 * the overlay bounds, the zoom limits and the camera clamp, the marker detail panel and its links,
 * the legend's timed hide, the back and maps-app buttons both online and offline, the badge
 * redirect, and the location flow after a grant.
 */
package com.evdador.resistay

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.evdador.resistay.utils.ContantsApp
import com.evdador.resistay.utils.SharePreference
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

class MapScreenTest : AppTestBase() {
    private lateinit var screen: MyLocationActivity
    private lateinit var map: GoogleMap

    /** Opens the map screen as the page bridge does, with the map image that the sync stored. */
    private fun openMap() {
        // The screen reads map.png from the app-specific Pictures folder. overwrite lets a
        // repeated run replace the file.
        val pictures = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        File("stubs/api/map.png").copyTo(File(pictures, "map.png"), overwrite = true)
        screen = Robolectric.buildActivity(MyLocationActivity::class.java).setup().get()
        (screen.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment)
            .getMapAsync(object : OnMapReadyCallback { override fun onMapReady(map: GoogleMap) { this@MapScreenTest.map = map } })
        // The map arrives later through getMapAsync, so isInitialized guards the lateinit before
        // markers are read. The wait ends only when both markers and the overlay exist, the state
        // every test below reads.
        waitFor { this::map.isInitialized && map.markers.size == 2 && map.groundOverlays.size == 1 }
    }

    private fun view(id: Int) = screen.findViewById<View>(id)
    private fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()

    @Test
    fun theReadyMapShowsTheStoredMapAndOneMarkerPerStore() {
        openMap()
        // A style JSON that contains featureType shows that a custom style was applied.
        assertTrue(map.mapStyle!!.json.contains("featureType"))
        val bounds = map.groundOverlays[0].bounds!!
        assertEquals(LatLng(21.01, 105.76), bounds.southwest)
        // The overlay spans latitude 21.01 to 21.05 and longitude 105.76 to 105.81, taken from the
        // stored map data.
        assertEquals(LatLng(21.05, 105.81), bounds.northeast)
        assertTrue(map.groundOverlays[0].image!!.bitmap != null)
        assertEquals(14f, map.minZoomLevel)
        assertEquals(15.5f, map.maxZoomLevel)
        // The camera target bounds lie within the overlay bounds, so panning never shows ground
        // beyond the image.
        val kept = map.latLngBoundsForCameraTarget!!
        assertTrue(kept.southwest.latitude >= 21.01 && kept.northeast.latitude <= 21.05)
        assertTrue(kept.southwest.longitude >= 105.76 && kept.northeast.longitude <= 105.81)
        val north = map.markers.single { it.title == "North Store" }
        assertEquals(LatLng(21.04, 105.78), north.position)
        assertTrue(north.icon!!.bitmap != null)
        assertTrue(north.snippet!!.contains("1 North Street"))
        // Both placeholder images are hidden once the map is ready.
        assertEquals(View.GONE, view(R.id.imgLoadLocation).visibility)
        assertEquals(View.GONE, view(R.id.imgMapdefault).visibility)
        // The legend image loads asynchronously, so its drawable becomes a BitmapDrawable only
        // after the load ends.
        waitFor { screen.findViewById<android.widget.ImageView>(R.id.imgCategoryMap).drawable is android.graphics.drawable.BitmapDrawable }
        // The screen asks for fine location on start. This test leaves the request unanswered.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen).lastRequestedPermission.requestedPermissions[0])

        // The camera does not leave the map: a move outside comes back inside the kept bounds.
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(LatLng(0.0, 0.0)))
        // Only latitude is checked. A target of 0.0 lies south of 21.01, so any value at or above
        // 21.01 shows the move was pulled back inside.
        assertTrue(map.cameraPosition.target.latitude >= 21.01)
    }

    @Test
    fun aMarkerShowsTheStoreDetailAndItsLinks() {
        openMap()
        val north = map.markers.single { it.title == "North Store" }
        // Calling the listener directly does what a tap on the marker would.
        map.onMarkerClickListener!!.onMarkerClick(north)
        assertEquals(View.VISIBLE, view(R.id.info_detail).visibility)
        assertEquals(View.VISIBLE, view(R.id.imageClose).visibility)
        assertEquals("North Store", text(R.id.textName))
        assertEquals("1 North Street", text(R.id.textLine2))
        // Each line is a label from string resources followed by the value with no separator, for
        // example the open label then 9:00-18:00.
        assertEquals(screen.getString(R.string.txt_open) + "9:00-18:00", text(R.id.textView3))
        assertEquals(screen.getString(R.string.detial_tel) + "0100 000 001", text(R.id.textLine3))
        assertEquals(screen.getString(R.string.txt_close) + "Sunday", text(R.id.textLine4))
        // The email line is underlined to mark it as a link.
        assertTrue(screen.findViewById<TextView>(R.id.textLine6).paintFlags and Paint.UNDERLINE_TEXT_FLAG != 0)
        // Opening a marker stores the detail URL with the store's id, 1 for North Store, so the
        // web shell can open that page later.
        assertEquals(ContantsApp.URL_DETAIL_MAP + "1", SharePreference.url_current)

        // With checkActivities(true), startActivity throws for intents that nothing resolves. The
        // click below passes only because the screen checks for or catches that case.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        view(R.id.textLine5).performClick() // no browser: nothing opens
        canHandle(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://store-one.example/")))
        view(R.id.textLine5).performClick()
        // Once a handler is registered, the website line starts a VIEW intent for the store's URL.
        assertEquals("https://store-one.example/", nextStarted(screen)!!.dataString)
        canHandle(Intent(Intent.ACTION_SENDTO).setData(android.net.Uri.parse("mailto:")))
        view(R.id.textLine6).performClick()
        // The mail line sends ACTION_SENDTO with the store's address in EXTRA_EMAIL.
        assertEquals(listOf("north@store-one.example"), nextStarted(screen)!!.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        view(R.id.textLine7).performClick()
        // textLine7 returns to the web shell with the map_detail extra, which makes it load the
        // URL just stored in url_current.
        assertEquals("map_detail", nextStarted(screen)!!.getStringExtra("url"))

        view(R.id.imageClose).performClick()
        // Close hides the panel with INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, view(R.id.info_detail).visibility)
        map.onMarkerClickListener!!.onMarkerClick(north)
        // A tap on the map away from a marker also hides the close control.
        map.onMapClickListener!!.onMapClick(LatLng(21.03, 105.78))
        assertEquals(View.INVISIBLE, view(R.id.imageClose).visibility)
    }

    @Test
    fun legendBackAndTheMapsAppButtons() {
        openMap()
        // A tap on the category label shows the legend. The legend hides after five seconds of
        // main-looper time, or at once when it is tapped.
        view(R.id.tv_category).performClick()
        assertEquals(View.VISIBLE, view(R.id.imgCategoryMap).visibility)
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        assertEquals(View.GONE, view(R.id.imgCategoryMap).visibility)
        view(R.id.tv_category).performClick()
        view(R.id.imgCategoryMap).performClick()
        assertEquals(View.GONE, view(R.id.imgCategoryMap).visibility)

        view(R.id.imageBack).performClick()
        // Back reopens the web shell with map_local, which loads the top page.
        assertEquals("map_local", nextStarted(screen)!!.getStringExtra("url"))
        // While offline, back starts nothing. The retry in the error dialog repeats the navigation
        // once the network is back.
        offline(screen) {
            view(R.id.imageBack).performClick()
            assertNull(nextStarted(screen))
        }
        assertEquals("map_local", nextStarted(screen)!!.getStringExtra("url"))

        // The maps-app button starts a geo intent aimed at the Google Maps package. canHandle
        // registers that package so the intent resolves.
        val geo = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("geo:21.03,105.785")).setPackage("com.google.android.apps.maps")
        canHandle(geo)
        view(R.id.mapClick).performClick()
        assertEquals(geo.data, nextStarted(screen)!!.data)
    }

    @Test
    fun aNotificationBadgeOpensTheChat() {
        // A stored badge count of 1 makes the map screen send the user on to the chat when it is
        // created.
        SharePreference.notificaionNum = 1
        screen = Robolectric.buildActivity(MyLocationActivity::class.java).setup().get()
        // Several activities may start during setup, so the whole started queue is searched for
        // the one that carries screen_chat.
        assertTrue(generateSequence { nextStarted(screen) }.any { it.getStringExtra("url") == "screen_chat" })
    }

    @Test
    fun grantedLocationTurnsOnMyLocationAndMovesThere() {
        // A GPS last-known fix at 21.03, 105.785 is set before the screen starts, so the location
        // flow has a position to move to.
        val locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 21.03; longitude = 105.785; time = 1
        })
        openMap()
        val asked = shadowOf(screen).lastRequestedPermission
        // The permission is granted first and the result is then delivered by hand, because
        // Robolectric does not answer permission requests itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The camera moves only after the location lookup finishes, so the test waits for it.
        waitFor { map.cameraPosition.target == LatLng(21.03, 105.785) }
        assertTrue(map.isMyLocationEnabled)
        // The camera zooms to the map's maximum level, 15.5.
        assertEquals(15.5f, map.cameraPosition.zoom)
    }
}
