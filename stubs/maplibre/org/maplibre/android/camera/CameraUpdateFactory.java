// Stand-in for the MapLibre Android SDK, written for this project (not MapLibre's code).
// Plain Java state with no rendering, so the app can run under Robolectric on the JVM.
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return map -> cameraPosition;
    }

    /** Moves the target; zoom, tilt, bearing and padding stay. */
    public static CameraUpdate newLatLng(LatLng latLng) {
        CameraPosition p = new CameraPosition.Builder().target(latLng).build();
        return map -> p;
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        CameraPosition p = new CameraPosition.Builder().target(latLng).zoom(zoom).build();
        return map -> p;
    }

    /** Fits the bounds inside the map view less the given padding in px. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int paddingLeft, int paddingTop,
            int paddingRight, int paddingBottom) {
        int[] padding = {paddingLeft, paddingTop, paddingRight, paddingBottom};
        return map -> map.getCameraForLatLngBounds(bounds, padding);
    }
}
