package com.solmetix.app

import kotlinx.coroutines.CancellationException
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng

suspend fun MainActivity.openSavedPlace(saved: SavedPlace) {
    // Anything but a plain place is resolved through the places index; if that fails,
    // the saved point is used as it is; a cancelled lookup ends here. Otherwise the camera moves to
    // the saved point.
    val p = saved.toPoi()
    val resolved = if (p.category == Category.PLACE) p else runCatching { places.resolve(p) }.getOrElse { if (it is CancellationException) throw it else p }
    // The saved name always replaces the name that came back from resolution.
    showPlace(resolved.copy(name = saved.name)) { showCurrentHome() }
    // Centres on the unresolved saved point at zoom 14. Nothing moves while map is null.
    map?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(p.location.latitude, p.location.longitude), 14.0))
}
