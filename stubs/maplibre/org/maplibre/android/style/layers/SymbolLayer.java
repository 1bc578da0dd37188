// Stand-in for the MapLibre Android SDK, written for this project (not MapLibre's code).
// Plain Java state with no rendering, so the app can run under Robolectric on the JVM.
package org.maplibre.android.style.layers;

public class SymbolLayer extends Layer {
    public SymbolLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    public SymbolLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }
}
