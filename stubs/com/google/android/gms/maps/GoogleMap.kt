// Stand-in for Google Maps (play-services-maps), which needs Google Play services that this host
// lacks. A plain model with only the members the app calls: the map keeps what the activity sets
// (listeners, camera, bounds, zoom limits, style) and what it adds (ground overlays, markers), and
// gives a visible region around the camera. Nothing is drawn.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.GroundOverlay
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.VisibleRegion
import kotlin.math.pow

interface OnMapReadyCallback {
    fun onMapReady(map: GoogleMap)
}

class SupportMapFragment : Fragment() {
    private val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    /** The map is ready at once; the callback comes on the main thread, as with the real one. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}

class UiSettings {
    var isCompassEnabled = false
    var isScrollGesturesEnabled = true
    var isTiltGesturesEnabled = true
    var isRotateGesturesEnabled = true
}

class CameraUpdate internal constructor(internal val target: LatLng?, internal val zoom: Float?)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate(latLng, null)

    @JvmStatic
    fun zoomTo(zoom: Float) = CameraUpdate(null, zoom)
}

class CameraPosition(val target: LatLng, val zoom: Float)

class Projection(val visibleRegion: VisibleRegion)

class GoogleMap {
    val uiSettings = UiSettings()
    /**
     * Setting this is only stored. Google Maps throws a SecurityException when it is enabled
     * without location permission, and it draws the location dot.
     */
    var isMyLocationEnabled = false
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set
    var minZoomLevel = 2f
        private set
    var maxZoomLevel = 21f
        private set
    var latLngBoundsForCameraTarget: LatLngBounds? = null
        private set
    var mapStyle: MapStyleOptions? = null
        private set
    val markers = ArrayList<Marker>()
    val groundOverlays = ArrayList<GroundOverlay>()
    var onMarkerClickListener: OnMarkerClickListener? = null
        private set
    var onMapClickListener: OnMapClickListener? = null
        private set
    var onCameraMoveListener: OnCameraMoveListener? = null
        private set
    var onCameraMoveStartedListener: OnCameraMoveStartedListener? = null
        private set
    var onCameraIdleListener: OnCameraIdleListener? = null
        private set

    /** A square around the camera target, as wide as 256 pixels show at the camera's zoom. */
    val projection: Projection
        get() {
            // At zoom 2, half is 180 / 4 = 45 degrees, so a target at latitude 80 gives a north
            // edge at 125. Google Maps keeps latitudes within ±90, wraps longitudes and follows
            // the Mercator stretch, none of which happens here.
            val half = 180.0 / 2.0.pow(cameraPosition.zoom.toDouble())
            val target = cameraPosition.target
            return Projection(VisibleRegion(LatLngBounds(
                LatLng(target.latitude - half, target.longitude - half),
                LatLng(target.latitude + half, target.longitude + half))))
        }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) { onMarkerClickListener = listener }
    fun setOnMapClickListener(listener: OnMapClickListener?) { onMapClickListener = listener }
    fun setOnCameraMoveListener(listener: OnCameraMoveListener?) { onCameraMoveListener = listener }
    fun setOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener?) { onCameraMoveStartedListener = listener }
    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) { onCameraIdleListener = listener }

    fun setMapStyle(style: MapStyleOptions?): Boolean {
        // The style JSON is never parsed, so this always returns true, whereas Google Maps returns
        // false when the style cannot be applied.
        mapStyle = style
        return true
    }

    fun addMarker(options: MarkerOptions): Marker = Marker(options).also { markers.add(it) }

    fun addGroundOverlay(options: GroundOverlayOptions): GroundOverlay = GroundOverlay(options).also { groundOverlays.add(it) }

    /** The camera target is kept inside bounds from now on. */
    fun setLatLngBoundsForCameraTarget(bounds: LatLngBounds?) {
        latLngBoundsForCameraTarget = bounds
        place(cameraPosition.target, cameraPosition.zoom)
    }

    fun setMinZoomPreference(zoom: Float) {
        minZoomLevel = zoom
        place(cameraPosition.target, cameraPosition.zoom)
    }

    fun setMaxZoomPreference(zoom: Float) {
        maxZoomLevel = zoom
        place(cameraPosition.target, cameraPosition.zoom)
    }

    fun moveCamera(update: CameraUpdate) {
        // Both listeners are called at once inside this call, and the move-started listener is
        // never called. Google Maps reports the start of a move, each move and the idle state
        // later, on the main thread.
        place(update.target ?: cameraPosition.target, update.zoom ?: cameraPosition.zoom)
        onCameraMoveListener?.onCameraMove()
        onCameraIdleListener?.onCameraIdle()
    }

    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    private fun place(target: LatLng, zoom: Float) {
        val bounds = latLngBoundsForCameraTarget
        val kept = if (bounds == null) target else LatLng(
            keep(target.latitude, bounds.southwest.latitude, bounds.northeast.latitude),
            keep(target.longitude, bounds.southwest.longitude, bounds.northeast.longitude))
        cameraPosition = CameraPosition(kept, keep(zoom.toDouble(), minZoomLevel.toDouble(), maxZoomLevel.toDouble()).toFloat())
    }

    private fun keep(value: Double, low: Double, high: Double) = maxOf(low, minOf(high, value))

    interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng)
    }

    interface OnCameraMoveListener {
        fun onCameraMove()
    }

    interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_GESTURE = 1
        }
    }

    interface OnCameraIdleListener {
        fun onCameraIdle()
    }
}
