package com.solmetix.app

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.location.LocationComponentActivationOptions
import org.maplibre.android.location.modes.CameraMode
import org.maplibre.android.location.modes.RenderMode
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

class MainActivity : AppCompatActivity() {
    private lateinit var mapView: MapView
    internal var map: MapLibreMap? = null
    private var style: Style? = null

    private lateinit var sheetBehavior: BottomSheetBehavior<View>
    internal lateinit var ui: SheetUi

    internal var page: Page = Page.HOME
    private var navigating = false
    private var route: TruckRoute? = null

    private var lastLocation: Location? = null
    private var following = true

    private lateinit var lm: LocationManager
    private var locationStarted = false
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            onMyLocation(location)
        }
    }

    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Only location is checked, so a denied notification permission never blocks location.
            if (hasLocationPermission()) startLocation()
        }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }


    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Asks for the missing location and notification permissions together. */
    private fun ensurePermissions() {
        val have = hasLocationPermission()
        val needed = mutableListOf<String>()
        if (!have) {
            needed += Manifest.permission.ACCESS_FINE_LOCATION
            // Both are requested because hasLocationPermission() accepts either, so a coarse-only
            // grant still starts updates.
            needed += Manifest.permission.ACCESS_COARSE_LOCATION
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (android.os.Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            needed += Manifest.permission.POST_NOTIFICATIONS
        }
        // Started here when already granted; otherwise the permission callback starts it. The
        // locationStarted guard makes a second call harmless.
        if (have) startLocation()
        if (needed.isNotEmpty()) permissionLauncher.launch(needed.toTypedArray())
    }

    private fun startLocation() {
        if (locationStarted || !hasLocationPermission()) return
        locationStarted = true
        // Show the newest last-known fix right away.
        val last = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
        last?.let { onMyLocation(it) }
        // Request updates from both the GPS and the network provider.
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            // Each provider has its own runCatching so a failure in one still registers the other.
            // Updates arrive at most every 2000 ms or 5 m.
            runCatching {
                if (lm.isProviderEnabled(provider)) {
                    lm.requestLocationUpdates(
                        provider, 2_000L, 5f, locationListener, Looper.getMainLooper()
                    )
                }
            }
        }
        enablePuck()
    }

    /** Raw location fix: updates the puck and, when not navigating, the camera. */
    private fun onMyLocation(loc: Location) {
        // Provider coalescing: skip a network fix that arrives within 15 s of a GPS fix.
        val prev = lastLocation
        // Worked example: a GPS fix at time 100000 followed by a network fix at 110000 is dropped
        // (10000 < 15000), while one at 116000 is kept. A GPS fix is never dropped, and a dropped
        // fix does not replace the stored one.
        if (prev != null && loc.provider == "network" && prev.provider == "gps" &&
            loc.time - prev.time < 15_000L
        ) return
        // Stored before the navigating check, so recenter() and here() still have a raw fix while
        // a route is being navigated.
        lastLocation = loc
        if (navigating) return
        // While moving, render the puck in GPS mode and push each fix to it.
        val moving = loc.speed > 4f
        runCatching {
            map?.locationComponent?.let { lc ->
                if (lc.isLocationComponentActivated) {
                    val mode = if (moving) RenderMode.GPS
                    else RenderMode.NORMAL
                    // Assigned only on change so each fix does not reset the render mode.
                    if (lc.renderMode != mode) lc.renderMode = mode
                    lc.forceLocationUpdate(loc)
                }
            }
        }
        // prev is null only for the first accepted fix, so centering happens once, and not at all
        // if a route already exists.
        if (prev == null && route == null) {
            // First fix: center the map on it.
            map?.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    org.maplibre.android.geometry.LatLng(loc.latitude, loc.longitude), 12.0
                )
            )
        } else if (moving && following && route == null && page == Page.HOME) {
            // Moving on the home page: keep the camera following.
            followCamera(loc)
        }
    }

    private fun enablePuck() {
        // Does nothing until both the map and its style are set.
        val s = style ?: return
        val m = map ?: return
        if (!hasLocationPermission()) return
        runCatching {
            val lc = m.locationComponent
            if (!lc.isLocationComponentActivated) {
                lc.activateLocationComponent(
                    LocationComponentActivationOptions.builder(this, s)
                        .useDefaultLocationEngine(false)
                        .build()
                )
            }
            lc.isLocationComponentEnabled = true
            lc.cameraMode = CameraMode.NONE   // the camera is moved by this activity
            lc.renderMode = if (navigating) RenderMode.GPS else RenderMode.NORMAL
            // Pushes the stored fix so the puck shows at once on activation.
            lastLocation?.let { lc.forceLocationUpdate(it) }
        }
    }

    private fun here(): LatLng? {
        // Prefers the navigation session's location over the raw fix.
        val loc = NavSession.state.value?.location ?: lastLocation
        return loc?.let { LatLng(it.latitude, it.longitude) }
    }

    private fun mapCenter(): LatLng? {
        val t = map?.cameraPosition?.target ?: return null
        return LatLng(t.latitude, t.longitude)
    }

    private fun recenter() {
        following = true
        val navLoc = NavSession.state.value?.location
        if (navigating && navLoc != null) {
            followCamera(navLoc)
            return
        }
        val loc = lastLocation
        if (loc == null) { toast("Waiting for GPS…"); return }
        if (loc.speed > 4f && route == null) {
            // Moving: follow instead of a fixed view.
            followCamera(loc)
            return
        }
        val m = map ?: return
        m.animateCamera(CameraUpdateFactory.newCameraPosition(
            CameraPosition.Builder()
                .target(org.maplibre.android.geometry.LatLng(loc.latitude, loc.longitude))
                .zoom(13.0)
                .tilt(0.0)
                .bearing(if (AppSettings.truckUp(this)) m.cameraPosition.bearing else 0.0)
                .padding(0.0, 0.0, 0.0, 0.0).build()
        ))
    }

    private fun showSheet(expand: Boolean = false) {
        // Reset the scroll so each screen opens at its top.
        (ui.parent.parent as? NestedScrollView)?.scrollTo(0, 0)
        // The sheet can only be hidden while navigating.
        sheetBehavior.isHideable = navigating
        sheetBehavior.state = if (expand) BottomSheetBehavior.STATE_EXPANDED
            else BottomSheetBehavior.STATE_COLLAPSED
    }

    internal fun showCurrentHome() {
        if (route != null && !navigating) showTrip() else showHome()
    }

    enum class Page { HOME, RESULTS, PLACE, TRIP, SEARCH }

    companion object
}
