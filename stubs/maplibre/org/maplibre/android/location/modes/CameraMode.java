// Stand-in for the MapLibre Android SDK, written for this project (not MapLibre's code).
// Plain Java state with no rendering, so the app can run under Robolectric on the JVM.
package org.maplibre.android.location.modes;

public final class CameraMode {
    /** The location component does not move the camera. */
    public static final int NONE = 8;

    private CameraMode() {}
}
