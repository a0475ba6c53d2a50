/*
 * Exercises MainActivity, the WebView shell. It covers the URL chosen from the url extra or the
 * badge, the hooks in its WebViewClient and WebChromeClient, the JavaScript bridge named Android,
 * back handling, the long-press menu and file uploads. Tests call the client callbacks directly
 * and read the shadow WebView's lastLoadedUrl, lastEvaluatedJavascript and goBackInvocations.
 * Permission requests are answered by calling onRequestPermissionsResult. offline checks that an
 * action waits for the network and runs after retry.
 */
package com.evdador.resistay

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView
import com.evdador.resistay.firebase.MyFirebaseMessagingService
import com.evdador.resistay.utils.ContantsApp
import com.evdador.resistay.utils.SharePreference
import com.evdador.resistay.utils.WebAppInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.File

class WebShellTest : AppTestBase() {
    private fun webView(activity: Activity) = activity.findViewById<WebView>(R.id.webView)
    private fun loaded(activity: Activity) = shadowOf(webView(activity)).lastLoadedUrl
    /**
     * These are the clients MainActivity set on its WebView, so calling their callbacks runs the
     * app's own handling.
     */
    private fun client(activity: Activity) = shadowOf(webView(activity)).webViewClient

    @Test
    fun pageChoiceFollowsTheUrlExtra() {
        // map_detail loads the stored url_current, here the detail page for id 7. Every extra also
        // skips the splash image.
        SharePreference.url_current = ContantsApp.URL_DETAIL_MAP + "7"
        val expected = mapOf("map_detail" to ContantsApp.URL_DETAIL_MAP + "7", "screen_chat" to ContantsApp.URL_CHAT, "map_local" to ContantsApp.URL_TOP)
        for ((extra, url) in expected) {
            val main = startMain(extra)
            assertEquals(url, loaded(main))
            assertEquals(View.GONE, main.findViewById<View>(R.id.imageSplash).visibility)
        }
    }

    @Test
    fun aNotificationBadgeOpensTheChatAndClearsIt() {
        // A non-zero badge count overrides the default page with the chat and is reset to 0.
        SharePreference.notificaionNum = 2
        val main = startMain()
        assertEquals(ContantsApp.URL_CHAT, loaded(main))
        assertEquals(0, SharePreference.notificaionNum)
    }

    @Test
    fun pageHooksMarkTheChatAndHoldNotificationsBackThere() {
        startFirebase()
        val main = startMain()
        SharePreference.notificaionNum = 3
        // Starting the chat URL shows the loading image and tells the page through localStorage
        // that it is the chat. It also stops notifications and clears the badge.
        client(main).onPageStarted(webView(main), ContantsApp.URL_CHAT, null)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.imgLoad).visibility)
        assertEquals("localStorage.setItem('is_chat','1');", shadowOf(webView(main)).lastEvaluatedJavascript)
        assertFalse(MyFirebaseMessagingService.isReceviceNotification)
        assertEquals(0, SharePreference.notificaionNum)

        // When the page finishes, both the splash image and the loading image are hidden.
        client(main).onPageFinished(webView(main), ContantsApp.URL_CHAT)
        assertEquals(View.GONE, main.findViewById<View>(R.id.imageSplash).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.imgLoad).visibility)

        // Any other page sets is_chat back to 0 and turns notifications on again.
        client(main).onPageStarted(webView(main), ContantsApp.URL_TOP, null)
        assertEquals("localStorage.setItem('is_chat','0');", shadowOf(webView(main)).lastEvaluatedJavascript)
        assertTrue(MyFirebaseMessagingService.isReceviceNotification)
    }

    @Test
    fun linksOpenMailAndDialerAndWaitForTheNetwork() {
        val main = startMain()
        canHandle(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")))
        // true means the WebView does not load the link itself. A mailto link opens mail with the
        // address in EXTRA_EMAIL.
        assertTrue(client(main).shouldOverrideUrlLoading(webView(main), "mailto:shop@store-one.example"))
        assertEquals(listOf("shop@store-one.example"), nextStarted(main)!!.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertTrue(client(main).shouldOverrideUrlLoading(webView(main), "tel:0100000001"))
        // A tel link opens the dialer with the number as the intent data.
        assertEquals(Uri.parse("tel:0100000001"), nextStarted(main)!!.data)
        // Ordinary page URLs return false, so the WebView loads them itself.
        assertFalse(client(main).shouldOverrideUrlLoading(webView(main), ContantsApp.URL_CHAT))

        // While offline, the tel link is still taken over but nothing starts. The retry then opens
        // the dialer with ACTION_DIAL.
        offline(main) {
            assertTrue(client(main).shouldOverrideUrlLoading(webView(main), "tel:0100000002"))
            assertNull(nextStarted(main))
        }
        assertEquals(Intent.ACTION_DIAL, nextStarted(main)!!.action)
    }

    @Test
    fun loadErrorsOfferLoginAndA403StartsOver() {
        val main = startMain()
        // Error code -2 for the page URL shows the connection dialog, and retry loads the login
        // page.
        client(main).onReceivedError(webView(main), -2, "offline", ContantsApp.URL_TOP)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnRetry).performClick()
        assertEquals(ContantsApp.URL_LOGIN, loaded(main))

        shadowOf(webView(main)).setCanGoBack(true)
        // The same error for a tel link steps back in the WebView history instead of showing a
        // dialog.
        client(main).onReceivedError(webView(main), -2, "no dialer", "tel:1")
        assertEquals(1, shadowOf(webView(main)).goBackInvocations)

        // A 500 shows no dialog. Only a 403 shows the dialog with the error_403 message.
        val shown = ShadowDialog.getShownDialogs().size
        client(main).onReceivedHttpError(webView(main), null, WebResourceResponse("text/html", "utf-8", 500, "Error", null, null))
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        client(main).onReceivedHttpError(webView(main), null, WebResourceResponse("text/html", "utf-8", 403, "Forbidden", null, null))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(main.getString(R.string.error_403), dialog.findViewById<TextView>(R.id.textError).text)
        dialog.findViewById<View>(R.id.btnRetry).performClick()
        // Retry after a 403 starts the app over from the launcher.
        assertEquals("com.evdador.resistay.utils.SplastActivity", nextStarted(main)!!.component!!.className)
    }

    @Test
    fun pageBridgeToastsOpensTheMapClosesAndZooms() {
        val main = startMain()
        // The page talks to the app through the object registered under the name Android.
        val bridge = shadowOf(webView(main)).getJavascriptInterface("Android") as WebAppInterface
        bridge.showToast("Hello")
        assertEquals("Hello", ShadowToast.getTextOfLatestToast())

        bridge.showMap()
        assertEquals(MyLocationActivity::class.java.name, nextStarted(main)!!.component!!.className)
        // While offline, showMap waits for the retry and then opens the map screen.
        offline(main) { bridge.showMap() }
        assertEquals(MyLocationActivity::class.java.name, nextStarted(main)!!.component!!.className)

        shadowOf(webView(main)).setCanGoBack(true)
        // With an image zoomed, back closes the gallery through JavaScript and resets isZoomImage
        // to 0. It does not step back in the history, although going back is possible.
        bridge.zoomImage(1)
        main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals("destroylightGallery();", shadowOf(webView(main)).lastEvaluatedJavascript)
        assertEquals(0, SharePreference.isZoomImage)
        assertEquals(0, shadowOf(webView(main)).goBackInvocations)

        // backScreen finishes the activity with RESULT_CANCELED and a result extra of NO.
        bridge.backScreen()
        assertTrue(main.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main).resultCode)
        assertEquals("NO", shadowOf(main).resultIntent.getStringExtra("result"))
    }

    @Test
    fun backGoesBackInThePageThenToTheLauncher() {
        val main = startMain()
        shadowOf(webView(main)).setCanGoBack(true)
        main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // While the WebView has history, back steps back in the page.
        assertEquals(1, shadowOf(webView(main)).goBackInvocations)
        shadowOf(webView(main)).setCanGoBack(false)
        // With no history left, back opens the launcher.
        main.onBackPressed()
        assertEquals("com.evdador.resistay.utils.SplastActivity", nextStarted(main)!!.component!!.className)
    }

    @Test
    fun longPressSavesAnImageOnceAllowedAndCopiesALink() {
        val main = startMain()
        val picture = base + "store.png"
        // An image-type hit result makes the long-press menu offer Save Image.
        shadowOf(webView(main)).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, picture))
        main.openContextMenu(webView(main))
        val menu = ShadowDialog.getLatestDialog()
        assertEquals("Save Image", menu.findViewById<TextView>(R.id.tvSave).text)
        menu.findViewById<View>(R.id.tvSave).performClick()
        val asked = shadowOf(main).lastRequestedPermission
        // Saving first asks for write access to external storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0])
        // A dismissed request answers with no results.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(0))
        // An empty result counts as a refusal and opens the settings offer.
        assertEquals(TransparentActivity::class.java.name, nextStarted(main)!!.component!!.className)

        // After the grant, the picture is saved to the public Pictures folder as store.png, the
        // name taken from the URL.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("Saved Image", ShadowToast.getTextOfLatestToast())
        // The grant must not open the settings offer. The ?. lets an empty queue pass.
        assertNotEquals(TransparentActivity::class.java.name, nextStarted(main)?.component?.className)
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "store.png")
        // The download runs off the main thread, so the test waits until the file reaches the
        // stub's size.
        waitFor { saved.length() == File("stubs/api/store.png").length() }

        // A link hit copies the URL to the clipboard as soon as the menu opens, with no choice to
        // make.
        shadowOf(webView(main)).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, ContantsApp.URL_CHAT))
        main.openContextMenu(webView(main))
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(ContantsApp.URL_CHAT, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())
    }

    private fun chooseFile(main: Activity, capture: Boolean): Array<Array<Uri>?> {
        // A one-slot array lets the callback lambda store the chosen URIs for the caller to read
        // after the result arrives.
        val received = arrayOfNulls<Array<Uri>?>(1)
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            // Only capture varies. The other params always describe a single-file image request.
            override fun isCaptureEnabled() = capture
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        // The chrome client keeps this callback and calls it only when the chooser or camera
        // result comes back.
        shadowOf(webView(main)).webChromeClient.onShowFileChooser(webView(main), ValueCallback { received[0] = it }, params)
        return received
    }

    @Test
    fun fileUploadFromTheGalleryOrTheCamera() {
        val main = startMain()
        val picked = chooseFile(main, capture = false)
        val chooser = nextStarted(main)!!
        // Without capture, the chooser starts at once, and the picked URI returns as a
        // single-element array.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val image = Uri.parse("content://media/external/images/1")
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(image))
        assertEquals(image, picked[0]!!.single())

        // As on a device, the public folders lie in external storage, which the FileProvider shares.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).parentFile!!.toPath())
        // Storage already allowed: the chooser asks for the camera alone, and that grant opens it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val captured = chooseFile(main, capture = true)
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val camera = nextStarted(main)!!
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera writes to a FileProvider URI under the app's provider authority.
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.evdador.resistay.provider", output.authority)
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null)
        // The upload receives a file: URI for the same file name, not the content URI handed to
        // the camera.
        assertTrue(captured[0]!!.single().toString().startsWith("file:"))
        assertEquals(output.lastPathSegment, captured[0]!!.single().lastPathSegment)
    }

    @Test
    fun aRefusedCameraPermissionOpensTheSettingsOffer() {
        val main = startMain()
        chooseFile(main, capture = true)
        val asked = shadowOf(main).lastRequestedPermission
        // With nothing granted, a single request covers three permissions.
        assertEquals(3, asked.requestedPermissions.size)
        // When all three are denied, TransparentActivity starts to offer the settings page.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_DENIED })
        val transparent = nextStarted(main)!!
        assertEquals(TransparentActivity::class.java.name, transparent.component!!.className)

        val offer = Robolectric.buildActivity(TransparentActivity::class.java, transparent).setup().get()
        ShadowAlertDialog.getLatestDialog().let { it as androidx.appcompat.app.AlertDialog }
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the work posted by the click, including the dismiss listener that finishes
        // the activity.
        shadowOf(Looper.getMainLooper()).idle()
        val settings = nextStarted(offer)!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.evdador.resistay", settings.dataString)
        assertTrue(offer.isFinishing)
    }
}
