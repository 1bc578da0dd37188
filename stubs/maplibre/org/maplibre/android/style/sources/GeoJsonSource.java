// Stand-in for the MapLibre Android SDK, written for this project (not MapLibre's code).
// Plain Java state with no rendering, so the app can run under Robolectric on the JVM.
package org.maplibre.android.style.sources;

import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

/** A GeoJSON source holding the latest data it was given, as the same Feature objects. */
public class GeoJsonSource extends Source {
    private FeatureCollection data;

    public GeoJsonSource(String id) {
        super(id);
    }

    /** Replaces the data at once. */
    public void setGeoJson(FeatureCollection featureCollection) {
        data = featureCollection;
    }

    /** Replaces the data at once with this one feature. */
    public void setGeoJson(Feature feature) {
        data = FeatureCollection.fromFeature(feature);
    }

    /**
     * The current features in order (empty before any data). Filters are not evaluated here:
     * only a null filter is accepted.
     */
    public List<Feature> querySourceFeatures(Expression filter) {
        if (filter != null) {
            throw new UnsupportedOperationException("the MapLibre stand-in does not evaluate filters");
        }
        List<Feature> features = data == null ? null : data.features();
        return features == null ? new ArrayList<>() : new ArrayList<>(features);
    }
}
