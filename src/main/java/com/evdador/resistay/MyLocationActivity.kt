/*
 * Shows a map whose content is a picture read from the app's external pictures folder and
 * stretched over bounds that arrive from MapViewModel, with one marker per entry and a detail
 * panel for the tapped marker. onCreate registers the data and error observers and requests the
 * map; onMapReady sets up the map, asks for location permission and calls loadData. Each data
 * emission stores the four bounds, calls loadMapFromLocal to add the overlay, restrict the camera
 * and centre on the last known location, and adds markers as their icons finish loading. mMap is
 * lateinit and is assigned only in onMapReady, so every callback that touches it relies on the map
 * being ready first.
 */
package com.evdador.resistay

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Paint
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.evdador.resistay.firebase.MyFirebaseMessagingService
import com.evdador.resistay.source.Maker
import com.evdador.resistay.source.MapViewModel
import com.evdador.resistay.source.nonNull
import com.evdador.resistay.source.observe
import com.evdador.resistay.utils.ContantsApp
import com.evdador.resistay.utils.PermissionUtils
import com.evdador.resistay.utils.ProgressDialog
import com.evdador.resistay.utils.SharePreference
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.GroundOverlay
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.VisibleRegion
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * Implements both map callbacks itself, so the same instance is passed to getMapAsync and to
 * setOnMarkerClickListener.
 */
class MyLocationActivity : AppCompatActivity(), OnMapReadyCallback,
    GoogleMap.OnMarkerClickListener {

    /**
     * Centre of the overlay bounds, written in loadMapFromLocal and read by the mapClick handler;
     * both stay 0.0 until the overlay bitmap has loaded.
     */
    var Lat = 0.0
    var Lng = 0.0
    private lateinit var fusedLocationClient: FusedLocationProviderClient;
    /**
     * Read in onResumeFragments, which shows the denied-permission dialog once and then sets this
     * back to false.
     */
    private var mPermissionDenied = false;
    private lateinit var mMap: GoogleMap;
    private var mUiSettings: UiSettings? = null

    /**
     * Resolved through Koin on first access, which is the startListening call in onCreate, so the
     * same instance serves the observers and the loadData call in onMapReady.
     */
    val mapViewModel: MapViewModel by lazy { getViewModel(MapViewModel::class) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.content_my_location)
        // Must be assigned before obtieneLocalizacion runs, because that method reads lastLocation
        // from this client.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Both observers are registered before the map exists; the data they react to is only
        // requested later, by loadData in onMapReady.
        startListening()
        listenToErrors()
        MyFirebaseMessagingService.isReceviceNotification = true
        // The cast throws if the layout has no SupportMapFragment with this id, so the layout and
        // this lookup must change together.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        findViewById<ConstraintLayout>(R.id.map_container)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    hideDetail()
                }
            })
        findViewById<ImageView>(R.id.imageClose).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hideDetail()
            }

        })
        // Opens MainActivity with the "map_detail" extra; onMarkerClick has already stored a
        // detail URL for the tapped marker in SharePreference.url_current.
        findViewById<TextView>(R.id.textLine7).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(this@MyLocationActivity, MainActivity::class.java).apply {
                    putExtra("url", "map_detail")
                })
            }

        })
        // When offline, verifyAvailableNetwork shows a retry dialog and keeps retrying; when
        // online, this branch does the same thing verifyAvailableNetwork does on success.
        findViewById<ImageView>(R.id.imageBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isNetworkAvailable()) {
                    verifyAvailableNetwork()
                } else {
                    startActivity(Intent(this@MyLocationActivity, MainActivity::class.java).apply {
                        putExtra("url", "map_local")
                    })
                }
            }

        })
        // Horizontal slides of 1000 pixels over 500 ms: the first enters from the right, the
        // second leaves to the right. Both objects are shared by the legend handlers below.
        var animLeftMap = TranslateAnimation(1000f, 0f, 0f, 0f)
        animLeftMap.duration = 500
        var animRightMap = TranslateAnimation(0f, 1000f, 0f, 0f)
        animRightMap.duration = 500
        // Opens urlWeb, which onMarkerClick sets from the tapped marker's website; the
        // resolveActivity check skips startActivity when no app can handle the URI, avoiding
        // ActivityNotFoundException.
        findViewById<TextView>(R.id.textLine5).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent =
                    Intent(Intent.ACTION_VIEW, Uri.parse(urlWeb));

                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent);
                }
            }

        })
        // Shows the legend and starts a fresh 5-second timer. Because total time equals the tick
        // interval, only onFinish matters. Cancelling the old timer first restarts the countdown:
        // taps at 0 s and 3 s hide the legend at 8 s, not at 5 s.
        findViewById<TextView>(R.id.tv_category).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var img = findViewById<ImageView>(R.id.imgCategoryMap)
                img.visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imgCategoryMap).startAnimation(animLeftMap)
                timer?.cancel()
                timer = object : CountDownTimer(5000, 5000) {
                    override fun onTick(millisUntilFinished: Long) {

                    }

                    override fun onFinish() {
                        findViewById<ImageView>(R.id.imgCategoryMap).startAnimation(animRightMap)
                        var img = findViewById<ImageView>(R.id.imgCategoryMap)
                        img.visibility = View.GONE
                    }
                }
                timer?.start()
            }

        })
        // The recipient is read from this view's own text, which onMarkerClick fills with the
        // marker's email; the subject is left empty.
        findViewById<TextView>(R.id.textLine6).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.data = Uri.parse("mailto:")
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(findViewById<TextView>(R.id.textLine6).text.toString()))
                intent.putExtra(Intent.EXTRA_SUBJECT, "")
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                }
            }
        })
        // Tapping the legend hides it at once and cancels the timer, so onFinish does not replay
        // the exit slide on a view that is already gone.
        findViewById<ImageView>(R.id.imgCategoryMap)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    findViewById<ImageView>(R.id.imgCategoryMap).startAnimation(animRightMap)
                    var img = findViewById<ImageView>(R.id.imgCategoryMap)
                    img.visibility = View.GONE
                    timer?.cancel()
                }

            })
        // Only acts while the detail panel is closed. The geo URI uses the overlay centre, so
        // before the overlay loads it is "geo:0.0,0.0"; setPackage limits the intent to that one
        // app.
        findViewById<View>(R.id.mapClick).setOnClickListener {
            if (!showDetail) {
                val gmmIntentUri = Uri.parse("geo:$Lat,$Lng")
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(packageManager) != null) {
                    startActivity(mapIntent);
                }
            }
        }

    }

    /**
     * Shared by the legend handlers so that any pending hide can be cancelled.
     */
    var timer: CountDownTimer? = null


    /**
     * lastLocation can deliver null when no fix is cached, and then the camera is left where it
     * is. On success the camera jumps to the location and then animates to zoom 15.5, the same as
     * the max zoom set in loadMapFromLocal. The loading indicator and default image are cleared
     * right away, without waiting for the location.
     */
    fun obtieneLocalizacion() {
        fusedLocationClient.lastLocation.addOnSuccessListener {
            if (it != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(it.latitude, it.longitude)))
                mMap.animateCamera(CameraUpdateFactory.zoomTo(15.5f))
                visibleRegion = mMap.projection.visibleRegion
            }
        }
        ProgressDialog.newInstance().dissBuilder(findViewById(R.id.imgLoadLocation))
        findViewById<ImageView>(R.id.imgMapdefault).visibility = View.GONE
    }


    /**
     * Returns false when there is no active network and also when one exists but is not connected.
     */
    fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * Each tap on the dialog calls this method again, so the dialog keeps reappearing until a
     * connection exists; it then opens MainActivity with "map_local".
     */
    fun verifyAvailableNetwork() {
        if (!isNetworkAvailable()) {

            ErrorConnectDialog.show(this, object : ErrorConnectCallback {
                override fun onTapped() {
                    verifyAvailableNetwork()
                }


            })
        } else {
            startActivity(Intent(this, MainActivity::class.java).apply {
                putExtra("url", "map_local")
            })
        }
    }

    /**
     * Runs every time the screen becomes visible, so while numberBage stays above 0, each return
     * to this screen redirects to MainActivity with "screen_chat".
     */
    override fun onStart() {
        super.onStart()
        if (MyFirebaseMessagingService.numberBage > 0) {
            startActivity(Intent(this, MainActivity::class.java).apply {
                putExtra("url", "screen_chat")
            })
        }
        Log.i("Onaction", "onStart")
    }

    /**
     * mMap must be assigned first because every later step uses it. loadData starts the request
     * whose result reaches startListening. The loading indicator shown here is dismissed by the
     * data observer, the error observer or obtieneLocalizacion.
     */
    override fun onMapReady(map: GoogleMap) {
        Log.v("Onaction", "onMapReady")
        mMap = map;
        mMap.setOnMarkerClickListener(this)
        mUiSettings = mMap.uiSettings

        // Rotation is disabled, while scroll and tilt gestures stay enabled.
        mUiSettings!!.isCompassEnabled = true
        mUiSettings!!.isScrollGesturesEnabled = true
        mUiSettings!!.isTiltGesturesEnabled = true
        mUiSettings!!.isRotateGesturesEnabled = false

        enableMyLocation();
        mapViewModel.loadData()
        ProgressDialog.newInstance().dialog(findViewById(R.id.imgLoadLocation), this)


        mMap.setMapStyle(
            MapStyleOptions.loadRawResourceStyle(
                this,
                R.raw.style_json
            )
        )

        mMap.setOnMapClickListener {
            hideDetail()
        }
        // Runs on every frame of a camera move, so the camera-target bounds are recomputed
        // continuously as zoom changes the visible span.
        mMap.setOnCameraMoveListener(object : GoogleMap.OnCameraMoveListener {
            override fun onCameraMove() {
                Log.v("checkaction", "setupCameraBound1")
                setupCameraBound()
            }

        })
        // should_move becomes true only for moves started by a user gesture, and onCameraIdle
        // resets it to false.
        mMap.setOnCameraMoveStartedListener(object : GoogleMap.OnCameraMoveStartedListener {
            override fun onCameraMoveStarted(reason: Int) {
                Log.v("checkaction", "OnCameraMoveStarted")

                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    should_move = true
                    Log.v("checkaction", "OnCameraMoveStarted REASON_GESTURE")
                }
            }

        })
        mMap.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {
            override fun onCameraIdle() {
                Log.v("checkaction", "OnCameraIdle")
                if (should_move) {
                    should_move = false
                }

            }

        })

    }


    /**
     * Last visible region recorded by obtieneLocalizacion or setupCamera; null until one of them
     * runs.
     */
    var visibleRegion: VisibleRegion? = null
    /**
     * Once a previous region exists and bounds are known, an updated region lying partly outside
     * the overlay makes the camera move to the centre of reviseRegion's shifted box. Otherwise the
     * updated region is recorded. A latSouth of exactly 0.0 is read as bounds not yet loaded.
     */
    fun setupCamera() {
        val updatedVisibleRegion = mMap.projection.visibleRegion

        if (null != visibleRegion) {
            val isOutOfCameraBounds = latSouth != 0.0
            if (isOutOfCameraBounds) {
                if (!isInside(updatedVisibleRegion)) {

                    mMap.moveCamera(
                        CameraUpdateFactory.newLatLng(
                            reviseRegion(updatedVisibleRegion).center
                        )
                    )
                } else {
                    // We are not out of the bounds, record the visibleRegion
                    visibleRegion = updatedVisibleRegion
                }
            } else {
                // Map bounds are not known yet, record the visibleRegion
                visibleRegion = updatedVisibleRegion
            }
        } else {
            visibleRegion = updatedVisibleRegion
        }
    }

    /**
     * Narrowed camera-target bounds built by setupCameraBound; mapBounds holds the full overlay
     * rectangle.
     */
    private lateinit var boundsCamera: LatLngBounds
    private var mGroundOverlay: GroundOverlay? = null
    var should_move = false
    /**
     * Keeps the whole view inside the overlay by shrinking the allowed target area by half the
     * visible span on each side. Example: overlay lat 35.00–35.02 and lng 139.00–139.03, with a
     * visible span of 0.01 by 0.008. Since 0.01 < 0.02, the target bounds become lat 35.005–35.015
     * and lng 139.004–139.026. When the view is at least as tall as the overlay, nothing is set
     * and the previous restriction stays.
     */
    fun setupCameraBound() {

        if (latSouth != 0.0) {
            val updatedVisibleRegion = mMap.projection.visibleRegion
            val westCamera = updatedVisibleRegion.latLngBounds.southwest.longitude
            val northCamera = updatedVisibleRegion.latLngBounds.northeast.latitude
            val eastCamera = updatedVisibleRegion.latLngBounds.northeast.longitude
            val southCamera = updatedVisibleRegion.latLngBounds.southwest.latitude

            // The negations turn south-minus-north into a positive height and west-minus-east into
            // a positive width; this does not handle a view that crosses the antimeridian.
            var distanceVertical = southCamera - northCamera
            distanceVertical = -distanceVertical
            var distanceHorizontal = westCamera - eastCamera
            distanceHorizontal = -distanceHorizontal
            if (distanceVertical < latNorth - latSouth) {
                // Shrink the allowed target area by half the visible span on each side
                distanceVertical /= 2
                distanceHorizontal /= 2
                boundsCamera = LatLngBounds(
                    LatLng(latSouth + distanceVertical, lngWest + distanceHorizontal),
                    LatLng(latNorth - distanceVertical, lngEast - distanceHorizontal)
                )
                mMap.setLatLngBoundsForCameraTarget(boundsCamera)
            }


        }

    }

    /**
     * True only when all four edges of the region lie within the overlay bounds; an edge exactly
     * on a bound counts as inside.
     */
    fun isInside(region: VisibleRegion): Boolean {
        val westCamera = region.latLngBounds.southwest.longitude
        val northCamera = region.latLngBounds.northeast.latitude
        val eastCamera = region.latLngBounds.northeast.longitude
        val southCamera = region.latLngBounds.southwest.latitude
        if (southCamera < latSouth) {
            return false
        }

        if (northCamera > latNorth) {
            return false
        }

        if (eastCamera > lngEast) {
            return false
        }

        if (westCamera < lngWest) {
            return false
        }
        return true
    }

    /**
     * Slides the region back inside while keeping its size, one axis at a time. Example: overlay
     * lat 35.00–35.02, view 34.995–35.005: south becomes 35.00 and north 35.01. For a view taller
     * than the overlay, such as 35.00–35.03, the north check runs last and gives 34.99–35.02, so
     * north and east win.
     */
    fun reviseRegion(region: VisibleRegion): LatLngBounds {
        var westCamera = region.latLngBounds.southwest.longitude
        var northCamera = region.latLngBounds.northeast.latitude
        var eastCamera = region.latLngBounds.northeast.longitude
        var southCamera = region.latLngBounds.southwest.latitude

        if (southCamera < latSouth) {
            northCamera = northCamera + latSouth - southCamera
            southCamera = latSouth
        }

        if (northCamera > latNorth) {
            southCamera = southCamera + latNorth - northCamera
            northCamera = latNorth
        }

        if (eastCamera > lngEast) {
            westCamera = westCamera + lngEast - eastCamera
            eastCamera = lngEast
        }

        if (westCamera < lngWest) {
            eastCamera = eastCamera + lngWest - westCamera
            westCamera = lngWest
        }

        return LatLngBounds(
            LatLng(southCamera, westCamera), LatLng(
                northCamera, eastCamera
            )
        )

    }


    /**
     * Only the first grant result is checked. On grant, the my-location layer is enabled and the
     * camera is centred on the last known location. A denial does nothing here.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {


        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) {
            return;
        }

        if (grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            mMap.isMyLocationEnabled = true
            obtieneLocalizacion()
        }
    }

    /**
     * With permission already granted, the layer is enabled but obtieneLocalizacion is not called
     * here; loadMapFromLocal calls it once the overlay loads.
     */
    private fun enableMyLocation() {
        Log.v("Onaction", "enableMyLocation")
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Permission to access the location is missing. Show rationale and request permission
            PermissionUtils.requestPermission(
                this,
                LOCATION_PERMISSION_REQUEST_CODE,
                Manifest.permission.ACCESS_FINE_LOCATION, true
            );
        } else {
            // Access to the location has been granted to the app.
            mMap.isMyLocationEnabled = true
        }
    }

    /**
     * The dialog is shown from the resume step and the flag is cleared afterwards, so one denial
     * produces one dialog.
     */
    override fun onResumeFragments() {
        Log.v("Onaction", "onResumeFragments")
        super.onResumeFragments()

        if (mPermissionDenied) {
            showMissingPermissionError()
            mPermissionDenied = false
        }
    }

    private fun showMissingPermissionError() {
        PermissionUtils.PermissionDeniedDialog
            .newInstance(true).show(supportFragmentManager, "dialog");
    }

    /**
     * True while the detail panel is visible; the mapClick handler reads it to ignore taps while
     * the panel is open.
     */
    var showDetail = false
    /**
     * The snippet holds the JSON that startListening wrote with gson.toJson, so it decodes back
     * into the same Maker. Returning true consumes the click, so the map does not show its default
     * info window or centre on the marker.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        showDetail()
        val maker = Gson().fromJson(marker.snippet, Maker::class.java)
        findViewById<TextView>(R.id.textName).text = maker.name
        findViewById<TextView>(R.id.textLine2).text = maker.street
        Log.e("AA", "Address ${maker.street}")
        findViewById<TextView>(R.id.textView3).text =
            getString(R.string.txt_open) + maker.business_hours
        findViewById<TextView>(R.id.textLine3).text =
            getString(R.string.detial_tel) + maker.phone
        findViewById<TextView>(R.id.textLine4).text =
            getString(R.string.txt_close) + maker.holiday
        findViewById<TextView>(R.id.textLine5).text = maker.website
        findViewById<TextView>(R.id.textLine6).text = maker.email
        urlWeb = maker.website
        findViewById<TextView>(R.id.textLine6).paintFlags =
            findViewById<TextView>(R.id.textLine6).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(R.id.textLine5).paintFlags =
            findViewById<TextView>(R.id.textLine5).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        // Stores a URL built from the constant and the marker id in SharePreference.url_current.
        SharePreference.url_current = ContantsApp.URL_DETAIL_MAP + maker.id.toString()
        // imgs must be non-null, or the !! throws. The first image is preferred, and the avatar is
        // used when the list is empty.
        if (maker.imgs!!.size > 0) {
            val options = RequestOptions()
            options.centerCrop()
            Glide.with(this).load(maker.imgs!!.get(0).path).apply(options)
                .into(findViewById<ImageView>(R.id.imageDetail))
        } else {
            val options = RequestOptions()
            options.centerCrop()
            Glide.with(this).load(maker.avatar).apply(options)
                .into(findViewById<ImageView>(R.id.imageDetail))
        }

        return true
    }

    /**
     * The four bounds stay 0.0 until the first data emission; latSouth being 0.0 is what
     * setupCamera and setupCameraBound test to tell that no bounds are loaded.
     */
    var maker: List<Maker>? = ArrayList()
    private lateinit var mapBounds: LatLngBounds
    var latNorth = 0.0
    var latSouth = 0.0
    var lngWest = 0.0
    var lngEast = 0.0
    /**
     * On each emission this dismisses the loading indicator, hides the legend and loads its new
     * image, copies the bounds into the fields, loads the overlay, and queues one icon load per
     * entry.
     */
    private fun startListening() {
        mapViewModel.data.nonNull().observe(this, {
            ProgressDialog.newInstance().dissBuilder(findViewById(R.id.imgLoadLocation))
            findViewById<ImageView>(R.id.imgCategoryMap).visibility = View.GONE
            Glide.with(this).load(it.legend).into(findViewById<ImageView>(R.id.imgCategoryMap))
            Log.v("AA", it.legend)
            val mapp = it.maps
            latSouth = mapp.southWest.latitude.toDouble()
            lngWest = mapp.southWest.longitude.toDouble()
            latNorth = mapp.northEast.latitude.toDouble()
            lngEast = mapp.northEast.longitude.toDouble()


            loadMapFromLocal(latSouth, lngWest, latNorth, lngEast)
            maker = it.maker

            for (makerr in maker!!) {
                // Each icon is requested at 70 by 70 pixels. submit() runs the load in the
                // background, so the listener does not run on the main thread.
                val gson = GsonBuilder().setPrettyPrinting().create()
                val size = 70
                val requestOptionss = RequestOptions().override(size, size)
                Glide.with(this)
                    .asBitmap()
                    .load(makerr.icon48.url).apply(requestOptionss)
                    .listener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Bitmap>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            return false
                        }

                        override fun onResourceReady(
                            resource: Bitmap?,
                            model: Any?,
                            target: Target<Bitmap>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // runOnUiThread moves addMarker onto the main thread, where GoogleMap
                            // calls must run. Each marker appears only after its own icon loads,
                            // so a failed icon means no marker for that entry.
                            runOnUiThread {
                                mMap.addMarker(
                                    MarkerOptions()
                                        .position(
                                            LatLng(
                                                makerr.latitude.toDouble(),
                                                makerr.longitude.toDouble()
                                            )
                                        )
                                        .title(makerr.name)
                                        .icon(BitmapDescriptorFactory.fromBitmap(resource))
                                        .snippet(gson.toJson(makerr))
                                )

                            }
                            // Returning false lets Glide go on to deliver the result to its target
                            // as usual.
                            return false
                        }
                    }).submit();

            }
        })
    }

    /**
     * Starts as a single space until a marker is tapped.
     */
    private var urlWeb = " "

    /**
     * The parameters shadow the fields of the same names and carry the same values. The bitmap is
     * read from map.png in the app-specific external pictures directory and requested at the fixed
     * override size. getExternalFilesDir can return null, and then the !! throws.
     */
    fun loadMapFromLocal(
        latSouth: Double,
        lngWest: Double,
        latNorth: Double,
        lngEast: Double
    ) {


        var sizeWidth = 3000
        var sizeHeight = 2122
        val requestOptions = RequestOptions().override(sizeWidth, sizeHeight)

        var path: String =
            getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.getAbsolutePath()

        var stringPath = "$path/map.png"


        Log.v("Onaction", "loadMapFromLocal")

        Glide.with(this)
            .asBitmap()
            .load(stringPath).listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    isFirstResource: Boolean
                ): Boolean {
                    Log.v("Onaction", e!!.message)
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap?, model: Any?,
                    target: Target<Bitmap>?,
                    dataSource: DataSource?, isFirstResource: Boolean
                ): Boolean {

                    // Runs on the main thread because it changes the map. Example centre: lat
                    // 35.00–35.02 gives Lat 35.01. The overlay is stretched over the exact data
                    // bounds, the camera target is first limited to the full rectangle, zoom is
                    // kept between 14 and 15.5, and setupCameraBound then narrows the target area
                    // for the current view.
                    runOnUiThread {
                        mapBounds = LatLngBounds(
                            LatLng(latSouth, lngWest),  // South west corner
                            LatLng(latNorth, lngEast)
                        )
                        Lat = (latSouth + latNorth) * 0.5
                        Lng = (lngWest + lngEast) * 0.5

                        mGroundOverlay = mMap.addGroundOverlay(
                            GroundOverlayOptions()
                                .image(BitmapDescriptorFactory.fromBitmap(resource))
                                .positionFromBounds(mapBounds)
                        );
                        mMap.setLatLngBoundsForCameraTarget(mapBounds)
                        obtieneLocalizacion()
                        //Máximo zoom out

                        mMap.setMinZoomPreference(14f)

                        //Máximo zoom in
                        mMap.setMaxZoomPreference(15.5f)
                        Log.v("Onaction", "setupCameraBound2")
                        setupCameraBound()
                    }
                    return false
                }
            }).submit()

    }

    /**
     * On error, the loading indicator is dismissed and the error is logged, but no overlay or
     * markers are added and nothing is retried.
     */
    private fun listenToErrors() {
        mapViewModel.error.nonNull().observe(this, {
            ProgressDialog.newInstance().dissBuilder(findViewById(R.id.imgLoadLocation))

            Log.v("apidata", "apidata error is " + it)
        })
    }

    /**
     * The showDetail flag is set before the panel appears, so the mapClick handler ignores taps
     * from this point on.
     */
    private fun showDetail() {
        showDetail = true
        findViewById<ConstraintLayout>(R.id.info_detail).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.imageClose).visibility = View.VISIBLE
    }

    /**
     * INVISIBLE rather than GONE keeps the panel's layout space, so the surrounding views do not
     * shift.
     */
    private fun hideDetail() {
        showDetail = false
        findViewById<ConstraintLayout>(R.id.info_detail).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.imageClose).visibility = View.INVISIBLE
    }

    /**
     * The same value is passed to PermissionUtils.requestPermission and matched in
     * onRequestPermissionsResult; other request codes are ignored there.
     */
    private val LOCATION_PERMISSION_REQUEST_CODE = 1;

}
