// Stand-in for the MapLibre Android SDK, written for this project (not MapLibre's code).
// Plain Java state with no rendering, so the app can run under Robolectric on the JVM.
package org.maplibre.android.maps;

import android.graphics.PointF;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.geometry.VisibleRegion;

/**
 * Screen/geo conversion from the current camera and the MapView's size: web mercator with
 * 512 px tiles, rotated by the camera bearing, with the camera target at the centre of the
 * padded area. Tilt is not modelled (the map is treated as seen from straight above).
 */
public class Projection {
    static final double TILE_SIZE = 512;
    private static final double MAX_LATITUDE = 85.05112877980659;

    private final MapLibreMap map;

    Projection(MapLibreMap map) {
        this.map = map;
    }

    public PointF toScreenLocation(LatLng location) {
        CameraPosition c = map.getCameraPosition();
        double ws = worldSize(c.zoom);
        double dx = worldX(location.getLongitude(), ws) - worldX(c.target.getLongitude(), ws);
        double dy = worldY(location.getLatitude(), ws) - worldY(c.target.getLatitude(), ws);
        double r = Math.toRadians(-c.bearing);
        double sx = dx * Math.cos(r) - dy * Math.sin(r);
        double sy = dx * Math.sin(r) + dy * Math.cos(r);
        return new PointF((float) (centerX(c) + sx), (float) (centerY(c) + sy));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition c = map.getCameraPosition();
        double ws = worldSize(c.zoom);
        double dx = point.x - centerX(c);
        double dy = point.y - centerY(c);
        double r = Math.toRadians(c.bearing);
        double wx = dx * Math.cos(r) - dy * Math.sin(r);
        double wy = dx * Math.sin(r) + dy * Math.cos(r);
        return new LatLng(latitude(worldY(c.target.getLatitude(), ws) + wy, ws),
                longitude(worldX(c.target.getLongitude(), ws) + wx, ws));
    }

    /** The whole view's corners (padding does not shrink it). */
    public VisibleRegion getVisibleRegion() {
        float w = map.width();
        float h = map.height();
        LatLng farLeft = fromScreenLocation(new PointF(0, 0));
        LatLng farRight = fromScreenLocation(new PointF(w, 0));
        LatLng nearLeft = fromScreenLocation(new PointF(0, h));
        LatLng nearRight = fromScreenLocation(new PointF(w, h));
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(farLeft).include(farRight).include(nearLeft).include(nearRight).build();
        return new VisibleRegion(farLeft, farRight, nearLeft, nearRight, bounds);
    }

    private double centerX(CameraPosition c) {
        double[] p = c.padding;
        return p[0] + (map.width() - p[0] - p[2]) / 2.0;
    }

    private double centerY(CameraPosition c) {
        double[] p = c.padding;
        return p[1] + (map.height() - p[1] - p[3]) / 2.0;
    }

    static double worldSize(double zoom) {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    static double worldX(double longitude, double worldSize) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    static double worldY(double latitude, double worldSize) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double s = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldSize;
    }

    static double longitude(double x, double worldSize) {
        return x / worldSize * 360.0 - 180.0;
    }

    static double latitude(double y, double worldSize) {
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat));
    }
}
