// Stand-in for the Google Maps model classes (play-services-maps), kept with the GoogleMap stand-in:
// plain values with only the members the app calls.
package com.google.android.gms.maps.model

import android.content.Context
import android.graphics.Bitmap

/**
 * The values are kept as given. The library's LatLng clamps latitude to -90..90 and wraps
 * longitude into -180..180.
 */
data class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    /**
     * This is a plain average, so bounds that cross the 180th meridian get a center on the wrong
     * side, unlike the library.
     */
    val center: LatLng
        get() = LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2)
}

class VisibleRegion(val latLngBounds: LatLngBounds)

class BitmapDescriptor internal constructor(val bitmap: Bitmap?)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(image: Bitmap?) = BitmapDescriptor(image)
}

class MapStyleOptions(val json: String) {
    companion object {
        @JvmStatic
        fun loadRawResourceStyle(context: Context, resourceId: Int) =
            MapStyleOptions(context.resources.openRawResource(resourceId).bufferedReader().use { it.readText() })
    }
}

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set
    var icon: BitmapDescriptor? = null
        private set
    var snippet: String? = null
        private set

    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(title: String?) = apply { this.title = title }
    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
    fun snippet(snippet: String?) = apply { this.snippet = snippet }
}

class Marker(options: MarkerOptions) {
    val position = options.position
    val title = options.title
    val icon = options.icon
    val snippet = options.snippet
}

class GroundOverlayOptions {
    var image: BitmapDescriptor? = null
        private set
    var bounds: LatLngBounds? = null
        private set

    fun image(image: BitmapDescriptor) = apply { this.image = image }
    fun positionFromBounds(bounds: LatLngBounds) = apply { this.bounds = bounds }
}

class GroundOverlay(options: GroundOverlayOptions) {
    val image = options.image
    val bounds = options.bounds
}
