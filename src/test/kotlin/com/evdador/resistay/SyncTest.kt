/*
 * Tests the map-data sync that MainActivity runs on start. It covers the maps fetch, the two
 * versions kept in SharePreference, the map image saved to app storage, the mapglide copy in
 * public Pictures and the progress dialog around them. The last test calls MapRepository directly
 * against the test server to check how bad answers are turned into errors.
 */
package com.evdador.resistay

import android.os.Environment
import com.evdador.resistay.source.MapRepository
import com.evdador.resistay.source.Results
import com.evdador.resistay.source.WebService
import com.evdador.resistay.source.createOkHttpClient
import com.evdador.resistay.source.createWebService
import com.evdador.resistay.utils.SharePreference
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

class SyncTest : AppTestBase() {
    /**
     * The newest AlertDialog is taken to be the sync's progress dialog.
     */
    private fun progressShowing() = ShadowAlertDialog.getLatestAlertDialog().isShowing

    @Test
    fun aChangedMapVersionDownloadsTheMapAndStoresTheVersion() {
        val main = startMain()
        waitFor { SharePreference.version == "1" && SharePreference.version2 == "1" }
        assertFalse(progressShowing())
        val map = File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "map.png")
        // The saved map has the same byte length as the served stub.
        assertEquals(File("stubs/api/map.png").length(), map.length())
        assertTrue(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "mapglide.png").length() > 0)

        map.delete()
        // A second start with the same version 1 makes exactly one more request, the maps call.
        // The deleted image is not fetched again.
        val requests = server.requestCount
        startMain()
        waitFor { !progressShowing() }
        // The sleep and a further idle give any late request time to arrive before counting.
        Thread.sleep(300)
        waitFor { true }
        assertEquals(requests + 1, server.requestCount)
        assertFalse(map.exists())
    }

    @Test
    fun aMapImageThatCouldNotBeSavedIsSavedAtTheNextStart() {
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "mapglide.png")
        // A directory at the file's path makes the save of mapglide.png fail, so version2 stays
        // empty while version is stored.
        saved.mkdirs()
        startMain()
        // The test waits for version 1 and for the three requests the first sync makes.
        waitFor { SharePreference.version == "1" && server.requestCount == 3 }
        Thread.sleep(1000)
        assertEquals("", SharePreference.version2)

        saved.delete()
        startMain()
        // With the directory gone, the next start saves the image again because version2 is still
        // empty.
        waitFor { SharePreference.version2 == "1" }
        assertTrue(saved.isFile)
    }

    @Test
    fun anApiErrorClosesTheDialogAndStoresNothing() {
        mapsResponse = MockResponse().setResponseCode(500)
        val main = startMain()
        waitFor { !progressShowing() }
        // A 500 from maps leaves the view model's error message set and stores neither version.
        assertEquals("Error occurred during fetching!", main.mapViewModel.error.value)
        assertEquals("", SharePreference.version)
        assertEquals("", SharePreference.version2)
    }

    @Test
    fun emptyOrBrokenAnswersBecomeErrors() {
        val repository = MapRepository(createWebService<WebService>(createOkHttpClient(), base))
        // A 404, an empty body and truncated JSON each give Results.Error rather than an
        // exception.
        for (answer in listOf(MockResponse().setResponseCode(404), MockResponse(), MockResponse().setBody("{\"data\": "))) {
            mapsResponse = answer
            assertTrue(runBlocking { repository.getData() } is Results.Error)
        }
        mapsResponse = mapsJson("9")
        // mapsJson("9") puts version 9 in the body, which is read back through data.data.maps.
        assertEquals("9", (runBlocking { repository.getData() } as Results.Success).data.data.maps.version)
    }
}
