/*
 * Hosts the app's web UI in a single WebView and connects it to Android: it picks the start page
 * from notification state and the launching intent, and hands file choosers, camera capture,
 * dialing, mail and image saving to the system. It also writes device identifiers into the page's
 * localStorage. A MapViewModel is observed from onCreate, and each emission can refresh a map
 * image two ways: a local copy through Glide and a separate file through PRDownloader, each
 * tracked by its own stored version. Network loss is handled by the verifyAvailableNetwork
 * methods, which show an error dialog whose retry re-runs the same check until a connection exists
 * and then perform one action. A file-chooser request keeps its callback in mUMA until
 * onActivityResult answers it.
 */
package com.evdador.resistay

import android.Manifest
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.MailTo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.text.format.DateFormat
import android.util.Log
import android.view.ContextMenu
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.evdador.resistay.firebase.MyFirebaseMessagingService
import com.evdador.resistay.source.MapViewModel
import com.evdador.resistay.source.nonNull
import com.evdador.resistay.source.observe
import com.evdador.resistay.utils.ContantsApp
import com.evdador.resistay.utils.ManagePermissions
import com.evdador.resistay.utils.ProgressDialog
import com.evdador.resistay.utils.ProgressDialog2
import com.evdador.resistay.utils.SharePreference
import com.evdador.resistay.utils.SplastActivity
import com.evdador.resistay.utils.WebAppInterface
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.downloader.OnCancelListener
import com.downloader.OnDownloadListener
import com.downloader.OnPauseListener
import com.downloader.OnProgressListener
import com.downloader.OnStartOrResumeListener
import com.downloader.PRDownloader
import com.downloader.Progress
import com.downloader.Status
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.Date

import org.koin.androidx.viewmodel.ext.android.viewModel

class MainActivity : AppCompatActivity() {
    private var mUM: ValueCallback<Uri?>? = null
    /**
     * Pending WebView file-chooser callback from onShowFileChooser; it receives a URI array, or
     * null for cancel, and onActivityResult clears it so a later chooser is never answered with
     * stale results.
     */
    private var mUMA: ValueCallback<Array<Uri>>? = null
    private var mUploadMessage: ValueCallback<Uri?>? = null
    /**
     * Camera output location as a file: URI string, set by chooseCamera before launching capture
     * and used as the result when the camera returns no data.
     */
    private var mCM: String? = null
    /**
     * onActivityResult reads multi-select clipData only when this is true; it starts false.
     */
    private var multiple_files = false
    val mapViewModel: MapViewModel by viewModel()
    /**
     * Address of the current page: chosen in onCreate, switched to the chat page by onStart when
     * badges are pending, and overwritten on every onPageStarted.
     */
    var URL: String = ContantsApp.URL_TOP
    /**
     * Request code for the openFileChooser path; its value 1 equals FCR, so onActivityResult sees
     * these results under FCR too.
     */
    private val FILECHOOSER_RESULTCODE = 1
    private var managePermissions: ManagePermissions? = null
    /**
     * Request code for the storage permission asked before saving an image;
     * onRequestPermissionsResult finishes the save under this code.
     */
    private val PermissionsRequestCode = 123
    /**
     * Image address from the last long-press, kept so the save can resume after a permission
     * grant.
     */
    private var imgUrl: String = ""
    /**
     * PRDownloader id of the map download; it is 0 before any download and after a cancel or
     * error, and startListening checks its status to decide whether a download is in flight.
     */
    private var downloadIdOne = 0
    /**
     * Retry callbacks for the error dialog: callback re-runs the back-press check, and
     * callbackLogin re-runs the login check and is the one onReceivedError passes.
     */
    var callback: ErrorConnectCallback? = null
    var callbackLogin: ErrorConnectCallback? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar!!.hide()
        Log.v("checkdownload", "getData() ")
        // startListening shows a progress dialog, and either observer dismisses it when loadData
        // yields data or an error.
        startListening()

        listenToErrors()

        // Initialize a new instance of ManagePermissions class
        val list: List<String> = listOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        managePermissions = ManagePermissions(this, list, PermissionsRequestCode)
        mapViewModel.loadData()

        // Notifications are allowed by default; onPageStarted turns them off while a chat page is
        // showing.
        MyFirebaseMessagingService.isReceviceNotification = true
        SharePreference.isZoomImage = 0
        Log.v("MyFirebase", MyFirebaseMessagingService.numberBage.toString())
        // A positive badge count makes the chat page the start page, and onDeletedMessages clears
        // the count.
        if (MyFirebaseMessagingService.numberBage > 0) {
            URL = ContantsApp.URL_CHAT
            MyFirebaseMessagingService.onDeletedMessages()
        }
        // An explicit url extra overrides the choice above: map_detail restores the saved page,
        // while screen_chat and map_local pick fixed pages, and each of the three hides the splash
        // image. Any other value keeps the current choice.
        val url = intent.getStringExtra("url")
        if (url != null) {
            Log.v("back splash", url.toString())
            if (url == "map_detail") {
                URL = SharePreference.url_current
                findViewById<ImageView>(R.id.imageSplash).visibility = View.GONE
            } else if (url == "screen_chat") {
                URL = ContantsApp.URL_CHAT
                findViewById<ImageView>(R.id.imageSplash).visibility = View.GONE
            } else if (url == "map_local") {
                URL = ContantsApp.URL_TOP
                findViewById<ImageView>(R.id.imageSplash).visibility = View.GONE
            }
        }
        // DOM storage must stay on for the localStorage writes in onPageStarted and onStop, and
        // JavaScript is needed for those scripts and for the Android bridge.
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.javaScriptCanOpenWindowsAutomatically = true
        findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.webView).settings.databaseEnabled = true
        findViewById<WebView>(R.id.webView).settings.allowFileAccess = true
        findViewById<WebView>(R.id.webView).settings.allowContentAccess = true
        findViewById<WebView>(R.id.webView).settings.setSupportZoom(true)
        findViewById<WebView>(R.id.webView).settings.builtInZoomControls = true
        findViewById<WebView>(R.id.webView).settings.displayZoomControls = false
        findViewById<WebView>(R.id.webView).isVerticalScrollBarEnabled = true

        // This second block sets several of the same settings again and the later values win, so
        // windows cannot open automatically, multiple windows are off and the vertical scrollbar
        // ends up hidden.
        findViewById<WebView>(R.id.webView).settings.javaScriptCanOpenWindowsAutomatically = false
        findViewById<WebView>(R.id.webView).settings.setSupportMultipleWindows(false)
        findViewById<WebView>(R.id.webView).settings.setSupportZoom(true)
        findViewById<WebView>(R.id.webView).isVerticalScrollBarEnabled = false
        findViewById<WebView>(R.id.webView).isHorizontalScrollBarEnabled = false
        findViewById<WebView>(R.id.webView).settings.builtInZoomControls = true
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webView).settings.useWideViewPort = true

        findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
            // Counts progress events seen while offline on the login page, so the WebView is
            // paused only on the first one.
            var lag = 0
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Only the login page is guarded here. Each offline progress event re-runs the
                // login check, whose success path reloads login and resumes the WebView paused
                // below.
                if (URL == ContantsApp.URL_LOGIN && !isNetworkAvailable()) {
                    lag++
                    if (lag == 1) {
                        findViewById<WebView>(R.id.webView).onPause()
                    }
                    verifyAvailableNetworkLogin()
                }
            }

            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                // A still-pending callback from an earlier chooser is answered with null before
                // being replaced, so the earlier request is closed before the new one is tracked.
                if (mUMA != null) {
                    mUMA!!.onReceiveValue(null)
                }
                mUMA = filePathCallback
                // Capture requests go straight to the camera only when both write storage and
                // camera are granted. Any missing permission is requested under
                // IMAGE_CAMERA_REQUEST, and onRequestPermissionsResult launches the camera if
                // everything is granted. Non-capture requests open the image picker.
                if (fileChooserParams.isCaptureEnabled) {
                    val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                    if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this@MainActivity, permissions, ContantsApp.IMAGE_CAMERA_REQUEST)
                    } else if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), ContantsApp.IMAGE_CAMERA_REQUEST)
                    } else if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.CAMERA), ContantsApp.IMAGE_CAMERA_REQUEST)
                    } else {
                        chooseCamera()
                    }
                } else if (!fileChooserParams.isCaptureEnabled) {
                    chooseImage()
                }
                // Returning true tells WebView the chooser is handled and that mUMA will be
                // answered later from onActivityResult.
                return true
            }

            // Single-URI path: stores the callback in mUploadMessage and opens an image picker
            // under FILECHOOSER_RESULTCODE.
            protected fun openFileChooser(uploadMsg: ValueCallback<Uri?>) {
                mUploadMessage = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                startActivityForResult(Intent.createChooser(i, this@MainActivity.getString(R.string.txtPleaseSelect)), FILECHOOSER_RESULTCODE)
            }
        }

        callback = object : ErrorConnectCallback {
            override fun onTapped() {
                verifyAvailableNetworkBackPress()
            }
        }
        callbackLogin = object : ErrorConnectCallback {
            override fun onTapped() {
                verifyAvailableNetworkLogin()
            }
        }
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            // Runs for navigations from the page. When offline, the load is blocked and the
            // network check takes over, and once back online that check acts only on tel: links,
            // by dialing.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                Log.i("Onaction", "shouldOverrideUrlLoading webViewClient$url")
                if (!isNetworkAvailable()) {
                    this@MainActivity.verifyAvailableNetwork(url)
                    return true
                }
                // mailto: links open a mail app with the parsed recipient and an empty subject.
                // True is returned even when no app resolves, so the WebView never tries to load
                // the mailto address.
                if (url!!.startsWith("mailto:")) {
                    val mailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                    mailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(MailTo.parse(url).to))
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, "")
                    if (mailIntent.resolveActivity(packageManager) != null) {
                        startActivity(mailIntent)
                    }
                    return true
                } else if (url.startsWith("tel:")) {
                    makeCall(url)
                    return true
                }
                return super.shouldOverrideUrlLoading(view, url)
            }

            // Every page start shows the loading indicator and refreshes the values the page reads
            // from localStorage.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Log.i("Onaction", "onActivityStarted webViewClient")
                val progressDialog = ProgressDialog.newInstance()
                val imageLoad: ImageView = findViewById<ImageView>(R.id.imgLoad)
                with(progressDialog) {
                    dialog(imageLoad, this@MainActivity)
                }
                val android_id = Settings.Secure.getString(this@MainActivity.contentResolver,
                        Settings.Secure.ANDROID_ID)
                // The messaging token arrives asynchronously, so device_token is written whenever
                // the task succeeds, possibly after device_id below.
                FirebaseInstanceId.getInstance()
                        .instanceId.addOnSuccessListener(object : OnSuccessListener<InstanceIdResult> {
                            override fun onSuccess(task: InstanceIdResult) {
                                val token = task.token
                                findViewById<WebView>(R.id.webView).evaluateJavascript("localStorage.setItem('device_token','" + token + "');", null)
                            }

                        })
                findViewById<WebView>(R.id.webView).evaluateJavascript("localStorage.setItem('device_id','" + android_id + "');", null)
                // is_chat is 1 for any address containing the chat URL, including ones with an
                // extra path or query, and onStop resets it to 0.
                if (url!!.contains(ContantsApp.URL_CHAT)) {
                    findViewById<WebView>(R.id.webView).evaluateJavascript("localStorage.setItem('is_chat','1');", null)
                } else {
                    findViewById<WebView>(R.id.webView).evaluateJavascript("localStorage.setItem('is_chat','0');", null)
                }
                URL = url
                // Notifications are suppressed while a chat page is showing.
                if (url.contains(ContantsApp.URL_CHAT)) {
                    MyFirebaseMessagingService.isReceviceNotification = false

                } else {
                    MyFirebaseMessagingService.isReceviceNotification = true
                }
                // Only an exact match with the chat URL clears the badge; for example, the chat
                // URL plus a query string sets is_chat but leaves the badge.
                if (url == ContantsApp.URL_CHAT) {
                    MyFirebaseMessagingService.onDeletedMessages()
                    URL = ContantsApp.URL_CHAT
                }
                super.onPageStarted(view, URL, favicon)
            }

            // In this overload, a failed tel: load steps back in history. Any other failure shows
            // the error dialog, whose retry goes through the login check and so reloads the login
            // page.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                if (!failingUrl!!.startsWith("tel:")) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                    ErrorConnectDialog.show(this@MainActivity, callbackLogin!!)
                } else {
                    findViewById<WebView>(R.id.webView).goBack()
                }
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
                Log.i("Onaction", "onLoadResource webViewClient")
            }

            // Hides the splash image once a page finishes and dismisses the loading indicator by
            // giving a fresh ProgressDialog the same imgLoad view used in onPageStarted.
            override fun onPageFinished(view: WebView?, url: String?) {
                findViewById<ImageView>(R.id.imageSplash).visibility = View.GONE
                Log.i("Onaction", "onPageFinished webViewClient")
                val progressDialog = ProgressDialog.newInstance()
                val imgLoad: ImageView = findViewById<ImageView>(R.id.imgLoad)
                with(progressDialog) {
                    dissBuilder(imgLoad)
                }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                Log.v("Onaction", "onReceivedError 1")
            }

            // Only status 403 gets a dialog, and its retry re-checks the network and then
            // relaunches SplastActivity. Other statuses are only logged.
            override fun onReceivedHttpError(
                    view: WebView?, request: WebResourceRequest?,
                    errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                val statusCode = errorResponse!!.statusCode
                if (statusCode == 403) {
                    ErrorConnectDialog.show403Error(this@MainActivity, object : ErrorConnectCallback {
                        override fun onTapped() {
                            this@MainActivity.verifyAvailableNetworkSplash()
                        }
                    })
                }
                Log.v("Onaction", "onReceivedHttpError$statusCode")
            }

            // Opens the dialer prefilled with the tel: address and returns false, printing the
            // exception, if starting the activity throws.
            fun makeCall(number: String): Boolean {
                try {
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse(number))
                    startActivity(intent)
                    return true
                } catch (e: Exception) {
                    e.printStackTrace()
                    return false
                }
            }
        }
        // Passed to the JavaScript bridge; its retry checks the network and then closes the screen
        // through backScreen.
        val callbackMaps: ErrorConnectCallback = object : ErrorConnectCallback {
            override fun onTapped() {
                verifyAvailableNetworkBackScreen()
            }
        }

        // The bridge is exposed to page scripts as the global object Android.
        findViewById<WebView>(R.id.webView).addJavascriptInterface(WebAppInterface(this, callbackMaps), "Android")
        // Registering the WebView lets long presses reach onCreateContextMenu.
        registerForContextMenu(findViewById(R.id.webView))
        loadUrl(URL)
    }

    /**
     * Runs on each return to the foreground: a positive badge count clears the badge and loads the
     * chat page unless it is already showing.
     */
    override fun onStart() {
        super.onStart()
        if (MyFirebaseMessagingService.numberBage > 0) {
            MyFirebaseMessagingService.onDeletedMessages()
            if (URL != ContantsApp.URL_CHAT) {
                URL = ContantsApp.URL_CHAT
                findViewById<WebView>(R.id.webView).loadUrl(URL)
            }
        }
        Log.i("Onaction", "onStart")

    }

    override fun onStop() {
        super.onStop()
        // While the activity is not visible, the page is told it is not in chat and notifications
        // are re-enabled, so messages that arrive in the background are shown.
        findViewById<WebView>(R.id.webView).evaluateJavascript("localStorage.setItem('is_chat','0');", null)
        MyFirebaseMessagingService.isReceviceNotification = true
        Log.i("Onaction", "Main onStop")

    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy so its resources are released with the
        // activity.
        if (findViewById<WebView>(R.id.webView) != null) {
            findViewById<WebView>(R.id.webView)?.destroy()
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        Log.v("Onaction","onKeyLongPress:"+keyCode)
        return super.onKeyLongPress(keyCode, event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        Log.v("Onaction", "onKeyDown:$keyCode")
        // Back is consumed whenever the WebView has history. Normally it navigates back, but if
        // isZoomImage is nonzero it instead calls the page's destroylightGallery() and resets the
        // flag, so that back press stays on the current page.
        if (keyCode == KeyEvent.KEYCODE_BACK && findViewById<WebView>(R.id.webView).canGoBack()) {
            if (SharePreference.isZoomImage == 0) {
                findViewById<WebView>(R.id.webView).goBack()
            } else {
                findViewById<WebView>(R.id.webView).evaluateJavascript("destroylightGallery();", null)
                SharePreference.isZoomImage = 0
            }
            return true

        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * activeNetworkInfo is null when there is no default network, which counts as offline.
     */
    fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * Loops through the error dialog until connected. Once online, only tel: addresses are acted
     * on, by dialing; other addresses are not reloaded.
     */
    fun verifyAvailableNetwork(url: String?) {
        if (!isNetworkAvailable()) {
            ErrorConnectDialog.show(this@MainActivity, object : ErrorConnectCallback {
                override fun onTapped() {
                    this@MainActivity.verifyAvailableNetwork(url)
                }
            })
        } else {
            if (url!!.startsWith("tel:")) {
                makeCall(url)

            }
        }
    }


    /**
     * Returns false when the dialer cannot be started; the exception is only printed.
     */
    fun makeCall(number: String): Boolean {
        try {
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(number))
            startActivity(intent)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Same retry loop as the others, ending in backScreen.
     */
    fun verifyAvailableNetworkBackScreen() {
        if (!isNetworkAvailable()) {
            ErrorConnectDialog.show(this@MainActivity, object : ErrorConnectCallback {
                override fun onTapped() {
                    this@MainActivity.verifyAvailableNetworkBackScreen()
                }
            })
        } else {
            this@MainActivity.backScreen()
        }
    }

    /**
     * Same retry loop, ending by launching SplastActivity on top of this activity.
     */
    fun verifyAvailableNetworkSplash() {
        if (!isNetworkAvailable()) {
            ErrorConnectDialog.show(this@MainActivity, object : ErrorConnectCallback {
                override fun onTapped() {
                    this@MainActivity.verifyAvailableNetworkSplash()
                }
            })
        } else {
            startActivity(Intent(this, SplastActivity::class.java))
        }
    }

    /**
     * Same retry loop, ending in the normal back handling of onBackPressed.
     */
    fun verifyAvailableNetworkBackPress() {
        if (!isNetworkAvailable()) {
            ErrorConnectDialog.show(this@MainActivity, object : ErrorConnectCallback {
                override fun onTapped() {
                    this@MainActivity.verifyAvailableNetworkBackPress()
                }
            })
        } else {
            this@MainActivity.onBackPressed()
        }
    }

    /**
     * Same retry loop, ending by loading the login page and resuming the WebView, which undoes the
     * pause from the chrome client's offline check.
     */
    fun verifyAvailableNetworkLogin() {

        if (!isNetworkAvailable()) {
            ErrorConnectDialog.show(this@MainActivity, object : ErrorConnectCallback {
                override fun onTapped() {
                    this@MainActivity.verifyAvailableNetworkLogin()
                }
            })
        } else {
            findViewById<WebView>(R.id.webView).loadUrl(ContantsApp.URL_LOGIN)
            findViewById<WebView>(R.id.webView).onResume()
        }
    }

    /**
     * WebView history is used first. When this is the task's root activity, back launches
     * SplastActivity instead of closing the last screen; only otherwise does it fall back to the
     * default.
     */
    override fun onBackPressed() {
        if (findViewById<WebView>(R.id.webView).canGoBack()) {
            findViewById<WebView>(R.id.webView).goBack()
        } else if (isTaskRoot) {
            startActivity(Intent(this, SplastActivity::class.java))
        } else super.onBackPressed()
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        Log.v("Onaction", "onCreateContextMenu")
        super.onCreateContextMenu(menu, v, menuInfo)
        // The hit test describes what was long-pressed: images open the save dialog, and links are
        // copied to the clipboard.
        val result: WebView.HitTestResult = findViewById<WebView>(R.id.webView).hitTestResult
        if (result.type == WebView.HitTestResult.IMAGE_TYPE
                || result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            imgUrl = result.extra!!
            showDialogSave("Save Image", imgUrl)
        } else if (result.type == WebView.HitTestResult.ANCHOR_TYPE || result.type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // The link is stored as both plain text and HTML, so either kind of paste works.
            val clip = ClipData.newHtmlText("URL", result.extra, result.extra)
            cm.setPrimaryClip(clip)
            Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show()
        }


    }

    /**
     * Shows a title-less dialog with a transparent background and one action labeled with text.
     */
    fun showDialogSave(text: String, imgURL: String) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.item_menu)
        val window: Window = dialog.window!!
        val fl = window.decorView
        fl.setBackgroundResource(android.R.color.transparent)
        dialog.show()
        val tvSave = fl.findViewById<TextView>(R.id.tvSave)
        tvSave.text = text
        tvSave.setOnClickListener {
            // Only http and https addresses are saved; other addresses just close the dialog.
            // Without the storage permission, a request is made and the save resumes in
            // onRequestPermissionsResult, which reads imgUrl rather than imgURL;
            // onCreateContextMenu set both to the same value.
            if (URLUtil.isNetworkUrl(imgURL)) {
                val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this@MainActivity, permissions, PermissionsRequestCode)
                } else if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PermissionsRequestCode)
                } else {
                    ErrorConnectDialog.download(this@MainActivity, imgURL)
                    Toast.makeText(this@MainActivity, "Saved Image", Toast.LENGTH_SHORT).show()
                }
            }
            dialog.dismiss()
        }
    }


    private fun loadUrl(url: String) {
        findViewById<WebView>(R.id.webView).loadUrl(url)
    }

    /**
     * Ends this screen, reporting RESULT_CANCELED with result=NO in the extras to whichever
     * activity started it.
     */
    fun backScreen() {
        val intent = Intent()
        intent.putExtra("result", "NO")
        setResult(RESULT_CANCELED, intent)
        finish()
    }

    /**
     * For the camera request, a full grant launches the camera and any denial opens
     * TransparentActivity with request 9999. That result reaches onActivityResult with a code
     * other than FCR, so results stay null and the pending chooser callback is answered with null.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == ContantsApp.IMAGE_CAMERA_REQUEST && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            chooseCamera()
        } else if (requestCode == ContantsApp.IMAGE_CAMERA_REQUEST) {
            startActivityForResult(Intent(this, TransparentActivity::class.java), 9999)
        }
        // For the save request only the first grant is checked, and a grant completes the pending
        // save of imgUrl.
        if (requestCode == PermissionsRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ErrorConnectDialog.download(this, imgUrl)
                toast("Saved Image")
            } else {
                startActivityForResult(Intent(this, TransparentActivity::class.java), 9999)
            }
        }
    }

    /**
     * The photo goes to DCIM/Camera under a time-stamped name ending in camera.jpg. Its file: path
     * is kept in mCM because the camera may return no data, and onActivityResult then uses that
     * path.
     */
    private fun chooseCamera() {
        val fileName = DateFormat.format("yyyy-MM-dd_hhmmss", Date()).toString()
        val captureFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "/Camera/" + fileName + "camera.jpg")
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        captureIntent.putExtra("PhotoPath", mCM)
        mCM = "file:" + captureFile
        // The output URI comes from FileProvider, whose authority, the package plus .provider,
        // must match the provider declared for the app.
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(this, ContantsApp.PACKAGE + ".provider", captureFile))
        startActivityForResult(captureIntent, FCR)
    }

    /**
     * Opens a chooser for any openable image; the result comes back under FCR, like the camera's.
     */
    private fun chooseImage() {
        //Choose Image
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"
        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, i)
        chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.txtPleaseSelect))
        startActivityForResult(chooserIntent, FCR)
    }

    /**
     * On API 21 and up, the answer goes to mUMA. It is null unless the result is OK and under FCR;
     * otherwise it is the picked URI, or the camera path in mCM when no data came back. mUMA is
     * cleared on every path that reaches the end, so the next chooser starts fresh.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (Build.VERSION.SDK_INT >= 21) {
            var results: Array<Uri>? = null
            if (resultCode == RESULT_OK) {
                if (requestCode == FCR) {
                    if (null == mUMA) {
                        return
                    }

                    // A capture that wrote to EXTRA_OUTPUT may return no intent data, so mCM
                    // supplies the URI.
                    if (intent == null || intent.data == null) {
                        if (mCM != null) {
                            results = arrayOf(Uri.parse(mCM))
                        }
                    } else {
                        val dataString = intent.dataString
                        if (dataString != null) {
                            results = arrayOf(Uri.parse(dataString))
                        } else if (multiple_files && intent.clipData != null) {
                            val numSelectedFiles = intent.clipData!!.itemCount
                            results = arrayOf()
                            for (i in 0 until numSelectedFiles) {
                                results[i] = intent.clipData!!.getItemAt(i).uri
                            }
                        }
                    }
                }
            }
            if (mUMA != null) {
                mUMA!!.onReceiveValue(results)
            }
            mUMA = null
        } else {
            //Check if response is positive
            if (requestCode == FCR) {
                // The pre-21 path answers the single-URI callback mUM with the picked data, or
                // with null on cancel or empty data, then clears it.
                if (null == mUM) {
                    return
                }
                if (intent == null || resultCode != RESULT_OK) {
                    if (mUM != null) {
                        mUM!!.onReceiveValue(null)
                        mUM = null
                    }
                } else {
                    val result = if (intent != null && resultCode == RESULT_OK) intent.data else null
                    if (mUM != null) mUM!!.onReceiveValue(result)
                    mUM = null
                }
            }
        }
    }

    @Throws(IOException::class)
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Each emission compares its map version with two stored values. For example, with version2
     * and version both at 3, a new version 4 triggers both the Glide copy and the download, and
     * each stored value moves to 4 only after its own copy succeeds, so a failure is retried on
     * the next emission.
     */
    private fun startListening() {
        ProgressDialog2.dialog(this)
        mapViewModel.data.nonNull().observe(this) {
            ProgressDialog2.dissBuilder()
            Log.v("checkdownload", "SharePreference.version " + SharePreference.version)
            Log.v("checkdownload", "it.version " + it.maps.version)

            if (SharePreference.version2 != it.maps.version) {
                // Fetch the map image through Glide and keep a local copy
                val target = object : RequestListener<Bitmap?> {
                    override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Bitmap?>?,
                            isFirstResource: Boolean
                    ): Boolean {
                        return false
                    }

                    override fun onResourceReady(
                            resource: Bitmap?,
                            model: Any?,
                            target: Target<Bitmap?>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                    ): Boolean {
                        // A null path from saveImage leaves version2 unchanged. Returning false
                        // lets Glide continue its normal delivery to the submitted target.
                        saveImage(resource!!) ?: return false
                        SharePreference.version2 = it.maps.version
                        Log.v("checkdownload", "saveImage ")
                        return false
                    }

                }
                // Requests the bitmap at a target size of 3000 by 2122, and submit() runs the load
                // in the background without a view.
                val requestOptions = RequestOptions().override(3000, 2122)
                Glide.with(this@MainActivity)
                        .asBitmap()
                        .load(it.maps.img)
                        .apply(requestOptions)
                        .listener(target)
                        .submit()
            }
            if (SharePreference.version == it.maps.version) {
                Log.v("checkdownload", "equal ")
            } else {
                // A download that is running or paused under the stored id ends this observer call
                // early. Otherwise a new download starts and its id replaces downloadIdOne.
                val downState = Status.RUNNING == PRDownloader.getStatus(downloadIdOne)
                if (downState) {
                    Log.v("checkdownload", "Status.RUNNING ")
                    return@observe
                } else {
                    downloadIdOne = if (Status.PAUSED == PRDownloader.getStatus(downloadIdOne)) {
                        Log.v("checkdownload", "Status.PAUSED ")
                        return@observe
                    } else {
                        Log.v("checkdownload", "isDownload start " + it.maps.img)

                        // The file lands in the app's external Pictures directory under the name
                        // URLUtil guesses from the image address.
                        PRDownloader.download(it.maps.img, this.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.absolutePath, URLUtil.guessFileName(it.maps.img, null, null))
                                .build()
                                .setOnStartOrResumeListener(object : OnStartOrResumeListener {
                                    override fun onStartOrResume() {
                                    }
                                })
                                .setOnPauseListener(object : OnPauseListener {
                                    override fun onPause() {
                                    }
                                })
                                .setOnCancelListener(object : OnCancelListener {
                                    override fun onCancel() {
                                        downloadIdOne = 0
                                    }
                                })
                                .setOnProgressListener(object : OnProgressListener {
                                    override fun onProgress(progress: Progress) {
                                        // Integer percentage; for example, 512000 of 2048000 bytes
                                        // gives 25.
                                        val progressPercent = progress.currentBytes * 100 / progress.totalBytes
                                        Log.v("checkdownload", "progressPercent $progressPercent")
                                    }
                                })
                                .start(object : OnDownloadListener {
                                    override fun onDownloadComplete() {
                                        // version advances only on completion. Cancel and error
                                        // reset the id so that the next emission can start a new
                                        // download.
                                        SharePreference.version = it.maps.version

                                        Log.v("checkdownload", "isDownloadComplete " + this@MainActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.absolutePath + "/" + URLUtil.guessFileName(it.maps.img, null, null))
                                    }

                                    override fun onError(error: com.downloader.Error?) {
                                        downloadIdOne = 0
                                        with(error!!) {
                                            Log.v("checkdownload", "isServerError " + isServerError)
                                            Log.v("checkdownload", "isConnectionError " + isConnectionError)
                                        }
                                    }
                                })
                    }
                }
            }
        }
    }

    /**
     * On a load error the progress dialog is dismissed and the error is only logged; nothing is
     * retried here.
     */
    private fun listenToErrors() {
        mapViewModel.error.nonNull().observe(this) {
            ProgressDialog2.dissBuilder()
            Log.v("checkdownload", "apidata error is " + it)

        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to the public Pictures directory under the fixed
     * name mapglide.png, so each newer map version overwrites the last. Returns the absolute path,
     * or null when the directory cannot be created or the write throws.
     */
    fun saveImage(myBitmap: Bitmap): String? {
        var savedImagePath: String? = null
        val imageFileName = "mapglide.png"
        val storageDir = File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES
                ).toString()
        )
        var success = true
        if (!storageDir.exists()) {
            success = storageDir.mkdirs()
        }
        if (success) {
            val imageFile = File(storageDir, imageFileName)
            savedImagePath = imageFile.absolutePath
            try {
                val fOut: OutputStream = FileOutputStream(imageFile)
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
                fOut.close()
            } catch (e: Exception) {
                e.printStackTrace()
                savedImagePath = null
            }
        }
        return savedImagePath
    }

    /**
     * Member extension, used as toast(...) inside this activity.
     */
    fun Context.toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        private const val TAG = "fffrrr"
        /**
         * Request code shared by the camera and the image picker; onActivityResult keys on it.
         */
        private var FCR = 1
    }
}
