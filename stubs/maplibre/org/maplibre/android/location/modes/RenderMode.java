// Stand-in for the MapLibre Android SDK, written for this project (not MapLibre's code).
// Plain Java state with no rendering, so the app can run under Robolectric on the JVM.
package org.maplibre.android.location.modes;

public final class RenderMode {
    /** Tracking the location with the GPS bearing. */
    public static final int GPS = 8;
    /** Plain location dot, bearing ignored. */
    public static final int NORMAL = 18;

    private RenderMode() {}
}
