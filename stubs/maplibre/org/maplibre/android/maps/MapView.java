// Stand-in for the MapLibre Android SDK, written for this project (not MapLibre's code).
// Plain Java state with no rendering, so the app can run under Robolectric on the JVM.
package org.maplibre.android.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A plain FrameLayout that owns one MapLibreMap. Lifecycle calls are accepted and do nothing;
 * getMapAsync delivers the map at once. The view's size drives the map's projection.
 */
public class MapView extends FrameLayout {
    private MapLibreMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFDDE3D5); // a plain land colour where the real map would be drawn
    }

    public void onCreate(Bundle savedInstanceState) {}

    public void onStart() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onLowMemory() {}

    public void onDestroy() {}

    public void onSaveInstanceState(Bundle outState) {}

    /** Calls back synchronously with this view's map. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) map = new MapLibreMap(this);
        callback.onMapReady(map);
    }
}
