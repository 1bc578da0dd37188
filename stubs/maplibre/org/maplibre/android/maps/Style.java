// Stand-in for the MapLibre Android SDK, written for this project (not MapLibre's code).
// Plain Java state with no rendering, so the app can run under Robolectric on the JVM.
package org.maplibre.android.maps;

import android.graphics.Bitmap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.Source;

/**
 * A loaded style: its sources, its layers (bottom to top) and its images. A style from a URI
 * starts empty (no basemap layers are fetched).
 */
public class Style {
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Bitmap> images = new HashMap<>();

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public Bitmap getImage(String id) {
        return images.get(id);
    }

    /** Throws IllegalArgumentException when a source with the same id already exists. */
    public void addSource(Source source) {
        if (sources.containsKey(source.getId())) {
            throw new IllegalArgumentException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String sourceId) {
        return (T) sources.get(sourceId);
    }

    /** Adds on top. Throws IllegalArgumentException when a layer with the same id exists. */
    public void addLayer(Layer layer) {
        checkNewLayer(layer);
        layers.add(layer);
    }

    /** Adds just under the layer named below, or on top when there is no such layer. */
    public void addLayerBelow(Layer layer, String below) {
        checkNewLayer(layer);
        int at = indexOf(below);
        layers.add(at < 0 ? layers.size() : at, layer);
    }

    /** The layers from bottom to top. */
    public List<Layer> getLayers() {
        return Collections.unmodifiableList(new ArrayList<>(layers));
    }

    public Layer getLayer(String id) {
        int at = indexOf(id);
        return at < 0 ? null : layers.get(at);
    }

    private void checkNewLayer(Layer layer) {
        if (indexOf(layer.getId()) >= 0) {
            throw new IllegalArgumentException("Layer " + layer.getId() + " already exists");
        }
    }

    private int indexOf(String id) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(id)) return i;
        }
        return -1;
    }

    public static class Builder {
        public Builder fromUri(String uri) {
            return this;
        }
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
