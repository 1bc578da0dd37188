package com.solmetix.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.LocationManager
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.style.sources.TileSet

/**
 * Hosts the map and the dialogs for licence, disclaimer, truck setup and voice test. The map style
 * must finish loading before any layer or route can be drawn.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var mapView: MapView
    internal lateinit var map: MapLibreMap
    private var style: Style? = null
    internal lateinit var ui: SheetUi
    private lateinit var lm: LocationManager
    private lateinit var topBar: View
    private var locationStarted = false
    private var navigating = false
    private var trafficOn = false
    internal var page = Page.HOME

    /**
     * Cleared as soon as the user moves the camera by hand, so the camera stops tracking until
     * something sets this again.
     */
    private var following = true
    private val buyUrl = "https://keyshop.example/buy"

    companion object

    internal enum class Page { HOME, RESULTS, PLACE, TRIP, SEARCH }

    private fun askTruckSetup() {
        val prefs = getSharedPreferences("app", Context.MODE_PRIVATE)
        // The prompt appears each time this runs until "profileSet" is true. "Later" leaves the
        // flag as it is.
        if (!prefs.getBoolean("profileSet", false)) {
            AlertDialog.Builder(this).setTitle("Set up your truck")
                .setMessage("Routes are planned around your truck's height, weight, length and hazmat. Set them now?")
                .setPositiveButton("Set up") { _, _ -> openProfile() }.setNegativeButton("Later", null).show()
        }
    }

    /** Let through if they have a key or are still in their 30-day trial, else explain why and offer to enter or buy a key. */
    private fun checkLicense(then: () -> Unit) {
        // Licensed or still in trial means no dialog at all.
        if (SolmeTixLicense.allowed(this)) { then(); return }
        // Non-null only when a key is stored but no longer valid. A null here means no key was
        // ever entered, so the trial text is shown.
        val why = SolmeTixLicense.license(this)?.takeIf { !it.ok }?.error
        AlertDialog.Builder(this)
            .setTitle(if (why != null) "Your SolmeTix key has run out" else "Your free trial has ended")
            .setMessage(
                (why ?: "Thanks for trying SolmeTix for 30 days!") +
                "\n\nTo keep using SolmeTix, enter your key. A key is \$69 a year and renews each year - buy one at keyshop.example or call or text (555) 010-0142."
            )
            .setCancelable(false)
            .setPositiveButton("Enter Your Key") { _, _ -> showKeyDialog { checkLicense(then) } }
            .setNeutralButton("Buy a key") { _, _ -> runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(buyUrl))) }; finish() }
            .setNegativeButton("Exit") { _, _ -> finish() }
            .show()
    }

    /** Asks for the key. "Save" keeps the dialog open and shows the error if the key won't read.
     *  [done] runs once a key is saved, or on Cancel. */
    private fun showKeyDialog(done: () -> Unit = {}) {
        val input = EditText(this).apply {
            hint = "HP1-…"; minLines = 4; gravity = Gravity.TOP
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        // A 16 dp side pad converted to pixels. At density 2.75 that is 44 px, with 22 px on top.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val wrap = FrameLayout(this).apply { setPadding(pad, pad / 2, pad, 0); addView(input) }
        val dialog = AlertDialog.Builder(this).setTitle("Enter your key")
            .setMessage("Paste the key from your email (it starts with HP1-). You can paste the whole email - the key is found in it.")
            .setView(wrap).setCancelable(false)
            .setPositiveButton("Save", null)
            .setNegativeButton("Cancel") { _, _ -> done() }.show()
        // Set after show() because getButton is null before then. A plain builder listener would
        // close the dialog even when the key is rejected.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val lic = SolmeTixLicense.enter(this, input.text.toString())
            // The dialog stays open and the error is shown on the field, so the user can paste
            // again.
            if (!lic.ok) { input.error = lic.error; return@setOnClickListener }
            dialog.dismiss()
            toast("Thank you! SolmeTix is licensed to ${lic.licensedTo}")
            // The home sheet is redrawn only when it is what's on screen, so an active trip is
            // left alone.
            if (page == Page.HOME && !navigating) showHome()
            done()
        }
    }

    /** The legal disclaimer; [then] runs once it's accepted. */
    private fun showDisclaimer(then: () -> Unit) {
        AlertDialog.Builder(this).setTitle("For informational purposes only")
            .setMessage(
                "SolmeTix is for informational purposes only. Routes, truck restrictions, weight limits, hazmat and no-truck roads, places, prices, parking and other reports come from OpenStreetMap and other drivers and can be wrong, missing or out of date.\n\n" +
                "Always obey posted signs, traffic laws and your company's rules, and use your own judgment. You are responsible for your truck's route and for driving safely. The hours of service planner is not an ELD and is not a legal record.\n\n" +
                "Don't use the app while driving; set your trip before you roll."
            )
            .setCancelable(false)
            .setPositiveButton("I understand") { _, _ -> then() }
            .setNegativeButton("Exit") { _, _ -> finish() }
            .show()
    }

    private fun onMapReady(m: MapLibreMap) {
        map = m
        // The night flag chooses the dark or light tile style and also the label colours set
        // later.
        val dark = resources.getBoolean(R.bool.night)
        m.uiSettings.apply {
            isCompassEnabled = true
            isRotateGesturesEnabled = true
            // Margins are left, top, right and bottom.
            setCompassMargins(0, ui.dp(130), ui.dp(12), 0)
        }
        // This is the starting view before any location fix arrives.
        m.cameraPosition = CameraPosition.Builder().target(org.maplibre.android.geometry.LatLng(39.5, -98.35)).zoom(3.5).build()

        m.setStyle(
            Style.Builder().fromUri(
                if (dark) "https://tiles.openfreemap.org/styles/dark" else "https://tiles.openfreemap.org/styles/liberty"
            )
        ) { s ->
            style = s
            // Sources and layers must exist before the puck or any data is drawn into them. The
            // current nav state is rendered last, once they do.
            setupLayers(s)
            enablePuck()
            drawEverything()
            NavSession.state.value?.let { render(it) }
        }
        // Only a user gesture turns following off. Camera moves made by the app keep it on.
        m.addOnCameraMoveStartedListener { r -> if (r == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) following = false }
        // Data tied to the viewport is refreshed each time the camera settles.
        m.addOnCameraIdleListener { maybeLoadHazards(); drawLimits(); drawTruckPlaces() }
        m.addOnMapClickListener { onMapTap(it) }
        // Long-press a spot to drop a pin there and open it as a place.
        m.addOnMapLongClickListener { ll ->
            showPlace(Poi("pin:${ll.latitude},${ll.longitude}", "Dropped pin",
                String.format(java.util.Locale.US, "%.5f, %.5f", ll.latitude, ll.longitude),
                LatLng(ll.latitude, ll.longitude), Category.PLACE)) { showCurrentHome() }
            // Returning true marks the long press as handled.
            true
        }
        // Posting waits for a layout pass, so the top bar has its final size when the padding is
        // computed.
        topBar.post { updateMapPadding() }
        ensurePermissions()
    }

    private fun setupLayers(s: Style) {
        // The icons must be in the style before any layer names them in iconImage.
        MapIcons.addTo(s, this)

        // Satellite photos from Esri's World Imagery tiles, placed under the labels so road names
        // still show.
        val esriUrl = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}"
        // "2.1.0" is the TileJSON version. Tiles are 256 px and requested up to zoom 19.
        val rasterSet = TileSet("2.1.0", esriUrl).apply { attribution = "Imagery © Esri, Maxar, Earthstar Geographics"; maxZoom = 19f }
        s.addSource(RasterSource("satellite", rasterSet, 256))
        val satLayer = RasterLayer("satellite-layer", "satellite").withProperties(
                PropertyFactory.visibility(if (satelliteOn) "visible" else "none"))
        // Place it beneath the first symbol layer so the labels still draw on top when it's on
        // (otherwise the photo covers the place names entirely).
        s.layers.firstOrNull { it is SymbolLayer }?.id?.let { s.addLayerBelow(satLayer, it) } ?: s.addLayer(satLayer)

        // Live traffic flow tiles (here only) - a standard raster overlay, under the route line and
        // truck markers so navigation stays on top.
        if (Router.usesHere) {
            val trafficUrl = "https://traffic.maps.hereapi.com/v3/flow/mc/{z}/{x}/{y}/png?apiKey="
            s.addSource(RasterSource("traffic", TileSet("2.1.0", trafficUrl), 256))
            s.addLayer(RasterLayer("traffic-layer", "traffic").withProperties(
                    PropertyFactory.visibility(if (trafficOn) "visible" else "none"),
                    PropertyFactory.rasterOpacity(0.8f)))
        }
        MapIcons.addSigns(s, this)

        // Posted road limits: a dashed colored line over the road, under the route and markers.
        s.addSource(GeoJsonSource("limit-lines"))
        s.addLayer(LineLayer("limit-lines-layer", "limit-lines").withProperties(
            PropertyFactory.lineColor(Expression.get("color")), PropertyFactory.lineWidth(5f),
            PropertyFactory.lineOpacity(0.7f), PropertyFactory.lineDasharray(arrayOf(2f, 1.2f)),
            PropertyFactory.lineCap(org.maplibre.android.style.layers.Property.LINE_CAP_BUTT),
        ).apply { minZoom = 11f })

        // Route: a casing under the line.
        s.addSource(GeoJsonSource("route"))
        // The casing is added before the line, so it draws underneath. At 11 px wide under a 7 px
        // line, it leaves a 2 px edge on each side.
        s.addLayer(LineLayer("route-casing", "route").withProperties(
            PropertyFactory.lineColor(ui.color(R.color.route_casing)), PropertyFactory.lineWidth(11f),
            PropertyFactory.lineCap(org.maplibre.android.style.layers.Property.LINE_CAP_ROUND),
            PropertyFactory.lineJoin(org.maplibre.android.style.layers.Property.LINE_JOIN_ROUND)))
        // Both layers read the same "route" source, so a single setGeoJson updates both.
        s.addLayer(LineLayer("route-line", "route").withProperties(
            PropertyFactory.lineColor(ui.color(R.color.route)), PropertyFactory.lineWidth(7f),
            PropertyFactory.lineCap(org.maplibre.android.style.layers.Property.LINE_CAP_ROUND),
            PropertyFactory.lineJoin(org.maplibre.android.style.layers.Property.LINE_JOIN_ROUND)))

        // Hazard pins
        s.addSource(GeoJsonSource("hazards"))
        s.addLayer(SymbolLayer("hazards-layer", "hazards").withProperties(
            PropertyFactory.iconImage("pin-hazard"), PropertyFactory.iconAllowOverlap(true), PropertyFactory.iconIgnorePlacement(true)))

        // Posted-limit signs show from street zoom; the lowest rank is placed first so it wins
        // when signs collide.
        s.addSource(GeoJsonSource("limit-signs"))
        s.addLayer(SymbolLayer("limit-signs-layer", "limit-signs").withProperties(
            PropertyFactory.iconImage(Expression.get("icon")), PropertyFactory.iconAllowOverlap(false),
            PropertyFactory.symbolSortKey(Expression.get("rank"))).apply { minZoom = 11f })

        // Truck places. Icons turn on wide, but the name label only shows up close (a zoom step),
        // so the map isn't covered in text when zoomed out. Collision detection thins the icons.
        val labelCol = if (resources.getBoolean(R.bool.night)) Color.WHITE else Color.BLACK
        // The halo is the inverse of the text colour, so labels stay readable on either style.
        val labelHalo = if (resources.getBoolean(R.bool.night)) Color.BLACK else Color.WHITE
        s.addSource(GeoJsonSource("truck-places"))
        // The label is empty below zoom 12.5 and the "label" property from 12.5 up. At zoom 10 you
        // see only icons; at 13 you see icons and names. The whole layer is hidden below 8.5.
        s.addLayer(SymbolLayer("truck-places-layer", "truck-places").withProperties(
            PropertyFactory.iconImage(Expression.get("icon")), PropertyFactory.iconSize(0.85f),
            PropertyFactory.iconAllowOverlap(false), PropertyFactory.symbolSortKey(Expression.get("rank")),
            PropertyFactory.textField(Expression.step(Expression.zoom(), Expression.literal(""),
                Expression.stop(12.5, Expression.get("label")))),
            PropertyFactory.textFont(arrayOf("Noto Sans Regular")), PropertyFactory.textSize(11f),
            PropertyFactory.textOffset(arrayOf(0f, 1.4f)), PropertyFactory.textAnchor("top"),
            PropertyFactory.textColor(labelCol), PropertyFactory.textHaloColor(labelHalo),
            PropertyFactory.textHaloWidth(1.5f), PropertyFactory.textOptional(true),
        ).apply { minZoom = 8.5f })

        // Places layer. Its icons always draw, even where they overlap; the labels are optional.
        s.addSource(GeoJsonSource("pois"))
        s.addLayer(SymbolLayer("pois-layer", "pois").withProperties(
            PropertyFactory.iconImage(Expression.get("icon")), PropertyFactory.iconAllowOverlap(true),
            PropertyFactory.iconIgnorePlacement(true), PropertyFactory.textField(Expression.get("label")),
            PropertyFactory.textFont(arrayOf("Noto Sans Regular")), PropertyFactory.textSize(12f),
            PropertyFactory.textOffset(arrayOf(0f, 1.5f)), PropertyFactory.textAnchor("top"),
            PropertyFactory.textColor(labelCol), PropertyFactory.textHaloColor(labelHalo),
            PropertyFactory.textHaloWidth(1.5f), PropertyFactory.textOptional(true)))

        s.addSource(GeoJsonSource("trip"))
        // Added last, so trip markers draw above every other layer and are never hidden by
        // collisions.
        s.addLayer(SymbolLayer("trip-layer", "trip").withProperties(PropertyFactory.iconImage(Expression.get("icon")),
            PropertyFactory.iconAllowOverlap(true), PropertyFactory.iconIgnorePlacement(true)))
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Lifecycle
    // ─────────────────────────────────────────────────────────────────────────

    override fun onStart() { super.onStart(); mapView.onStart(); if (locationStarted) { locationStarted = false; startLocation() } }
    override fun onResume() { super.onResume(); mapView.onResume() }
    /**
     * The map pauses before super, the reverse of the order used in onResume.
     */
    override fun onPause() { mapView.onPause(); super.onPause() }
    /**
     * Location updates stop while the activity is not visible. onStart asks for them again if they
     * had been started.
     */
    override fun onStop() { lm.removeUpdates(locationListener); mapView.onStop(); super.onStop() }
    override fun onLowMemory() { super.onLowMemory(); mapView.onLowMemory() }
    override fun onDestroy() {
        // The engine is released here because it stays alive after the activity is gone.
        testTts?.shutdown()
        mapView.onDestroy(); super.onDestroy()
    }

    // Text-to-speech for playing the test line.
    private var testTts: TextToSpeech? = null
    private var testTtsReady = false

    /** Saves the voice style, plays the sample line in it, and redraws the home page. */
    private fun setVoiceStyle(s: String) {
        Voice.setStyle(this, s)
        // The sample is spoken before the redraw, so the new style is heard at once.
        sayTest()
        showHome()
    }

    /** Speaks a sample line in the chosen voice. */
    private fun sayTest() {
        val sample = "In half a mile, keep right to take exit 1 37 toward Davenport."
        // When the engine already exists but isn't ready yet, nothing is spoken here. The pending
        // init callback speaks the sample instead.
        testTts?.let { tts ->
            if (testTtsReady) { Voice.configure(tts, this); tts.speak(sample, TextToSpeech.QUEUE_FLUSH, Voice.params(), "test") }
            return
        }
        // The first call creates the engine. Speech only begins in the init callback, once the
        // engine reports SUCCESS.
        testTts = TextToSpeech(this) { st ->
            if (st == TextToSpeech.SUCCESS) {
                testTtsReady = true
                testTts?.let { Voice.configure(it, this); it.speak(sample, TextToSpeech.QUEUE_FLUSH, Voice.params(), "test") }
            } else toast("This phone has no text-to-speech voice installed")
        }
    }
}
