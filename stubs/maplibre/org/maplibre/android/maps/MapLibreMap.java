// Stand-in for the MapLibre Android SDK, written for this project (not MapLibre's code).
// Plain Java state with no rendering, so the app can run under Robolectric on the JVM.
package org.maplibre.android.maps;

import android.graphics.PointF;
import android.graphics.RectF;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.location.LocationComponent;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.Property;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Geometry;
import org.maplibre.geojson.GeometryCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.MultiLineString;
import org.maplibre.geojson.MultiPoint;
import org.maplibre.geojson.MultiPolygon;
import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;

/**
 * The map: camera state, current style, listeners and feature queries. Camera changes apply at
 * once (animations have no duration) and then fire move-started and camera-idle listeners.
 * setStyle loads the new style and calls back synchronously.
 */
public final class MapLibreMap {
    private static final double MAX_ZOOM = 25.5;
    private static final double MAX_TILT = 60;
    private static final int DEFAULT_WIDTH = 1080;
    private static final int DEFAULT_HEIGHT = 1920;
    /** Half-size in px of the box used for a point query. */
    private static final float POINT_QUERY_SLOP = 10f;

    private final MapView view;
    private final Projection projection = new Projection(this);
    private final UiSettings uiSettings = new UiSettings();
    private final LocationComponent locationComponent = new LocationComponent();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0, new double[4]);
    private Style style;

    // Registered listeners, in registration order. Package-visible so a test in this package
    // can play a user's tap or long press; the app only adds to them.
    final List<OnMapClickListener> mapClickListeners = new CopyOnWriteArrayList<>();
    final List<OnMapLongClickListener> mapLongClickListeners = new CopyOnWriteArrayList<>();
    final List<OnCameraIdleListener> cameraIdleListeners = new CopyOnWriteArrayList<>();
    final List<OnCameraMoveStartedListener> cameraMoveStartedListeners = new CopyOnWriteArrayList<>();

    MapLibreMap(MapView view) {
        this.view = view;
    }

    /** The MapView's width, or 1080 while it has not been laid out. */
    int width() {
        int w = view.getWidth();
        return w > 0 ? w : DEFAULT_WIDTH;
    }

    /** The MapView's height, or 1920 while it has not been laid out. */
    int height() {
        int h = view.getHeight();
        return h > 0 ? h : DEFAULT_HEIGHT;
    }

    // ── Style ──────────────────────────────────────────────────────────────

    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        Style next = new Style();
        style = next;
        if (callback != null) callback.onStyleLoaded(next);
    }

    /** The current style, or null before setStyle. */
    public Style getStyle() {
        return style;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    // ── Camera ─────────────────────────────────────────────────────────────

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update);
    }

    public void animateCamera(CameraUpdate update) {
        applyCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        applyCamera(update);
    }

    /**
     * The camera that fits the bounds inside the view less the padding (left, top, right,
     * bottom), keeping the current bearing and tilt. The padding becomes the camera's padding.
     */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double ws = Projection.TILE_SIZE;
        double west = Projection.worldX(bounds.longitudeWest, ws);
        double east = Projection.worldX(bounds.longitudeEast, ws);
        double north = Projection.worldY(bounds.latitudeNorth, ws);
        double south = Projection.worldY(bounds.latitudeSouth, ws);
        double r = Math.toRadians(-camera.bearing);
        double cos = Math.cos(r);
        double sin = Math.sin(r);
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (double x : new double[] {west, east}) {
            for (double y : new double[] {north, south}) {
                double sx = x * cos - y * sin;
                double sy = x * sin + y * cos;
                minX = Math.min(minX, sx);
                maxX = Math.max(maxX, sx);
                minY = Math.min(minY, sy);
                maxY = Math.max(maxY, sy);
            }
        }
        double availW = Math.max(1, width() - padding[0] - padding[2]);
        double availH = Math.max(1, height() - padding[1] - padding[3]);
        double scale = Math.min(availW / Math.max(maxX - minX, 1e-9),
                availH / Math.max(maxY - minY, 1e-9));
        double zoom = clamp(Math.log(scale) / Math.log(2), 0, MAX_ZOOM);
        LatLng center = new LatLng(Projection.latitude((north + south) / 2, ws),
                Projection.longitude((west + east) / 2, ws));
        return new CameraPosition(center, zoom, camera.tilt, camera.bearing,
                new double[] {padding[0], padding[1], padding[2], padding[3]});
    }

    private void applyCamera(CameraUpdate update) {
        CameraPosition next = update.getCameraPosition(this);
        if (next == null) return;
        // Values a CameraPosition leaves unset (null target/padding, negative numbers) keep the
        // current ones.
        camera = new CameraPosition(
                next.target != null ? next.target : camera.target,
                next.zoom >= 0 ? clamp(next.zoom, 0, MAX_ZOOM) : camera.zoom,
                next.tilt >= 0 ? clamp(next.tilt, 0, MAX_TILT) : camera.tilt,
                next.bearing >= 0 ? next.bearing : camera.bearing,
                next.padding != null ? next.padding.clone() : camera.padding);
        for (OnCameraMoveStartedListener l : cameraMoveStartedListeners) {
            l.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_ANIMATION);
        }
        for (OnCameraIdleListener l : cameraIdleListeners) l.onCameraIdle();
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    // ── Listeners ──────────────────────────────────────────────────────────

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListeners.add(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListeners.add(listener);
    }

    public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListeners.add(listener);
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_API_GESTURE = 1;
        int REASON_API_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    // ── Queries ────────────────────────────────────────────────────────────

    /** Features under a small box (±10 px) around the point; see the RectF form. */
    public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
        return queryRenderedFeatures(new RectF(coordinates.x - POINT_QUERY_SLOP,
                coordinates.y - POINT_QUERY_SLOP, coordinates.x + POINT_QUERY_SLOP,
                coordinates.y + POINT_QUERY_SLOP), layerIds);
    }

    /**
     * The GeoJSON features of the named layers (all layers when none are named) whose geometry
     * lies in or crosses the screen box, topmost layer first, each layer's features in source
     * order. A layer set to visibility "none", or below its minimum zoom, is not rendered and so
     * contributes nothing.
     */
    public List<Feature> queryRenderedFeatures(RectF coordinates, String... layerIds) {
        List<Feature> hits = new ArrayList<>();
        if (style == null) return hits;
        List<String> wanted = layerIds == null ? null : Arrays.asList(layerIds);
        List<Layer> layers = style.getLayers();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            if (wanted != null && !wanted.isEmpty() && !wanted.contains(layer.getId())) continue;
            if (Property.NONE.equals(layer.getVisibility().value)) continue;
            if (camera.zoom < layer.getMinZoom()) continue;
            Source source = style.getSource(layer.getSourceId());
            if (!(source instanceof GeoJsonSource)) continue;
            for (Feature f : ((GeoJsonSource) source).querySourceFeatures(null)) {
                if (hits(f.geometry(), coordinates)) hits.add(f);
            }
        }
        return hits;
    }

    private boolean hits(Geometry g, RectF box) {
        if (g instanceof Point) {
            PointF p = screen((Point) g);
            return box.contains(p.x, p.y);
        } else if (g instanceof MultiPoint) {
            for (Point p : ((MultiPoint) g).coordinates()) {
                if (hits(p, box)) return true;
            }
        } else if (g instanceof LineString) {
            return lineHits(((LineString) g).coordinates(), box);
        } else if (g instanceof MultiLineString) {
            for (List<Point> line : ((MultiLineString) g).coordinates()) {
                if (lineHits(line, box)) return true;
            }
        } else if (g instanceof Polygon) {
            return polygonHits(((Polygon) g).coordinates(), box);
        } else if (g instanceof MultiPolygon) {
            for (List<List<Point>> rings : ((MultiPolygon) g).coordinates()) {
                if (polygonHits(rings, box)) return true;
            }
        } else if (g instanceof GeometryCollection) {
            for (Geometry part : ((GeometryCollection) g).geometries()) {
                if (hits(part, box)) return true;
            }
        }
        return false;
    }

    private PointF screen(Point p) {
        return projection.toScreenLocation(new LatLng(p.latitude(), p.longitude()));
    }

    private boolean lineHits(List<Point> line, RectF box) {
        PointF prev = null;
        for (Point pt : line) {
            PointF p = screen(pt);
            if (box.contains(p.x, p.y)) return true;
            if (prev != null && segmentCrossesBox(prev, p, box)) return true;
            prev = p;
        }
        return false;
    }

    /** Hits when an edge touches the box or the box centre is inside (even-odd over rings). */
    private boolean polygonHits(List<List<Point>> rings, RectF box) {
        boolean inside = false;
        float cx = box.centerX();
        float cy = box.centerY();
        for (List<Point> ring : rings) {
            if (lineHits(ring, box)) return true;
            for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
                PointF a = screen(ring.get(i));
                PointF b = screen(ring.get(j));
                if ((a.y > cy) != (b.y > cy) && cx < (b.x - a.x) * (cy - a.y) / (b.y - a.y) + a.x) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    private static boolean segmentCrossesBox(PointF a, PointF b, RectF r) {
        PointF tl = new PointF(r.left, r.top);
        PointF tr = new PointF(r.right, r.top);
        PointF bl = new PointF(r.left, r.bottom);
        PointF br = new PointF(r.right, r.bottom);
        return segmentsCross(a, b, tl, tr) || segmentsCross(a, b, tr, br)
                || segmentsCross(a, b, br, bl) || segmentsCross(a, b, bl, tl);
    }

    private static boolean segmentsCross(PointF p1, PointF p2, PointF p3, PointF p4) {
        double d1 = cross(p3, p4, p1);
        double d2 = cross(p3, p4, p2);
        double d3 = cross(p1, p2, p3);
        double d4 = cross(p1, p2, p4);
        return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0))
                && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0));
    }

    private static double cross(PointF a, PointF b, PointF c) {
        return (double) (b.x - a.x) * (c.y - a.y) - (double) (b.y - a.y) * (c.x - a.x);
    }
}
