/*
 * Runs the app's main map screen: a map with its own GeoJSON sources and layers, a bottom sheet
 * whose content is rebuilt per page, and the turn-by-turn panels. The map is requested in
 * onCreate, and onMapReady loads the style; its callback adds every source in setupLayers, so the
 * draw methods, which go through setSource, do nothing until then. Location fixes from
 * LocationManager go to onMyLocation, which moves the puck and camera while not navigating. Once a
 * guidance session runs, NavSession.state drives render() instead. Trip planning goes goTo/addStop
 * → computeRoute (route, limits, HOS plan, drawing) → showTrip → startNavigation. The page field
 * records which sheet screen is up, and back handling and refreshes branch on it.
 */
package com.solmetix.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.RectF
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng as MapLatLng
import org.maplibre.android.location.LocationComponentActivationOptions
import org.maplibre.android.location.modes.CameraMode
import org.maplibre.android.location.modes.RenderMode
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.style.sources.TileSet
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/**
 * The driver app's main screen: the map with its search bar, category chips,
 * bottom sheet and turn-by-turn panels.
 *
 * Hosts the map and the dialogs for licence, disclaimer, truck setup and voice test. The map style
 * must finish loading before any layer or route can be drawn.
 */
class MainActivity : AppCompatActivity() {

    /** Which view the bottom sheet is showing. */
    enum class Page { HOME, RESULTS, PLACE, TRIP, SEARCH }
    /**
     * Set by every sheet builder (showHome, showResults, showPlace, showTrip, runSearch).
     * onBackPressed, profileLauncher and the toggles read it to decide which screen to rebuild.
     */
    var page = Page.HOME
    /**
     * Header and subtitle that showResults draws. Callers such as findParkingFor and refreshHere
     * set them before calling showResults.
     */
    var resultsTitle = ""
    var resultsSub = ""

    /**
     * Null until the getMapAsync callback runs. Every method that touches the camera or projection
     * returns early while it is null.
     */
    var map: MapLibreMap? = null
    /**
     * Created from the layout in onCreate. The activity forwards each lifecycle call to it.
     */
    private lateinit var mapView: MapView
    /**
     * Assigned in the setStyle callback. setSource and drawRoute do nothing while it is null, so
     * drawing before the style loads is silently skipped.
     */
    private var style: Style? = null
    /**
     * Set in onCreate from Repos. Used for name search, nearby and along-route lookups, and the
     * built-in counts on the home page.
     */
    lateinit var places: PlacesRepo
    /**
     * Source of hazards, status reports, prices and reviews. Its shared flag picks the "shared
     * with drivers" versus "saved on this phone" wording.
     */
    lateinit var community: Community
    /**
     * The hazard list in the order it is drawn. Each feature's "idx" property indexes into it, and
     * onMapTap uses that index to find the tapped hazard.
     */
    private var hazards: List<Hazard> = emptyList()
    /**
     * Area covered by the last hazard request. maybeLoadHazards skips a refetch while the wanted
     * box fits inside it and the request is under two minutes old.
     */
    private var hazardsBox: Box? = null
    /**
     * Epoch milliseconds of the last hazard request, used for the two-minute freshness check.
     */
    private var hazardsLoadedAt = 0L
    // current result set
    var results: List<Poi> = emptyList()
    /**
     * The merged local and online hits from the last runSearch.
     */
    private var searchResults: List<Poi> = emptyList()
    /**
     * The running search coroutine. Each keystroke cancels it, so only the newest query finishes
     * and draws.
     */
    private var searchJob: Job? = null
    /**
     * Reports per POI id, newest first, because sendStatus puts its new report at the head.
     * mapLabel and resultSubline show only the first entry.
     */
    var statuses: Map<String, List<StatusReport>> = emptyMap()
    /**
     * Diesel price per POI id. When an id has a price, sortedResults ranks it, map labels show a
     * price, and the detail page shows the price card.
     */
    var prices: Map<String, FuelPrice> = emptyMap()
    /**
     * Average and count per POI id, shown as stars in result lines and on the place page.
     */
    var ratings: Map<String, Rating> = emptyMap()
    /**
     * Checked and set by busy(), so a second long task asked for while one runs is dropped, not
     * queued.
     */
    var busy = false                           // a network/compute op is running
    // ---- UI ----
    private lateinit var topBar: View
    /**
     * Text changes here drive the debounced search set up in setupSearch.
     */
    private lateinit var searchBar: EditText
    /**
     * Shown only while the trimmed query is non-empty.
     */
    private lateinit var btnClearSearch: View
    /**
     * Filled in onCreate with one chip per Category.chips entry.
     */
    private lateinit var chips: ChipGroup
    private lateinit var navTop: View
    private lateinit var navArrow: TextView
    private lateinit var navExit: TextView
    private lateinit var navDistance: TextView
    private lateinit var navInstruction: TextView
    private lateinit var navSign: TextView
    private lateinit var laneRow: LinearLayout
    /**
     * The lane list last drawn. renderLanes compares the new list with it and skips rebuilding the
     * row when they are equal.
     */
    private var shownLanes: List<Lane>? = null
    /**
     * Shown by render while the nav state carries an alert. Tapping it opens a status report for
     * the alert's place.
     */
    private lateinit var alertCard: View
    private lateinit var alertTitle: TextView
    private lateinit var alertDetail: TextView
    private lateinit var alertDistance: TextView
    private lateinit var navBottom: View
    /**
     * Hidden by render when the update has no positive speed limit.
     */
    private lateinit var limitSign: View
    private lateinit var limitValue: TextView
    private lateinit var navSpeed: TextView
    private lateinit var navEta: TextView
    private lateinit var navRemaining: TextView
    /**
     * Hidden when the nav state has no HOS clock.
     */
    private lateinit var navHos: TextView
    /**
     * Shown only when Router.usesHere. Its text color marks whether traffic is on.
     */
    private lateinit var btnTraffic: MaterialButton
    /**
     * Not saved to preferences. setupLayers reads it when the style loads, and setTraffic flips
     * the layer afterwards.
     */
    private var trafficOn = false
    /**
     * Status line shown by busy() while a long task runs.
     */
    lateinit var statusText: TextView
    // The speed limits along the current route.
    private var routeLimits: List<RoadLimit> = emptyList() // posted limits for the route
    /**
     * Widened area last fetched by drawLimits. A camera stop inside it does not refetch unless
     * forced.
     */
    private var limitsBox: Box? = null
    /**
     * Compared with the zoom mode in drawTruckPlaces, so crossing ALL_PLACES_MIN_ZOOM forces a
     * reload even inside the loaded box.
     */
    private var truckPlacesAll = false                // show-all mode used for that load
    /**
     * Padded fetch box from drawTruckPlaces. Both corners of the view must lie inside it for a
     * reload to be skipped.
     */
    private var truckPlacesBox: Box? = null           // area the truck places were loaded for

    /**
     * Bound to the sheet view in onCreate. It can be hidden only while navigating, and showSheet
     * and enterNavUi set that flag.
     */
    private lateinit var sheetBehavior: BottomSheetBehavior<View>
    /**
     * Builds the sheet's rows, cards, chips and buttons into sheetContent, and also supplies dp
     * and color helpers.
     */
    lateinit var ui: SheetUi

    /**
     * The place the detail page shows. drawEverything redraws it as the only pin when not on the
     * results page.
     */
    var currentPlace: Poi? = null
    /**
     * Back action given to showPlace. onBackPressed invokes it on the place page, and falls back
     * to showCurrentHome when it is null.
     */
    var placeBack: (() -> Unit)? = null
    /**
     * Category behind the current result list. A fuel category adds the price-sort chip, and a
     * non-null value with no route adds the refresh link.
     */
    var resultsChip: Category? = null

    // Plan-a-trip state.
    val tripStops = mutableListOf<TripStop>()    // waypoints, in order, between where you are and the destination
    // Final destination of the trip being planned or driven.
    private var tripDest: TripStop? = null     // the resolved destination, or null in plain map-search mode
    /**
     * Set by computeRoute and replaced by render when the session's route object changes. Being
     * non-null turns "home" into the trip preview in showCurrentHome.
     */
    private var route: TruckRoute? = null      // the computed truck-safe route, or null
    /**
     * drawRoute compares the route with this by identity and returns when they are the same
     * object. drawEverything nulls it to force a repopulate after a style load.
     */
    private var drawnRoute: TruckRoute? = null // the route currently drawn on the map
    // Set when "Cheapest diesel" is picked, so results are ordered by price.
    var sortByPrice = false                    // fuel-results sort toggle (cheapest vs nearest)
    /**
     * Null when HOS is off. render also nulls it when the session swaps in a new route.
     */
    private var hosPlan: HosPlan? = null       // the rest plan for the current route
    /**
     * Set only by enterNavUi and exitNavUi. It decides whether location fixes move the camera here
     * or through render.
     */
    private var navigating = false             // driving the route
    /**
     * Turned off when the user pans or zooms the map by hand. recenter, setTruckUp and
     * startNavigation turn it back on.
     */
    private var following = true               // camera tracks the puck

    // Text-to-speech for playing the test line.
    private var testTts: TextToSpeech? = null
    /**
     * Set from the engine's init callback. Until then sayTest's later calls fall through without
     * speaking.
     */
    private var testTtsReady = false

    /**
     * Zoom thresholds and the ids of the map's sources and layers. setupLayers and setSource spell
     * these ids out as matching string literals.
     */
    companion object {
        /**
         * From this zoom drawTruckPlaces asks findPois for every place rather than the thinned
         * set, and a mode change forces a reload.
         */
        private const val ALL_PLACES_MIN_ZOOM = 11.5
        /**
         * 4 m/s is about 14 km/h, or 9 mph. Above it a fix counts as moving, so the puck renders
         * in GPS mode and the home camera follows.
         */
        private const val DRIVING_MPS = 4.0f            // we're "driving" faster than a walk
        /**
         * Min zoom of both limit layers. drawLimits itself loads from 10.5, so between 10.5 and 11
         * the data is fetched but not yet drawn.
         */
        private const val LIMITS_MIN_ZOOM = 11.0
        /**
         * Min zoom of the truck-place layer. drawTruckPlaces starts loading at 8.0, half a step
         * earlier.
         */
        private const val TRUCK_PLACES_MIN_ZOOM = 8.5
        private const val L_HAZ = "hazards-layer"
        private const val L_LIMIT_LINES = "limit-lines-layer"
        private const val L_LIMIT_SIGNS = "limit-signs-layer"
        private const val L_POI = "pois-layer"
        private const val L_SAT = "satellite-layer"
        private const val L_TRAFFIC = "traffic-layer"
        private const val L_TRIP = "trip-layer"
        private const val L_TRUCK_PLACES = "truck-places-layer"
        private const val SRC_HAZ = "hazards"
        private const val SRC_LIMIT_LINES = "limit-lines"
        private const val SRC_LIMIT_SIGNS = "limit-signs"
        private const val SRC_POI = "pois"
        private const val SRC_ROUTE = "route"
        private const val SRC_TRIP = "trip"
        private const val SRC_TRUCK_PLACES = "truck-places"
        // Day and night basemap styles.
        private const val STYLE_DAY = "https://tiles.openfreemap.org/styles/liberty"
        /**
         * The night style pairs with R.bool.night, read in onMapReady.
         */
        private const val STYLE_NIGHT = "https://tiles.openfreemap.org/styles/dark"
    }

    /**
     * Fetched in onCreate. It is used for last-known fixes, update requests, and removing the
     * listener in onStop.
     */
    private lateinit var lm: LocationManager
    /**
     * Newest accepted fix. onMyLocation compares each incoming fix with it to drop network fixes
     * that arrive close after a GPS fix.
     */
    private var lastLocation: Location? = null
    /**
     * Stops startLocation from registering twice. onStart clears it and calls startLocation again,
     * because onStop removed the updates.
     */
    private var locationStarted = false

    /**
     * Registered as a field initializer because registerForActivityResult has to be called before
     * the activity reaches STARTED.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val granted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // Either the fine or the coarse grant is enough to start location.
        if (granted) startLocation()
        else if (result.containsKey(Manifest.permission.ACCESS_FINE_LOCATION))
            // Toasts only when location was part of the request. A request for notifications alone
            // has no fine-location key, so a refusal there stays silent.
            toast("Location permission is needed to navigate")
    }

    // Back from the truck profile: redraw limits for the (possibly changed) truck and
    // re-route a planned trip if the profile was saved.
    private val profileLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        drawLimits(true)
        // A saved profile re-routes a planned trip that is not yet being driven. Any other return
        // just refreshes home, so the truck card shows the profile as it is now. drawLimits(true)
        // runs first because whether a limit blocks depends on the truck.
        if (res.resultCode == RESULT_OK && tripDest != null && !navigating) computeRoute()
        else if (page == Page.HOME) showHome()
    }

    /**
     * Builds the screen: map init, view lookups, sheet, buttons, chips, observers, then the
     * first-run dialogs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The MapLibre instance has to exist before setContentView inflates the layout that holds
        // the MapView.
        MapLibre.getInstance(this)
        setContentView(R.layout.activity_main)

        // Repositories come from Repos before anything below can search or report.
        places = Repos.places(this)
        community = Repos.community(this)
        // The location service is needed by startLocation and by onStop's removeUpdates.
        lm = getSystemService(LocationManager::class.java)

        mapView = findViewById(R.id.mapView)
        topBar = findViewById(R.id.topBar)
        searchBar = findViewById(R.id.searchBar)
        btnClearSearch = findViewById(R.id.btnClearSearch)
        chips = findViewById(R.id.chips)
        navTop = findViewById(R.id.navTop)
        navArrow = findViewById(R.id.navArrow)
        navExit = findViewById(R.id.navExit)
        navDistance = findViewById(R.id.navDistance)
        navInstruction = findViewById(R.id.navInstruction)
        navSign = findViewById(R.id.navSign)
        laneRow = findViewById(R.id.laneRow)
        alertCard = findViewById(R.id.alertCard)
        alertTitle = findViewById(R.id.alertTitle)
        alertDetail = findViewById(R.id.alertDetail)
        alertDistance = findViewById(R.id.alertDistance)
        navBottom = findViewById(R.id.navBottom)
        limitSign = findViewById(R.id.limitSign)
        limitValue = findViewById(R.id.limitValue)
        navSpeed = findViewById(R.id.navSpeed)
        navEta = findViewById(R.id.navEta)
        navRemaining = findViewById(R.id.navRemaining)
        navHos = findViewById(R.id.navHos)
        btnTraffic = findViewById(R.id.btnTraffic)
        statusText = findViewById(R.id.statusText)

        // ui must exist before the chip loop below, which calls ui.color and ui.dp.
        ui = SheetUi(this, findViewById(R.id.sheetContent))
        // maxHeight example: on a 2,000 px tall display the sheet opens to at most 1,560 px.
        sheetBehavior = BottomSheetBehavior.from(findViewById<View>(R.id.sheet)).apply {
            // Open at most to 78% of the screen; start collapsed.
            maxHeight = (resources.displayMetrics.heightPixels * 0.78).toInt()
            state = BottomSheetBehavior.STATE_COLLAPSED
        }
        setupSearch()
        findViewById<View>(R.id.btnProfile).setOnClickListener { openProfile() }
        // Live traffic is only offered when routing goes through HERE.
        btnTraffic.visibility = if (Router.usesHere) View.VISIBLE else View.GONE
        // Flips the in-memory traffic flag. Nothing persists it.
        btnTraffic.setOnClickListener { setTraffic(!trafficOn) }
        // lateinit is assigned here. Its declaration comes later in the class, next to the other
        // toggle buttons.
        btnSatellite = findViewById(R.id.btnSatellite)
        // The label names the view a tap switches to.
        btnSatellite.text = if (satelliteOn) "MAP" else "SAT"
        // The new value is read back from preferences through satelliteOn each time.
        btnSatellite.setOnClickListener { setSatellite(!satelliteOn) }
        // North-up vs truck-up.
        btnDirection = findViewById(R.id.btnDirection)
        // The toggle reads the stored truck-up setting and writes its opposite.
        btnDirection.setOnClickListener { setTruckUp(!AppSettings.truckUp(this)) }
        // Sets the initial glyph: "▲" for truck up, "N" for north up.
        showDirectionButton()
        // Voice call-out mute.
        btnMute = findViewById(R.id.btnMute)
        // Reads the stored mute flag and flips it through setMuted.
        btnMute.setOnClickListener { setMuted(!Voice.muted(this)) }
        // Sets the initial speaker glyph from the stored flag.
        showMuteButton()
        // Recenter turns following back on and picks a camera view in recenter().
        findViewById<View>(R.id.btnRecenter).setOnClickListener { recenter() }
        // Report at the user's position, or at the map center when there is no fix.
        findViewById<View>(R.id.btnReport).setOnClickListener { reportHazard() }
        // While navigating, Report can also set a status for the place named by the current alert.
        findViewById<View>(R.id.btnNavReport).setOnClickListener { reportWhileDriving() }
        // This only stops the service. The nav layout is torn down in render, which exits
        // navigation when it receives a null state.
        findViewById<View>(R.id.btnEndNav).setOnClickListener { NavService.stop(this) }
        findViewById<View>(R.id.btnAhead).setOnClickListener { pickAhead() }
        alertCard.setOnClickListener {
            // Tapping a place alert opens the status report for that location.
            val s = NavSession.state.value ?: return@setOnClickListener
            // Only alerts that carry a place open the dialog. Plain hazard alerts do nothing on
            // tap.
            s.alert?.let { it.place?.let(::reportStatusDialog) }
        }

        // Category chips → search that category.
        Category.chips.forEach { cat ->
            val chip = Chip(this).apply {
                // The label is the category glyph and name with two spaces between them.
                text = "${cat.glyph}  ${cat.label}"
                isCheckable = false
                chipBackgroundColor = ColorStateList.valueOf(ui.color(R.color.surface))
                setTextColor(ui.color(R.color.text_main))
                // A 1 dp divider-colored stroke outlines each chip against the map.
                chipStrokeWidth = ui.dp(1).toFloat(); chipStrokeColor =
                    ColorStateList.valueOf(ui.color(R.color.divider))
                elevation = ui.dp(2).toFloat()
                // A plain chip always clears price sort. Only the "Cheapest diesel" choices on the
                // trip page and in pickAhead set it.
                setOnClickListener { sortByPrice = false; searchCategory(cat) }
            }
            chips.addView(chip)
        }

        // MapView needs the saved bundle to restore its own camera state.
        mapView.onCreate(savedInstanceState)
        // The map arrives asynchronously. Everything that draws waits for onMapReady.
        mapView.getMapAsync { onMapReady(it) }

        // While started, keep the navigation panels in step with the guidance session.
        lifecycleScope.launch {
            // repeatOnLifecycle cancels the collector when the activity stops and relaunches it
            // when it starts, so render never touches views while stopped.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                observeNavState()
            }
        }
        // places.load runs in the background. A failure is swallowed, and home is redrawn only if
        // the user is still there, so the built-in place count updates.
        lifecycleScope.launch {
            runCatching { places.load() }
            if (page == Page.HOME && !navigating) showHome()
        }
        // Home is drawn at once, before the places load ends.
        showHome()
        // Fresh start: disclaimer → license → truck setup. On a restore the
        // disclaimer is skipped.
        if (savedInstanceState == null) {
            // The chain runs in order. The license check starts only after the disclaimer is
            // accepted, and the truck prompt starts only after the license passes.
            showDisclaimer { checkLicense { askTruckSetup() } }
        } else {
            // A restored activity skips the disclaimer but still checks the license.
            checkLicense { askTruckSetup() }
        }
    }


    // ── Location ───────────────────────────────────────────────────────────

    private val locationListener = object : LocationListener {
        // Every fix from either provider goes through onMyLocation's coalescing.
        override fun onLocationChanged(location: Location) {
            onMyLocation(location)
        }

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    /**
     * Opened by the "Buy a key" button in checkLicense.
     */
    private val buyUrl = "https://keyshop.example/buy"
    /**
     * Feature "idx" in the truck-places source indexes this list. It is replaced whenever that
     * source is rewritten.
     */
    private var shownTruckPlaces: List<Poi> = emptyList()   // drawn truck places, by collection index
    /**
     * Feature "idx" in the pois source indexes this list. drawPois sets it just before it writes
     * the source.
     */
    private var shownPois: List<Poi> = emptyList()          // drawn search results, by collection index
    /**
     * Feature "idx" in the limit-signs source indexes this list, which onMapTap uses to explain a
     * tapped sign.
     */
    private var shownLimits: List<RoadLimit> = emptyList()

    private lateinit var btnSatellite: MaterialButton
    private lateinit var btnDirection: MaterialButton
    private lateinit var btnMute: MaterialButton

    /**
     * Prompts only while "profileSet" is false. "Later" leaves it false, so the prompt returns at
     * the next start. openProfile sets it as soon as the editor opens.
     */
    private fun askTruckSetup() {
        val prefs = getSharedPreferences("app", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("profileSet", false)) {
            AlertDialog.Builder(this).setTitle("Set up your truck")
                .setMessage("Routes are planned around your truck's height, weight, length and hazmat. Set them now?")
                .setPositiveButton("Set up") { _, _ -> openProfile() }.setNegativeButton("Later", null).show()
        }
    }

    /** Let through if they have a key or are still in their 30-day trial, else explain why and offer to enter or buy a key. */
    private fun checkLicense(then: () -> Unit) {
        // With a key or trial in force, the continuation runs at once. Otherwise a dialog that
        // cannot be dismissed offers three choices: enter a key, buy, or exit.
        if (SolmeTixLicense.allowed(this)) { then(); return }
        // why is the error of a stored key that no longer passes. It is null when there is no key,
        // which selects the trial-ended wording instead.
        val why = SolmeTixLicense.license(this)?.takeIf { !it.ok }?.error
        // Entering a key calls showKeyDialog with a callback that runs checkLicense again. Cancel
        // also calls it, so the dialog comes back until a valid key passes or the user exits. The
        // buy button finishes the activity even when no browser opens the link, because
        // runCatching swallows the launch failure.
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
        // A multi-line field with suggestions turned off, so a whole pasted email fits.
        // SolmeTixLicense.enter gets the raw text.
        val input = EditText(this).apply {
            hint = "HP1-…"; minLines = 4; gravity = Gravity.TOP
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        // 16 dp converted to pixels, e.g. 48 px at density 3.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val wrap = FrameLayout(this).apply { setPadding(pad, pad / 2, pad, 0); addView(input) }
        // The positive button gets a null listener here and a real one after show(). That way a
        // bad key keeps the dialog open instead of closing it.
        val dialog = AlertDialog.Builder(this).setTitle("Enter your key")
            .setMessage("Paste the key from your email (it starts with HP1-). You can paste the whole email - the key is found in it.")
            .setView(wrap).setCancelable(false)
            .setPositiveButton("Save", null)
            .setNegativeButton("Cancel") { _, _ -> done() }.show()
        // getButton works only after show(), so this line must follow it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val lic = SolmeTixLicense.enter(this, input.text.toString())
            // The error appears on the field itself, and the dialog stays up for another try.
            if (!lic.ok) { input.error = lic.error; return@setOnClickListener }
            dialog.dismiss()
            toast("Thank you! SolmeTix is licensed to ${lic.licensedTo}")
            // Home is redrawn so its License line shows the new holder and expiry.
            if (page == Page.HOME && !navigating) showHome()
            // done runs last, after dismissal, so a re-check in checkLicense sees the new key.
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

    /**
     * Runs once when the map is ready. It sets the camera and UI, loads the style, then wires the
     * camera, tap and long-press listeners.
     */
    private fun onMapReady(m: MapLibreMap) {
        map = m
        // The same resource flag picks the night style here and the label colors in setupLayers.
        val dark = resources.getBoolean(R.bool.night)
        m.uiSettings.apply {
            isCompassEnabled = true
            isRotateGesturesEnabled = true
            // The compass sits 130 dp from the top, clear of the search bar and chips.
            setCompassMargins(0, ui.dp(130), ui.dp(12), 0)
        }
        // A fixed wide start view. onMyLocation replaces it with zoom 12 on the first fix when no
        // route exists.
        m.cameraPosition = CameraPosition.Builder().target(MapLatLng(39.5, -98.35)).zoom(3.5).build()

        // Sources and layers can only be added once the style has loaded, so all drawing waits for
        // this callback.
        m.setStyle(
            Style.Builder().fromUri(
                if (dark) "https://tiles.openfreemap.org/styles/dark" else "https://tiles.openfreemap.org/styles/liberty"
            )
        ) { s ->
            style = s
            // Layers first, then the puck, then the data. drawEverything writes into the sources
            // that setupLayers just created.
            setupLayers(s)
            enablePuck()
            drawEverything()
            // If a guidance session is already running (for example, after recreation), the nav
            // layout is applied now that the map can draw.
            NavSession.state.value?.let { render(it) }
        }
        // Only a user gesture stops following. Programmatic moves from followCamera report a
        // different reason and leave it on.
        m.addOnCameraMoveStartedListener { r -> if (r == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) following = false }
        // Each loader checks its own cached box, so most camera stops fetch nothing.
        m.addOnCameraIdleListener { maybeLoadHazards(); drawLimits(false); drawTruckPlaces(false) }
        // Returns true when a drawn feature was hit, which consumes the tap.
        m.addOnMapClickListener { onMapTap(it) }
        // Long-press a spot to drop a pin there and open it as a place.
        m.addOnMapLongClickListener { ll ->
            showPlace(Poi("pin:${ll.latitude},${ll.longitude}", "Dropped pin",
                String.format(Locale.US, "%.5f, %.5f", ll.latitude, ll.longitude),
                LatLng(ll.latitude, ll.longitude), Category.PLACE)) { showCurrentHome() }
            // True consumes the long press.
            true
        }
        // Deferred to the view's message queue, so it runs after layout.
        topBar.post { updateMapPadding() }
        // Asked after the map is ready, so startLocation's enablePuck call finds both map and
        // style.
        ensurePermissions()
    }

    /**
     * Adds every source and layer once per style load. Layers added later draw on top: satellite,
     * traffic, limit lines, route casing and line, hazards, limit signs, truck places, search
     * pins, then trip markers.
     */
    private fun setupLayers(s: Style) {
        // Icon images must be registered before symbol layers refer to them by name.
        MapIcons.addTo(s, this)

        // Satellite photos from Esri's World Imagery tiles, placed under the labels so road names
        // still show.
        val esriUrl = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}"
        // A 256 px tiled raster with zoom capped at 19.
        val rasterSet = TileSet("2.1.0", esriUrl).apply { attribution = "Imagery © Esri, Maxar, Earthstar Geographics"; maxZoom = 19f }
        // The source id "satellite" must match the layer below and setSatellite's lookup of
        // "satellite-layer".
        s.addSource(RasterSource("satellite", rasterSet, 256))
        // Visibility comes from the stored setting, so satellite survives a style reload.
        val satLayer = RasterLayer("satellite-layer", "satellite").withProperties(
                PropertyFactory.visibility(if (satelliteOn) "visible" else "none"))
        // Place it beneath the first symbol layer so the labels still draw on top when it's on
        // (otherwise the photo covers the place names entirely).
        s.layers.firstOrNull { it is SymbolLayer }?.id?.let { s.addLayerBelow(satLayer, it) } ?: s.addLayer(satLayer)

        // Live traffic flow tiles (HERE only) - a standard raster overlay, under the route line and
        // truck markers so navigation stays on top.
        if (Router.usesHere) {
            // The tile URL carries the API key from setting(), with BuildConfig.HERE_API_KEY as
            // the fallback.
            val trafficUrl = "https://traffic.maps.hereapi.com/v3/flow/mc/{z}/{x}/{y}/png?apiKey=" + setting("HERE_API_KEY", BuildConfig.HERE_API_KEY)
            s.addSource(RasterSource("traffic", TileSet("2.1.0", trafficUrl), 256))
            // Added only when Router.usesHere, so setTraffic's getLayer finds nothing otherwise
            // and its visibility call does nothing.
            s.addLayer(RasterLayer("traffic-layer", "traffic").withProperties(
                    PropertyFactory.visibility(if (trafficOn) "visible" else "none"),
                    PropertyFactory.rasterOpacity(0.8f)))
        }
        // Sign images are added before the limit-signs layer, which picks icons by the "icon"
        // property.
        MapIcons.addSigns(s, this)

        // Posted road limits: a dashed colored line over the road, under the route and markers.
        s.addSource(GeoJsonSource("limit-lines"))
        // The line color comes from each feature's "color" property, set in drawLimits. The 2 and
        // 1.2 dash pattern separates these lines from the solid route.
        s.addLayer(LineLayer("limit-lines-layer", "limit-lines").withProperties(
            PropertyFactory.lineColor(Expression.get("color")), PropertyFactory.lineWidth(5f),
            PropertyFactory.lineOpacity(0.7f), PropertyFactory.lineDasharray(arrayOf(2f, 1.2f)),
            PropertyFactory.lineCap(Property.LINE_CAP_BUTT),
        ).apply { minZoom = LIMITS_MIN_ZOOM.toFloat() })

        // Route: a casing under the line.
        s.addSource(GeoJsonSource("route"))
        // The casing is 11 px wide and the line above it 7 px, which leaves a 2 px border on each
        // side.
        s.addLayer(LineLayer("route-casing", "route").withProperties(
            PropertyFactory.lineColor(ui.color(R.color.route_casing)), PropertyFactory.lineWidth(11f),
            PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
            PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)))
        // Added after the casing, so it draws on top of it.
        s.addLayer(LineLayer("route-line", "route").withProperties(
            PropertyFactory.lineColor(ui.color(R.color.route)), PropertyFactory.lineWidth(7f),
            PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
            PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)))

        // Hazard pins
        s.addSource(GeoJsonSource("hazards"))
        // Overlap allowed and placement ignored, so every hazard pin shows even in clusters.
        s.addLayer(SymbolLayer("hazards-layer", "hazards").withProperties(
            PropertyFactory.iconImage("pin-hazard"), PropertyFactory.iconAllowOverlap(true), PropertyFactory.iconIgnorePlacement(true)))

        // Posted-limit signs show from street zoom; the lowest rank is placed first so it wins
        // when signs collide.
        s.addSource(GeoJsonSource("limit-signs"))
        // Signs may not overlap. symbolSortKey places lower "rank" first, so a sign that blocks
        // this truck (rank 0) wins a collision with one that does not (rank 1).
        s.addLayer(SymbolLayer("limit-signs-layer", "limit-signs").withProperties(
            PropertyFactory.iconImage(Expression.get("icon")), PropertyFactory.iconAllowOverlap(false),
            PropertyFactory.symbolSortKey(Expression.get("rank"))).apply { minZoom = LIMITS_MIN_ZOOM.toFloat() })

        // Truck places. Icons turn on wide, but the name label only shows up close (a zoom step),
        // so the map isn't covered in text when zoomed out. Collision detection thins the icons.
        val labelCol = if (resources.getBoolean(R.bool.night)) Color.WHITE else Color.BLACK
        // Halo color is the opposite of the label color, so names read over any basemap.
        val labelHalo = if (resources.getBoolean(R.bool.night)) Color.BLACK else Color.WHITE
        // Written by drawTruckPlaces. Each feature carries icon, label, idx and rank properties.
        s.addSource(GeoJsonSource("truck-places"))
        // The step expression gives an empty label below zoom 12.5 and the "label" property from
        // 12.5 up. Icons still collide, so rank 0 truck stops place before rank 2 parking.
        s.addLayer(SymbolLayer("truck-places-layer", "truck-places").withProperties(
            PropertyFactory.iconImage(Expression.get("icon")), PropertyFactory.iconSize(0.85f),
            PropertyFactory.iconAllowOverlap(false), PropertyFactory.symbolSortKey(Expression.get("rank")),
            PropertyFactory.textField(Expression.step(Expression.zoom(), Expression.literal(""),
                Expression.stop(12.5, Expression.get("label")))),
            PropertyFactory.textFont(arrayOf("Noto Sans Regular")), PropertyFactory.textSize(11f),
            PropertyFactory.textOffset(arrayOf(0f, 1.4f)), PropertyFactory.textAnchor("top"),
            PropertyFactory.textColor(labelCol), PropertyFactory.textHaloColor(labelHalo),
            PropertyFactory.textHaloWidth(1.5f), PropertyFactory.textOptional(true),
        ).apply { minZoom = TRUCK_PLACES_MIN_ZOOM.toFloat() })

        // Places layer. Its icons always draw, even where they overlap; the labels are optional.
        s.addSource(GeoJsonSource("pois"))
        // Search pins always draw. Their optional labels hide first when space runs out.
        s.addLayer(SymbolLayer("pois-layer", "pois").withProperties(
            PropertyFactory.iconImage(Expression.get("icon")), PropertyFactory.iconAllowOverlap(true),
            PropertyFactory.iconIgnorePlacement(true), PropertyFactory.textField(Expression.get("label")),
            PropertyFactory.textFont(arrayOf("Noto Sans Regular")), PropertyFactory.textSize(12f),
            PropertyFactory.textOffset(arrayOf(0f, 1.5f)), PropertyFactory.textAnchor("top"),
            PropertyFactory.textColor(labelCol), PropertyFactory.textHaloColor(labelHalo),
            PropertyFactory.textHaloWidth(1.5f), PropertyFactory.textOptional(true)))

        // Trip markers (stops, destination, HOS pins) are added last, so they draw above
        // everything else.
        s.addSource(GeoJsonSource("trip"))
        s.addLayer(SymbolLayer("trip-layer", "trip").withProperties(PropertyFactory.iconImage(Expression.get("icon")),
            PropertyFactory.iconAllowOverlap(true), PropertyFactory.iconIgnorePlacement(true)))
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Lifecycle
    // ─────────────────────────────────────────────────────────────────────────

    override fun onStart() { super.onStart(); mapView.onStart(); if (locationStarted) { locationStarted = false; startLocation() } }
    /**
     * Resume and pause are forwarded to the map view in the usual order.
     */
    override fun onResume() { super.onResume(); mapView.onResume() }
    /**
     * The map view pauses before the activity's own onPause runs.
     */
    override fun onPause() { mapView.onPause(); super.onPause() }
    /**
     * Location updates are removed whenever the screen stops. onStart registers them again.
     */
    override fun onStop() { lm.removeUpdates(locationListener); mapView.onStop(); super.onStop() }
    override fun onLowMemory() { super.onLowMemory(); mapView.onLowMemory() }
    /**
     * The test speech engine is shut down before the map view is destroyed.
     */
    override fun onDestroy() {
        testTts?.shutdown()
        mapView.onDestroy(); super.onDestroy()
    }


    /** Saves the voice style, plays the sample line in it, and redraws the home page. */
    private fun setVoiceStyle(s: String) {
        // The voice style is saved first, so the test line and the home buttons both read the new
        // value.
        Voice.setStyle(this, s)
        sayTest()
        showHome()
    }

    /** Speaks a sample line in the chosen voice. */
    private fun sayTest() {
        // Spoken by both the first call and later calls.
        val sample = "In half a mile, keep right to take exit 1 37 toward Davenport."
        // An engine that already exists is reused. If its init has not finished, the call returns
        // without speaking.
        testTts?.let { tts ->
            if (testTtsReady) { Voice.configure(tts, this); tts.speak(sample, TextToSpeech.QUEUE_FLUSH, Voice.params(), "test") }
            // Returns whether or not it spoke, so a second engine is never created.
            return
        }
        // The first call creates the engine. Its init callback then speaks the sample once setup
        // succeeds.
        testTts = TextToSpeech(this) { st ->
            if (st == TextToSpeech.SUCCESS) {
                testTtsReady = true
                // Voice.configure runs on every speak, so rate and style changes apply to the next
                // test.
                testTts?.let { Voice.configure(it, this); it.speak(sample, TextToSpeech.QUEUE_FLUSH, Voice.params(), "test") }
            } else toast("This phone has no text-to-speech voice installed")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The map view's camera state goes into the same bundle the activity gets back in
        // onCreate.
        mapView.onSaveInstanceState(outState)
    }


    /**
     * Either fine or coarse permission is enough for location.
     */
    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Asks for the missing location and notification permissions together. */
    private fun ensurePermissions() {
        // have is read once and decides both whether to start location now and whether to ask for
        // it.
        val have = hasLocationPermission()
        val needed = mutableListOf<String>()
        if (!have) {
            needed += Manifest.permission.ACCESS_FINE_LOCATION
            needed += Manifest.permission.ACCESS_COARSE_LOCATION
        }
        // The notification permission is a runtime request only from API 33, so older devices
        // never ask for it.
        if (android.os.Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            needed += Manifest.permission.POST_NOTIFICATIONS
        }
        // Already-granted location starts at once. The launcher below then asks only for what is
        // missing.
        if (have) startLocation()
        // A single request covers location and notifications, so the system shows one sequence of
        // prompts.
        if (needed.isNotEmpty()) permissionLauncher.launch(needed.toTypedArray())
    }

    private fun startLocation() {
        // Guarded so that onStart, the permission callback and ensurePermissions can all call it
        // safely more than once.
        if (locationStarted || !hasLocationPermission()) return
        locationStarted = true
        // Show the newest last-known fix right away.
        val last = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
        // The newest last-known fix across both providers is shown at once, before the first live
        // update.
        last?.let { onMyLocation(it) }
        // Request updates from both the GPS and the network provider.
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            // runCatching keeps a disabled or missing provider from stopping the loop.
            runCatching {
                if (lm.isProviderEnabled(provider)) {
                    // Updates come at most every 2 s and every 5 m, delivered on the main looper
                    // so onMyLocation can touch views.
                    lm.requestLocationUpdates(
                        provider, 2_000L, 5f, locationListener, Looper.getMainLooper()
                    )
                }
            }
        }
        // The puck turns on now if the map and style are already loaded.
        enablePuck()
    }

    /** Raw location fix: updates the puck and, when not navigating, the camera. */
    private fun onMyLocation(loc: Location) {
        // Provider coalescing: skip a network fix that arrives within 15 s of a GPS fix.
        val prev = lastLocation
        // Example: a GPS fix at t=100,000 ms and a network fix at 110,000 ms are 10 s apart, so
        // the network fix is dropped. At 120,000 ms it is accepted.
        if (prev != null && loc.provider == "network" && prev.provider == "gps" &&
            loc.time - prev.time < 15_000L
        ) return
        // Accepted fixes are stored even while navigating, so here() and recenter have a position.
        lastLocation = loc
        // While navigating, render moves the puck and camera from session state instead.
        if (navigating) return
        // While moving, render the puck in GPS mode and push each fix to it.
        val moving = loc.speed > DRIVING_MPS
        // runCatching covers calls made while the location component is not ready.
        runCatching {
            map?.locationComponent?.let { lc ->
                if (lc.isLocationComponentActivated) {
                    val mode = if (moving) RenderMode.GPS
                    else RenderMode.NORMAL
                    // The render mode is set only when it changes, so each fix does not reset the
                    // puck.
                    if (lc.renderMode != mode) lc.renderMode = mode
                    // The fix is pushed by hand because the component runs without its own
                    // location engine.
                    lc.forceLocationUpdate(loc)
                }
            }
        }
        // Only the very first fix jumps the camera, and only when no route is on screen, so trip
        // previews are not pulled away.
        if (prev == null && route == null) {
            // First fix: center the map on it.
            map?.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    MapLatLng(loc.latitude, loc.longitude), 12.0
                )
            )
        } else if (moving && following && route == null && page == Page.HOME) {
            // Moving on the home page: keep the camera following.
            followCamera(loc)
        }
    }

    /**
     * Needs style, map and permission. Each of its callers (style load, startLocation, entering
     * and leaving nav) may come first, so it waits until all three exist.
     */
    private fun enablePuck() {
        val s = style ?: return
        val m = map ?: return
        if (!hasLocationPermission()) return
        runCatching {
            val lc = m.locationComponent
            if (!lc.isLocationComponentActivated) {
                // The default engine is off. Positions come only from forceLocationUpdate, fed by
                // onMyLocation and render.
                lc.activateLocationComponent(
                    LocationComponentActivationOptions.builder(this, s)
                        .useDefaultLocationEngine(false)
                        .build()
                )
            }
            lc.isLocationComponentEnabled = true
            lc.cameraMode = CameraMode.NONE   // the camera is moved by this activity
            // GPS rendering while navigating, normal otherwise.
            lc.renderMode = if (navigating) RenderMode.GPS else RenderMode.NORMAL
            // The stored fix is re-applied, so the puck appears at once after activation.
            lastLocation?.let { lc.forceLocationUpdate(it) }
        }
    }

    /**
     * Prefers the guidance session's position, then the last raw fix. Null when neither exists.
     */
    private fun here(): LatLng? {
        val loc = NavSession.state.value?.location ?: lastLocation
        return loc?.let { LatLng(it.latitude, it.longitude) }
    }

    /**
     * Null before the map is ready.
     */
    private fun mapCenter(): LatLng? {
        val t = map?.cameraPosition?.target ?: return null
        return LatLng(t.latitude, t.longitude)
    }

    /**
     * Three cases: while navigating it follows the session position, while moving with no route it
     * follows the fix, otherwise it animates to a flat zoom-13 view of the last fix.
     */
    private fun recenter() {
        // Turned on first, so render's next fix keeps the camera on the truck.
        following = true
        val navLoc = NavSession.state.value?.location
        if (navigating && navLoc != null) {
            followCamera(navLoc)
            return
        }
        val loc = lastLocation
        if (loc == null) { toast("Waiting for GPS…"); return }
        // Same 4 m/s threshold as onMyLocation.
        if (loc.speed > DRIVING_MPS && route == null) {
            // Moving: follow instead of a fixed view.
            followCamera(loc)
            return
        }
        val m = map ?: return
        // In truck-up the current bearing is kept; north-up resets to 0. Tilt and padding are
        // cleared in both.
        m.animateCamera(CameraUpdateFactory.newCameraPosition(
            CameraPosition.Builder()
                .target(MapLatLng(loc.latitude, loc.longitude))
                .zoom(13.0)
                .tilt(0.0)
                .bearing(if (AppSettings.truckUp(this)) m.cameraPosition.bearing else 0.0)
                .padding(0.0, 0.0, 0.0, 0.0).build()
        ))
    }

    /**
     * Collapsed by default. expand opens it up to maxHeight.
     */
    private fun showSheet(expand: Boolean = false) {
        // Reset the scroll so each screen opens at its top.
        (ui.parent.parent as? NestedScrollView)?.scrollTo(0, 0)
        // The sheet can only be hidden while navigating.
        sheetBehavior.isHideable = navigating
        // Hideable is set before the state, so collapsing never goes to hidden outside navigation.
        sheetBehavior.state = if (expand) BottomSheetBehavior.STATE_EXPANDED
            else BottomSheetBehavior.STATE_COLLAPSED
    }

    internal fun showCurrentHome() {
        // A planned but not started trip counts as home, so back and close return to its preview.
        if (route != null && !navigating) showTrip() else showHome()
    }

    // home screen

    private fun showHome() {
        // Resets page, place and result pins, then builds the home cards: saved places, HOS clocks
        // (when on), truck, community, voice, options, map data and tips.
        page = Page.HOME; currentPlace = null
        results = emptyList(); drawPois(emptyList())
        ui.clear()
        ui.title("Where are you hauling?", "Search above or tap a category")
        val saved = SavedPlaces.all(this)
        if (saved.isNotEmpty()) {
            ui.card { c ->
                ui.text("⭐  Saved places", bold = true, parent = c)
                // Blank addresses are dropped, so the row shows no empty subtitle.
                for (s in saved) ui.row(s.name, s.address.takeIf { it.isNotBlank() }, glyph = "★", parent = c) { openSaved(s) }
            }
        }
        // The clock is loaded even when HOS is off, though only used when it is on.
        val hos = HosClock.load(this)
        if (AppSettings.hosOn(this)) ui.card { c ->
            ui.text("Hours of service", bold = true, parent = c)
            ui.stats(arrayOf(
                Fmt.hhmm(hos.driveLeftSec) to "Drive left",
                Fmt.hhmm(hos.shiftLeftSec) to "Shift left",
                Fmt.hhmm(hos.breakDueSec) to "Break due in"), c)
            ui.text("Updated ${Fmt.ago(hos.updatedAt)} • planning aid only, your ELD is the record", 12f, R.color.text_dim, top = 6, parent = c)
            ui.buttons(arrayOf(
                SheetUi.Btn("Edit") { editHos() },
                SheetUi.Btn("New day") { HosClock.freshDay().save(this); showHome() },
                SheetUi.Btn("Took break") { HosClock.load(this).tookBreak().save(this); showHome() }), c)
        }
        val truck = TruckProfile.load(this)
        ui.card({ openProfile() }) { c ->
            ui.text("🚚  Your truck", bold = true, parent = c)
            // The summary's "Routed for " prefix is removed for this card. showTrip shows the full
            // summary.
            ui.text(truck.summary().removePrefix("Routed for "), color = R.color.text_dim, parent = c)
            ui.text("Tap to change", 12f, R.color.primary, parent = c)
        }
        ui.card { c ->
            ui.text("👥  Driver community", bold = true, parent = c)
            ui.text(if (community.shared)
                    "Your reports, fuel prices and reviews are shared with other SolmeTix drivers."
                else
                    "Reports, fuel prices and reviews are saved on this phone. Set up the free shared server (server/README.md) so drivers see each other's reports.",
                13f, R.color.text_dim, parent = c)
            // Tapping this line opens editDriverName. A blank stored name shows as "Driver".
            ui.text("Name on reviews: ${community.driverName.ifBlank { "Driver" }}  (tap to change)", 13f, R.color.primary, top = 6, parent = c)
                .setOnClickListener { editDriverName() }
        }
        ui.card { c ->
            ui.text("🔊  Voice", bold = true, parent = c)
            val mutedNow = Voice.muted(this)
            ui.text(if (mutedNow) "Muted. Directions and alerts show on screen only."
                else "Speed: ${Voice.speedLabel(this)}. Plays on your media volume.",
                13f, if (mutedNow) R.color.warn else R.color.text_dim, parent = c)
            ui.buttons(arrayOf(
                SheetUi.Btn("🔊  Voice on", !mutedNow) { setMuted(false) },
                SheetUi.Btn("🔇  Mute", mutedNow) { setMuted(true) }), c)
            val speedBtns = ArrayList<SheetUi.Btn>()
            // Each speed button is marked selected when its label matches the saved speed. Tapping
            // one saves the rate, speaks the test and redraws.
            for ((label, rate) in Voice.SPEEDS)
                speedBtns.add(SheetUi.Btn(label, label == Voice.speedLabel(this)) {
                    Voice.setRate(this, rate); sayTest(); showHome() })
            speedBtns.add(SheetUi.Btn("Test") { sayTest() })
            ui.buttons(speedBtns.toTypedArray(), c)
            ui.buttons(arrayOf(
                SheetUi.Btn("Standard voice", Voice.style(this) == "Standard") { setVoiceStyle("Standard") },
                SheetUi.Btn("Deep & laid-back", Voice.style(this) == "Deep") { setVoiceStyle("Deep") }), c)
        }
        ui.card { c ->
            ui.text("⚙  Options", bold = true, parent = c)
            val hosOn = AppSettings.hosOn(this)
            ui.text("Hours of service: ${if (hosOn) "on" else "off"}", parent = c)
            ui.text(if (hosOn) "Clocks, break planning and HOS voice warnings"
                else "No clocks, break planning or HOS warnings", 13f, R.color.text_dim, parent = c)
            ui.buttons(arrayOf(
                SheetUi.Btn("On", hosOn) { setHos(true) },
                SheetUi.Btn("Off", !hosOn) { setHos(false) }), c)
            val headUp = AppSettings.truckUp(this)
            ui.text("Map direction while driving", top = 10, parent = c)
            ui.text(if (headUp) "The way you're headed is always up" else "North is always up",
                13f, R.color.text_dim, parent = c)
            ui.buttons(arrayOf(
                SheetUi.Btn("Truck up", headUp) { setTruckUp(true) },
                SheetUi.Btn("North up", !headUp) { setTruckUp(false) }), c)
            val lic = SolmeTixLicense.license(this)
            ui.text("License", top = 10, parent = c)
            // A valid key shows the holder and expiry. Otherwise the trial's days left are shown.
            ui.text(if (lic != null && lic.ok)
                    "Licensed to ${lic.licensedTo} - good through ${HeirloomKey.dateText(lic.expiresDays)}"
                else
                    "Free trial: ${SolmeTixLicense.daysLeft(this)} days left (\$69 a year after that)",
                13f, R.color.text_dim, parent = c)
            ui.buttons(arrayOf(SheetUi.Btn(
                if (lic != null && lic.ok) "Enter a new key" else "Enter Your Key") { showKeyDialog() }), c)
        }
        ui.card { c ->
            ui.text("🗺  Map data", bold = true, parent = c)
            // Formatted with thousands separators, e.g. 12345 → "12,345". With no built-in data
            // the text says places load as you search.
            val built = places.builtInCount
            val builtText = if (built > 0)
                "${"%,d".format(Locale.US, built)} truck places built in" +
                    places.dataDate.let { if (it.isBlank()) "" else " (from $it)" } + ". Works with no signal."
            else
                "Truck places load from OpenStreetMap as you search."
            ui.text("$builtText\nRoutes: " + if (Router.usesHere)
                "HERE truck routing with live traffic." else "OpenStreetMap truck routing (free).",
                13f, R.color.text_dim, parent = c)
            ui.text("Map © OpenStreetMap contributors • OpenFreeMap", 11f, R.color.text_dim, top = 4, parent = c)
        }
        ui.text("Tips: press and hold the map to drop a pin at a shipper or receiver gate."
            + " Tap ⚠ to report police, a crash or construction for other drivers.", 13f, R.color.text_dim, top = 12)
        showSheet()
    }

    /** The grey line under a result: distance, ETA, rating, latest report, parking, origin. */
    private fun resultSubline(p: Poi): String {
        // Each part is appended in order and joined with " • ".
        val parts = ArrayList<String>()
        // Distance along the route while a session is running. Null otherwise.
        val navAlong = NavSession.state.value?.update?.alongM
        if (p.alongM != null) {
            // Example: a place at 50,000 m along the route with the truck at 42,000 m is shown as
            // 8,000 m ahead. Without a session, navAlong counts as 0 and the text becomes "Mile
            // N".
            val ahead = p.alongM - (navAlong ?: 0.0)
            parts += if (navAlong != null) {
                "${Fmt.distance(ahead)} ahead"
            } else {
                "Mile ${Fmt.miles(p.alongM).removeSuffix(" mi")}"
            }
            // Only mention the detour when the place is more than 400 m off the route.
            p.offRouteM?.let { if (it > 400.0) parts += "${Fmt.distance(it)} off route" }
            // The ETA subtracts the route time at the truck's point from the time at the place.
            // Example: 3,600 s minus 1,200 s gives 2,400 s, shown as a clock 40 minutes from now.
            // Places already passed give no ETA.
            route?.let { r ->
                p.routeIndex?.let { i ->
                    val t = r.timeAtSec[i] -
                        (NavSession.state.value?.update?.let { u -> r.timeAtSec[u.pointIndex] } ?: 0.0)
                    if (t > 0.0) parts += "~" + Fmt.clock(System.currentTimeMillis() + (1000 * t).toLong())
                }
            }
        } else {
            // Places not on a route get straight-line distance from the user instead.
            here()?.let { parts += "${Fmt.distance(Geo.meters(it, p.location))} away" }
        }
        ratings[p.id]?.let {
            parts += String.format(Locale.US, "\u2605 %.1f (%d)", it.average, it.count)
        }
        // Only the newest report is shown.
        statuses[p.id]?.firstOrNull()?.let {
            parts += "${it.value} \u2022 ${Fmt.ago(it.atMs)}"
        }
        // Spot counts appear only for categories that allow parking.
        if (p.truckSpots != null && p.category.canPark) parts += "${p.truckSpots} spots"
        if (p.addedByDriver) parts += "Added by a driver"
        return parts.joinToString(" \u2022 ")
    }

    /** Results as found, or with priced stations first, cheapest diesel leading. */
    private fun sortedResults(): List<Poi> {
        // With price sort off, the list keeps the order it was found in.
        if (!sortByPrice) return results
        // partition keeps the original order inside each half. Unpriced stations follow all priced
        // ones in their found order.
        val (priced, rest) = results.partition { prices[it.id] != null }
        // Example: prices 3.95, none, 3.79 → 3.79 first, then 3.95, then the unpriced one.
        return priced.sortedBy { prices[it.id]!!.diesel } + rest
    }

    /**
     * Rebuilds the results page from results, sortByPrice and the maps of prices, ratings and
     * statuses, then redraws the pins to match.
     */
    fun showResults() {
        page = Page.RESULTS
        currentPlace = null
        ui.clear()
        // The title's close action returns to the trip preview or home.
        ui.title(resultsTitle, resultsSub) { showCurrentHome() }
        if (resultsChip?.fuel == true) {
            // The chip toggles the sort and rebuilds the whole page.
            ui.chips(listOf(if (sortByPrice) "\u2713 Cheapest diesel first" else "Sort by diesel price")) {
                sortByPrice = !sortByPrice
                showResults()
            }
        }
        if (results.isEmpty()) {
            ui.text("Nothing found here.", color = R.color.text_dim, top = 8)
        }
        for (p in sortedResults()) {
            val price = prices[p.id]?.let { String.format(Locale.US, "\$%.3f", it.diesel) }
            ui.row(p.name, resultSubline(p), price, glyph = p.category.glyph) {
                // A result's back action returns to this list.
                showPlace(p) { showResults() }
            }
            ui.divider()
        }
        // Refreshing the area makes sense only for a category search with no route.
        if (route == null && resultsChip != null) {
            ui.text("Missing something? Check OpenStreetMap for newer places here", 13f, R.color.primary, top = 10)
                .setOnClickListener { refreshHere() }
        }
        drawPois(results)
        // The sheet expands only when there is something to list.
        showSheet(results.isNotEmpty())
    }

    /** Fetches reports, prices and ratings for the given places, then runs [then]. */
    fun loadCommunityFor(list: List<Poi>, then: () -> Unit) {
        // An empty list returns at once and never runs then.
        if (list.isEmpty()) return
        val ids = list.map { it.id }
        lifecycleScope.launch { runCommunityLoad(ids, then) }
    }

  /** Place / stop detail: info, every action, driver reports, price and reviews. */
  internal fun showPlace(p: Poi, back: () -> Unit) {
    // Records page, back action and place, then builds the detail page. PLACE-category entries
    // (search hits, dropped pins) get an add-place offer; every other category gets report, price
    // and review cards.
    page = Page.PLACE
    placeBack = back
    currentPlace = p
    ui.clear()
    // offer is true for the plain PLACE category. Those skip the subtitle and community cards and
    // get the add-place link.
    val offer = p.category == Category.PLACE
    ui.title(
      p.name,
      if (offer) null else p.category.label,
      back,
    )
    if (p.address.isNotBlank()) ui.text(p.address, color = R.color.text_dim)

    // Known facts: hours, diesel price, rating. "Usually has" is never one of them.
    val facts = buildList {
      prices[p.id]?.let { add("Diesel \$%.3f".format(Locale.US, it.diesel)) }
      ratings[p.id]?.let { add("★ %.1f (%d)".format(Locale.US, it.average, it.count)) }
      // "24/7" gets its own wording. Any other value is shown raw.
      p.hours?.let { add(if (it == "24/7") "Open 24/7" else "Hours: $it") }
    }
    if (facts.isNotEmpty()) ui.text(facts.joinToString("   "), bold = true, top = 8)

    if (p.amenities.isNotEmpty() || p.truckSpots != null) {
      val spots = p.truckSpots?.let { "$it truck spots" }
      // The spot count comes first, before the listed amenities.
      ui.text((listOfNotNull(spots) + p.amenities).joinToString(" • "), size = 14f)
    }
    p.usualAmenities?.let { ui.text("Usually has: $it", 14f, R.color.text_dim) }
    p.alongM?.let { ui.text("Mile ${Fmt.miles(it).removeSuffix(" mi")} of your route", 14f, R.color.text_dim) }
    if (p.addedByDriver) ui.text("Added by a driver", 13f, R.color.warn)

    // The main action depends on whether a trip is running.
    val tripRunning = tripDest != null || navigating
    ui.buttons(buildList {
      if (navigating) {
        // While driving, the only trip action is inserting this place as the next stop.
        add(SheetUi.Btn("Add stop & go", primary = true) { addStopWhileDriving(p) })
      } else {
        // With a trip, "New trip here" replaces it through goTo, which clears the old stops.
        add(SheetUi.Btn(if (tripRunning) "New trip here" else "Directions", primary = true) { goTo(p) })
        if (tripRunning) add(SheetUi.Btn("Add stop") { addStop(p) })
      }
      p.phone?.let { num ->
        add(SheetUi.Btn("Call") {
          // Opens the dialer with the number filled in, without placing the call.
          startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$num")))
        })
      }
    }.toTypedArray())
    // Save this exact spot.
    SavedPlaces.find(this, p).let { saved ->
      if (saved == null) {
        ui.buttons(arrayOf(
          SheetUi.Btn("☆  Save this place") { saveDialog(p, back) },
        ))
      } else {
        ui.text("★  Saved as \"${saved.name}\"", color = R.color.primary,
          bold = true, top = 8)
        ui.buttons(arrayOf(
          SheetUi.Btn("Rename") { saveDialog(p, back) },
          SheetUi.Btn("Remove from saved") {
            // After removal the page is rebuilt with the same back action, so the save button
            // returns.
            SavedPlaces.remove(this, saved); toast("Removed from saved places"); showPlace(p, back)
          },
        ))
      }
    }
    if (offer) {
      ui.text("Is this a truck stop, parking or weigh station the map is missing? " +
        "Add it for other drivers",
        13f, R.color.primary, top = 12).setOnClickListener { addPlaceDialog(p.location) }
    }

    if (!offer) {
      ui.card { c ->
        ui.text("Driver reports", bold = true, parent = c)
        val reports = statuses[p.id].orEmpty()
        if (reports.isEmpty()) ui.text("No recent reports", color = R.color.text_dim, parent = c)
        reports.forEach { ui.text("${it.value} • ${Fmt.ago(it.atMs)}", color = R.color.warn, bold = true, parent = c) }
        val choices = Community.choicesFor(p.category)
        // The chip index picks the matching (kind, label) pair in showPlaceChoice.
        ui.chips(choices.map { it.second }, c) { showPlaceChoice(p, choices, back, it) }
        ui.text(
          if (community.shared) "Shared with other drivers" else "Saved on this phone",
          12f, R.color.text_dim, parent = c,
        )
      }
      if (p.category.fuel) ui.card { c ->
        ui.text("Diesel price", bold = true, parent = c)
        prices[p.id]?.let { price ->
          val def = price.def?.let { "   DEF \$%.2f".format(Locale.US, it) } ?: ""
          ui.text("\$%.3f /gal%s".format(Locale.US, price.diesel, def),
            22f, R.color.price, bold = true, parent = c)
          ui.text("Reported ${Fmt.agoLong(price.atMs)}", 12f, R.color.text_dim, parent = c)
        } ?: ui.text("No price reported yet", color = R.color.text_dim, parent = c)
        ui.buttons(arrayOf(SheetUi.Btn("Update price") { priceDialog(p) }), c)
      }
      ui.card { c ->
        val avg = ratings[p.id]?.let {
          "Reviews  ★ %.1f (%d)".format(Locale.US, it.average, it.count)
        } ?: "Reviews"
        ui.text(avg, bold = true, parent = c)
        // Review rows are added later into this container, so loading does not rebuild the whole
        // page.
        val box = LinearLayout(this).also { it.orientation = LinearLayout.VERTICAL }
        c.addView(box)
        ui.text("Loading…", 13f, R.color.text_dim, parent = box)
        ui.buttons(arrayOf(SheetUi.Btn("Write a review") { reviewDialog(p) }), c)
        // The list is filled in when it arrives.
        lifecycleScope.launch { loadReviews(p, reviewsBox = box) }
      }
      p.website?.let { site ->
        ui.text(site, 13f, R.color.primary, top = 10)
          .setOnClickListener {
            runCatching {
              startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse(if (site.startsWith("http")) site else "https://$site")))
            }
          }
      }
    }

    // Keep this place drawn on the map while reading it, unless the current results
    // already contain it.
    if (offer) drawPois(listOf(p)) else if (page == Page.PLACE && results.none { it.id == p.id }) drawPois(listOf(p))
    // The camera centers on the place without changing zoom.
    map?.animateCamera(CameraUpdateFactory.newLatLng(
      MapLatLng(p.location.latitude, p.location.longitude)))
    showSheet(false)
    // refreshPlace runs after the page is drawn and only for non-PLACE entries.
    if (!offer) lifecycleScope.launch { refreshPlace(this@MainActivity, p, back) }
  }

  private suspend fun loadReviews(p: Poi, reviewsBox: LinearLayout) {
    // The box is cleared first, so the placeholder added by showPlace is not doubled.
    reviewsBox.removeAllViews()
    ui.text("Loading…", 13f, R.color.text_dim, parent = reviewsBox)
    ShowPlaceReviews(this, p, reviewsBox).run()
  }

    /** Sends the chosen status report for the place, then shows the place again. */
    private fun showPlaceChoice(p: Poi, choices: List<Pair<String, String>>, back: () -> Unit, i: Int) {
        // choices[i].first is the report kind and .second its label. The page is rebuilt once the
        // report is sent.
        sendStatus(p, choices[i].first, choices[i].second) { showPlace(p, back) }
    }

    // ---- trip planning --------------------------------------------------------

    private fun showTrip() {
        // With no route or destination the trip page cannot be drawn, so home is shown.
        val r = route ?: return showHome()
        val dest = tripDest ?: return showHome()
        page = Page.TRIP
        currentPlace = null
        ui.clear()
        ui.title("Trip to ${dest.name}") { clearTrip() }

        ui.card { c ->
            ui.text(Fmt.duration(r.durationSec) + "  •  " + Fmt.distance(r.lengthMeters), 22f, color = R.color.primary, bold = true, parent = c)
            if (r.hasTraffic) {
                // Whole minutes, truncated. 599 s → 9 min (warn color); 600 s → 10 min (danger
                // color).
                val delay = (r.trafficDelaySec / 60).toInt()
                ui.text(if (delay >= 1) "Traffic adds $delay min" else "Traffic is clear",
                    color = when { delay >= 10 -> R.color.danger; delay >= 1 -> R.color.warn; else -> R.color.text_dim },
                    parent = c)
            }
            // arrival time or HOS summary
            val hp = hosPlan
            // HOS events on the route switch the arrival line to the planner's arrival time and
            // day count.
            if (hp != null && hp.events.isNotEmpty()) {
                val days = hp.days
                ui.text("Arrive ${Fmt.clock(hp.arrivalEpochMs)} with HOS stops (${days} day${if (days > 1) "s" else ""})", bold = true, parent = c)
            } else {
                ui.text("Arrive ${Fmt.arrivalClock(r.durationSec)}", bold = true, parent = c)
            }
            ui.text(TruckProfile.load(this@MainActivity).summary(), 13f, R.color.text_dim, parent = c)
            ui.text(r.source, 12f, R.color.text_dim, parent = c)
            r.warnings.forEach { ui.text(it, 13f, R.color.warn, parent = c) }
            // road restrictions on the path
            val truck = TruckProfile.load(this@MainActivity)
            // Only the first five limits get warning rows. The label prefers weight, then hazmat,
            // then a truck ban, depending on what blocks this truck.
            routeLimits.take(5).forEach { lim ->
                val kind = when {
                    lim.weightBlocks(truck) -> "${lim.label} weight limit"
                    lim.hazmatBlocks(truck) -> "No hazmat"
                    else -> "No trucks"
                }
                // Roads without a name read "unnamed road".
                val road = lim.name.ifBlank { "unnamed road" }
                ui.text("⚠ Route uses a road marked $kind: $road. Check the signs.", 13f, R.color.danger, parent = c)
                    .setOnClickListener {
                        map?.animateCamera(CameraUpdateFactory
                            .newLatLngZoom(MapLatLng(lim.sign.latitude, lim.sign.longitude), 15.0))
                    }
            }
        }

        // the stop list: you → each stop → destination
        ui.card { c ->
            ui.text("Stops", bold = true, parent = c)
            ui.row("Your location", glyph = "●", parent = c)
            // Stops are numbered from 1 in list order. Each row removes its own stop and routes
            // again.
            tripStops.forEachIndexed { i, s ->
                ui.row(s.name, sub = "Stop ${i + 1} • tap to remove", glyph = "${i + 1}", parent = c) {
                    // Removes this row's stop, then routes again from the shorter list. A second tap
                    // before the sheet is redrawn finds it gone and removes nothing.
                    tripStops.remove(s)
                    computeRoute()
                }
            }
            ui.row(dest.name, sub = "Destination", glyph = "⚑", parent = c)
        }

        // HOS HUD
        if (AppSettings.hosOn(this)) {
            ui.card { c ->
                val clock = HosClock.load(this@MainActivity)
                ui.text("Hours of service plan", bold = true, parent = c)
                val hp = hosPlan
                if (hp != null && hp.events.isNotEmpty()) {
                    for (e in hp.events) {
                        val glyph = if (e.type == HosEvent.Type.BREAK) "☕" else "\uD83D\uDECF"
                        // Miles along the route at the event's point index.
                        val mi = Fmt.miles(r.geometry.cumulative[e.routeIndex]).removeSuffix(" mi")
                        ui.row("$glyph  ${e.type.label} by ${Fmt.clock(e.etaEpochMs)}",
                            sub = "Around mile $mi • tap to find parking", parent = c) { findParkingFor(e) }
                    }
                } else {
                    // Drive time left after this trip, e.g. 8 h left with a 5 h trip → 3:00.
                    ui.text("No breaks needed on this trip. You'll have ${Fmt.hhmm(clock.driveLeftSec - r.durationSec)} drive time left.",
                        color = R.color.text_dim, parent = c)
                }
                ui.text("Clocks: drive ${Fmt.hhmm(clock.driveLeftSec)} • shift ${Fmt.hhmm(clock.shiftLeftSec)} • break in ${Fmt.hhmm(clock.breakDueSec)}",
                    12f, R.color.text_dim, parent = c)
            }
        }

        // search along the route
        ui.text("Along your route", bold = true, top = 14)
        // Index 0 is the extra diesel chip, so every category chip sits one place later than in
        // Category.chips.
        val allChips = listOf("💲 Cheapest diesel") + Category.chips.map { "${it.glyph} ${it.label}" }
        ui.chips(allChips) { i ->
            sortByPrice = (i == 0)
            // Example: i = 3 searches Category.chips[2]. Only i = 0 turns on price sort.
            searchCategory(if (i == 0) Category.DIESEL else Category.chips[i - 1])
        }

        ui.buttons(arrayOf(
            SheetUi.Btn("Clear") { clearTrip() },
            SheetUi.Btn("Start", primary = true, colorRes = R.color.go) { startNavigation() },
        ))
        showSheet(expand = false)
    }


    // ---- search-as-you-type ----------------------------------------------------

    private fun setupSearch() {
        // Every text change cancels the pending search. Queries of three characters or more start
        // a new debounced run.
        searchBar.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val q = (s?.toString() ?: "").trim()
                btnClearSearch.visibility = if (q.isEmpty()) View.GONE else View.VISIBLE
                // Cancelling comes before the length check, so deleting down to two characters
                // also drops a pending search.
                searchJob?.cancel()
                if (q.length < 3) return      // too short to search
                searchJob = lifecycleScope.launch { SearchDebounce(this@MainActivity, q).run() }
            }
        })

        // The IME search key runs at once, without the debounce, and closes the keyboard.
        searchBar.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchJob?.cancel()
                val q = searchBar.text.toString().trim()
                // An empty query does nothing beyond closing the keyboard.
                if (q.isNotEmpty()) searchJob = lifecycleScope.launch { SetupSearchRun(this@MainActivity, q).run() }
                hideKeyboard()
                true
            } else false
        }

        // Clearing leaves the search page only when that page is showing.
        btnClearSearch.setOnClickListener {
            searchBar.setText("")
            hideKeyboard()
            if (page == Page.SEARCH) showCurrentHome()
        }
    }

    /**
     * Merges local and online hits, lists matching saved places first, and opens the search page
     * expanded.
     */
    suspend fun runSearch(text: String) {
        // The reference point is the user's position, or the map center without a fix. Null when
        // the map is not ready either.
        val near = here() ?: mapCenter()

        // Local names first; network results come after.
        val local = runCatching { places.searchByName(text, near) }.getOrDefault(emptyList())

        // The online lookup runs on the IO dispatcher. A failure matters only when there were no
        // local hits, and then it ends the search with a toast.
        val online = try {
            withContext(Dispatchers.IO) { RunSearchOnline(text, near).run() }
        } catch (e: Exception) {
            // Online is a bonus; local results still stand on their own
            if (local.isEmpty()) return toast(e.message ?: "Search failed") else emptyList()
        }

        // Local hits first. An online hit is dropped if it has a local hit's id, or lies within 300 m of one and is not a plain place.
        val merged = local + online.filter { o -> local.none { it.id == o.id || (Geo.meters(it.location, o.location) < 300 && o.category != Category.PLACE) } }

        // Kept as the merged list, the same one shown below.
        searchResults = merged
        // The search page uses the same row builders, with page set to SEARCH for back handling.
        page = Page.SEARCH
        ui.clear()
        // Closing clears the query and returns to the trip preview or home.
        ui.title("Results for \"$text\"") { searchBar.setText(""); hideKeyboard(); showCurrentHome() }
        // Saved places first
        val q = text.lowercase()
        // Case-insensitive substring match on name or address.
        val mine = SavedPlaces.all(this).filter {
            it.name.lowercase().contains(q) || it.address.lowercase().contains(q)
        }
        for (s in mine) {
            ui.row(s.name, s.address.ifBlank { "Saved place" }, glyph = "★") {
                hideKeyboard(); openSaved(s)
            }
            ui.divider()
        }
        // The empty note appears only when both the place and saved lists are empty.
        if (merged.isEmpty() && mine.isEmpty())
            ui.text("Nothing found. Try adding the city or state.", color = R.color.text_dim, top = 8)
        else for (p in merged) {
            // Distance is shown only when there was a reference point.
            val dist = near?.let { " • " + Fmt.distance(Geo.meters(it, p.location)) } ?: ""
            ui.row(p.name, p.address + dist, glyph = p.category.glyph) {
                hideKeyboard()
                // RunSearchPlaceResolver is launched rather than called, so the click handler does
                // not block.
                lifecycleScope.launch { RunSearchPlaceResolver(p, this@MainActivity, text).run() }
            }
            ui.divider()
        }
        showSheet(expand = true)
    }

    /**
     * Entry point for callers outside the activity. It launches runSearch in the lifecycle scope.
     */
    fun showSearchPage(text: String) { lifecycleScope.launch { runSearch(text) } }
    private fun hideKeyboard() {
        // Focus is cleared before hiding, so the field does not reopen the keyboard.
        searchBar.clearFocus()
        val imm = getSystemService(android.view.inputmethod.InputMethodManager::class.java)
        imm?.hideSoftInputFromWindow(searchBar.windowToken, 0)
    }

    private fun searchCategory(cat: Category) {
        // The route and the along-route distance go to SearchCategoryJob, which decides between
        // along-route and nearby search.
        val r = route
        val along = NavSession.state.value?.update?.alongM
        // Search where the user is looking (map center), falling back to the GPS position.
        val here = mapCenter() ?: here() ?: return toast("Waiting for GPS…")
        // Runs under busy, so a category tap while another task runs is ignored.
        busy("Finding ${cat.label.lowercase()}…") { SearchCategoryJob(r, this, along, cat, here).run() }
    }

    private fun refreshHere() {
        // Needs the category of the current results and a map center. Without either it does
        // nothing.
        val cat = resultsChip ?: return
        val center = mapCenter() ?: return
        busy("Checking OpenStreetMap…") {
            places.refreshArea(center)
            // Reloads nearby results for the same category after the area refresh and reports the
            // count.
            results = places.nearby(center, cat)
            resultsSub = "Near this area • ${results.size}"
            showResults()
            // Community data is fetched after the list is shown, and the list is redrawn only if
            // it is still open.
            loadCommunityFor(results) { if (page == Page.RESULTS) showResults() }
        }
    }

    // Parking search, the route-building pipeline, trip clearing, and switching the screen
    // between navigation and trip-planning layouts.

    private fun findParkingFor(e: HosEvent) {
        // Parking search needs the route the event was planned on.
        val r = route ?: return
        // Search the stretch covering the last 90 minutes of driving before the event is due.
        val startIdx = HosPlanner.indexAtTime(r, (e.driveSec - 5400).coerceAtLeast(0.0))
        // 5,400 s is 90 minutes of driving, floored at 0 for early events. Example: an event at
        // 10,800 s of driving searches from the 5,400 s point to the event's point.
        val fromM = r.geometry.cumulative[startIdx]
        val toM = r.geometry.cumulative[e.routeIndex]
        // The parking list comes from HosPlanner.suggestions over places found in that stretch.
        busy("Finding parking…") {
            val found = places.alongRoute(r, listOf(Category.PARKING), fromM, toM)
            results = HosPlanner.suggestions(r, e, found)
            resultsChip = Category.PARKING
            resultsTitle = "Parking for your ${e.type.label}"
            resultsSub = "Due ${Fmt.clock(e.etaEpochMs)} • latest spots first"
            showResults()
            loadCommunityFor(results) { if (page == Page.RESULTS) showResults() }
        }
    }

    private fun pickAhead() {
        val labels = listOf("💲 Cheapest diesel") + Category.chips.map { it.label }
        // Same index shift as the trip chips: item 0 is cheapest diesel.
        AlertDialog.Builder(this).setTitle("What's ahead?")
            .setItems(labels.toTypedArray()) { _, i ->
                sortByPrice = i == 0
                searchCategory(if (i == 0) Category.DIESEL else Category.chips[i - 1])
            }
            .show()
    }

    /**
     * A new destination always clears the stops.
     */
    private fun goTo(p: Poi) {
        // Chose a destination from the picker → preview the truck-safe route for it.
        tripStops.clear()
        // Only name and location are kept as the destination.
        tripDest = TripStop(p.name, p.location)
        computeRoute()
    }

    /**
     * Adds a stop to the planned trip and routes again. Without a route the place becomes the
     * destination.
     */
    private fun addStop(p: Poi) {
        val r = route
        val stop = TripStop(p.name, p.location)
        if (r == null) { goTo(p); return } // no route yet: make this the destination
        // Add as a waypoint: re-order the stop list along the route, then re-route.
        tripStops.add(stop)
        // The comparator gets the current route, so stops are ordered by where they fall along it.
        tripStops.sortWith(TripStopAlongComparator(r))
        computeRoute()
    }

    // Build (or rebuild) the preview route from the current position to tripDest,
    // through tripStops in along-route order. Optional onDone for mid-trip re-routes.
    private fun computeRoute(onDone: ((TruckRoute) -> Unit)? = null) {
        // Without a destination there is nothing to route to.
        val dest = tripDest ?: return
        // Start from the nav session's position if there is one, else the last GPS fix.
        val loc = NavSession.state.value?.location ?: lastLocation ?: run { toast("Waiting for GPS…"); return }
        // The heading goes to the router only above 3 m/s, where bearings from a fix are used.
        val bearing = if (loc.hasBearing() && loc.speed > 3f) loc.bearing else null
        // The profile is read once, before the background work, so the route and its limits use
        // the same truck.
        val profile = TruckProfile.load(this)
        // Under busy, a second route request while one is still running is dropped.
        busy("Finding a truck-safe route…") {
            val r = withContext(Dispatchers.IO) {
                buildRoute(loc, dest, profile, bearing)
            }
            // Posted limits along the new route.
            RoadLimits.load(this@MainActivity)
            // Limits are checked on the Default dispatcher after RoadLimits has loaded.
            routeLimits = withContext(Dispatchers.Default) { computeRoadLimits(r, profile) }
            route = r
            hosPlan = planHos(r)
            // Old search pins are cleared, because the route page replaces them.
            results = emptyList()
            drawPois(emptyList())
            drawRoute(r)
            drawTripMarkers()
            // Mid-trip re-routes pass onDone and skip the preview page and the camera fit. A plain
            // call shows the trip and frames the whole route.
            if (onDone != null) onDone(r) else { showTrip(); fitTo(r.points) }
            // Forced, so hazards load for the new route's box at once.
            maybeLoadHazards(force = true)
        }
    }

    private fun clearTrip() {
        // Ignored while navigating. exitNavUi clears navigating before it calls this.
        if (navigating) return
        // drawnRoute is nulled as well, so drawEverything's route branch does not see a stale
        // object.
        tripDest = null; tripStops.clear(); route = null; drawnRoute = null
        hosPlan = null; results = emptyList(); routeLimits = emptyList()
        // With route null, drawEverything writes an empty route source and redraws the rest.
        drawEverything()
        showHome()
    }

    // Start turn-by-turn for the current route: hand it to [NavService]
    // and flip the screen into the navigation layout.
    private fun startNavigation() {
        // The session gets route, destination and a copy of the stops before the service starts.
        val r = route ?: return
        NavSession.route = r
        NavSession.destination = tripDest
        // toList makes a new list, so later edits to tripStops do not change the session's stops.
        NavSession.stops = tripStops.toList()
        following = true
        NavService.start(this)
        // The layout switches at once. render fills in the details once the service publishes
        // state.
        enterNavUi()
        // Placeholder text until the first update arrives.
        navInstruction.text = r.maneuvers.firstOrNull()?.shortInstruction ?: "Head to the route"
        navDistance.text = ""
    }

    // Add a stop while navigating, re-route, and keep navigating.
    private fun addStopWhileDriving(p: Poi) {
        // The new stop goes ahead of the stops still left on the trip.
        tripStops.clear(); tripStops.add(TripStop(p.name, p.location)); tripStops.addAll(NavSession.stops)
        // The session's destination is preferred, because tripDest may be null after a restore.
        tripDest = NavSession.destination ?: tripDest
        // The new route goes to the session and the service restarts with it. The sheet is hidden
        // again afterwards.
        computeRoute { r ->
            NavSession.route = r
            NavSession.destination = tripDest
            NavSession.stops = tripStops.toList()
            NavService.start(this)
            sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            toast("Stop added: ${p.name}")
        }
    }

    // Switch to the turn-by-turn layout: keep the screen on, show only the maneuver card,
    // tuck the search bar, and hide Report.
    private fun enterNavUi() {
        // Set first, so the calls below (sheet hiding, enablePuck's render mode) see navigation as
        // on.
        navigating = true
        // Keep the display awake while navigating.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Search bar and chips are hidden while driving.
        topBar.visibility = View.GONE       // whole-route search isn't wanted turn-by-turn
        navTop.visibility = View.VISIBLE
        navBottom.visibility = View.VISIBLE
        findViewById<View>(R.id.btnReport).visibility = View.GONE // no reports while driving
        // Only now may the sheet be hidden.
        sheetBehavior.isHideable = true
        sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        hideKeyboard()
        drawPois(emptyList())               // clear any leftover search pins
        // Switches the puck to GPS render mode.
        enablePuck()                        // the current position stays visible until the trip ends
    }

    /**
     * Order matters: navigating goes false before clearTrip, which returns early while it is still
     * true.
     */
    private fun exitNavUi() {
        navigating = false
        // Lets the screen sleep again.
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        navTop.visibility = View.GONE
        alertCard.visibility = View.GONE  // drop any alert still showing
        navBottom.visibility = View.GONE
        topBar.visibility = View.VISIBLE
        findViewById<View>(R.id.btnReport).visibility = View.VISIBLE
        // Not hideable again, so showSheet can only collapse or expand it.
        sheetBehavior.isHideable = false
        clearTrip()                         // tear down route/destination/trip pins
        // Back to normal render mode.
        enablePuck()                        // restore current-location for the next search
        // Snap the camera back to a plain 2D top-down view of the current location,
        // undoing the driving zoom + tilt.
        here()?.let { loc ->
            map?.animateCamera(CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder().target(MapLatLng(loc.latitude, loc.longitude))
                    .zoom(13.0).tilt(0.0).bearing(0.0).padding(0.0, 0.0, 0.0, 0.0).build()
            ))
        }
    }

    /**
     * Applies one guidance state to the screen. A null state leaves navigation, and a non-null one
     * enters it if needed, then updates route, maneuver, ETA, HOS, lanes, alerts, speed and
     * camera.
     */
    internal fun render(state: NavState?) {
        if (state == null) {
            // A null state means no session, so a running nav layout is torn down.
            if (navigating) exitNavUi()
            return
        }
        // A state that arrives while not navigating, as after recreation during a session,
        // switches the layout on.
        if (!navigating) {
            enterNavUi()
            // Restore the trip destination from the nav session.
            if (tripDest == null) tripDest = NavSession.destination
        }

        // Identity comparison: a re-route from the service brings a new route object, which is
        // redrawn and loses its HOS plan.
        if (route !== state.route) {
            route = state.route
            hosPlan = null     // recompute rest stops against the new route
            drawRoute(state.route)
            drawTripMarkers()
        }

        val loc = state.location
        val u = state.update

        // While re-routing only the instruction changes. The other fields keep their last values.
        if (state.rerouting) {
            navInstruction.text = "Recalculating\u2026"
        } else if (u != null) {
            // Maneuver fields change only when there is a next step.
            u.next?.let { step ->
                navArrow.text = step.arrow
                navDistance.text = Fmt.distance(u.distToNextM)
                navInstruction.text = step.shortInstruction
                // Exit badge and sign line hide when the step has none.
                navExit.text = step.exitNumber?.let { "EXIT $it" } ?: ""
                navExit.visibility = if (step.exitNumber != null) View.VISIBLE else View.GONE
                navSign.text = step.signText ?: ""
                navSign.visibility = if (step.signText != null) View.VISIBLE else View.GONE
            }

            navEta.text = Fmt.arrivalClock(u.remainingSec)
            navRemaining.text =
                Fmt.distance(u.remainingM) + "  •  " + Fmt.duration(u.remainingSec)

            // A limit of 0 or less means none is known, and the sign hides.
            if (u.speedLimitMps > 0) {
                limitSign.visibility = View.VISIBLE
                limitValue.text = "${Fmt.mph(u.speedLimitMps)}"
            } else {
                limitSign.visibility = View.GONE
            }
        }

        // The HOS line. Its text turns red when the next stop is under
        // 30 minutes away.
        state.hos?.let { h ->
            navHos.visibility = View.VISIBLE
            navHos.text =
                "HOS  Drive ${Fmt.hhmm(h.driveLeftSec)} • " +
                        "Shift ${Fmt.hhmm(h.shiftLeftSec)} • " +
                        "Break ${Fmt.hhmm(h.breakDueSec)}"
            // Under 30 minutes (1,800 s) to the next stop, the HOS line turns red.
            val low = h.untilNextStopSec < 30 * 60
            navHos.setTextColor(ui.color(if (low) R.color.danger else R.color.text_main))
        } ?: run {
            navHos.visibility = View.GONE
        }

        // Lane guidance. Hidden when there are no lanes.
        renderLanes(state.lanes)

        // Hazard alert ahead.
        state.alert?.let { a ->
            alertCard.visibility = View.VISIBLE
            alertTitle.text = a.title
            alertDetail.text = a.detail
            alertDistance.text = Fmt.distance(a.distanceM)
        } ?: run {
            alertCard.visibility = View.GONE
        }

        if (loc != null) {
            navSpeed.text = "${Fmt.mph(loc.speed)}"

            // 2.2 m/s is about 4.9 mph. Example: a limit of 29 m/s turns the speed red above 31.2
            // m/s.
            val over = u != null && u.speedLimitMps > 0 &&
                    loc.speed > u.speedLimitMps + 2.2f   // ≈5 mph slop

            navSpeed.setTextColor(ui.color(if (over) R.color.danger else R.color.text_main))

            // runCatching covers a location component that is not ready.
            runCatching {
                map?.locationComponent
                    ?.takeIf { it.isLocationComponentActivated }
                    ?.forceLocationUpdate(loc)
            }
            // The camera follows only while following is on. A manual pan pauses it until
            // recenter.
            if (following) followCamera(loc)
        }

    }

    private fun renderLanes(lanes: List<Lane>?) {
        // Equal lists skip the rebuild, so the row is not redrawn on every update.
        if (lanes == shownLanes) return
        shownLanes = lanes
        laneRow.removeAllViews()
        // A null or empty list hides the row.
        if (lanes.isNullOrEmpty()) {
            laneRow.visibility = View.GONE
            return
        }
        val pad = ui.dp(6)
        for (lane in lanes) {
            val cell = TextView(this).apply {
                text = lane.arrows
                gravity = android.view.Gravity.CENTER
                textSize = 24f
                minWidth = ui.dp(42)
                setPadding(pad, pad / 2, pad, pad / 2)
                setBackgroundResource(R.drawable.lane_bg)
                // Recommended lanes use the accent color. Others use a translucent white.
                setTextColor(
                    if (lane.recommended) ui.color(R.color.accent) else 0x55FFFFFF
                )
            }
            // 3 dp margins on both sides separate the lane cells.
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginStart = ui.dp(3); marginEnd = ui.dp(3) }
            laneRow.addView(cell, lp)
        }
        laneRow.visibility = View.VISIBLE
    }

    /**
     * Animates the camera onto a fix, with bearing, zoom, tilt and padding chosen by truck-up
     * mode, speed and whether navigation is running.
     */
    private fun followCamera(loc: Location) {
        val m = map ?: return
        val truckUp = AppSettings.truckUp(this)

        // Truck-up uses the fix's heading only above 2 m/s. Slower than that it keeps the current
        // camera bearing, so the map does not spin.
        val bearing = when {
            !truckUp -> 0.0                          // north up, fixed
            loc.hasBearing() && loc.speed > 2f -> loc.bearing.toDouble()
            else -> m.cameraPosition.bearing         // hold last heading when slow
        }

        // While navigating, pad the camera so the truck sits below the guidance
        // banner and above the bottom panel. Heading-up pads the top by 45% of
        // the map, north-up by 20%; neither pads less than the banner height.
        val topPad = if (!navigating) 0.0 else {
            // Example: with a 2,000 px map and a 300 px banner, north-up pads the top max(400,
            // 300) = 400 px and truck-up pads max(900, 300) = 900 px. Padding pushes the truck
            // lower on screen.
            val lowHud = (0.2 * mapView.height).coerceAtLeast(navTop.height.toDouble())
            if (truckUp) (0.45 * mapView.height).coerceAtLeast(navTop.height.toDouble())
            else lowHud
        }
        // The bottom panel's height is padded only while navigating.
        val bottomPad = if (navigating) navBottom.height.toDouble() else 0.0

        // 900 ms animation. Following a fix also turns on while moving on the home page, through
        // onMyLocation.
        m.animateCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder()
                    .target(MapLatLng(loc.latitude, loc.longitude))
                    .zoom(
                        when {
                            !navigating -> 14.5
                            // Above 25 m/s (about 56 mph) the camera zooms out to 15. Slower
                            // driving uses 16.5, and off-nav following uses 14.5.
                            loc.speed > 25f -> 15.0
                            else -> 16.5
                        }
                    )
                    // Tilt only in truck-up. North-up stays flat.
                    .tilt(
                        when {
                            // Tilt is 55° while navigating and 40° while following off-nav, both
                            // in truck-up only.
                            !truckUp -> 0.0
                            navigating -> 55.0
                            else -> 40.0
                        }
                    )
                    .bearing(bearing)
                    .padding(0.0, topPad, 0.0, bottomPad)
                    .build()
            ),
            900
        )
    }

    /**
     * GeoJSON points take longitude first.
     */
    private fun point(p: LatLng): Point = Point.fromLngLat(p.longitude, p.latitude)

    private fun setSource(id: String, fc: FeatureCollection) {
        // Silently does nothing when the style or the source is missing.
        style?.getSourceAs<GeoJsonSource>(id)?.setGeoJson(fc)
    }

    // Redraws the route, the trip markers, the POIs, the hazards, the limits
    // and the truck places against the current style.
    private fun drawEverything() {
        // drawnRoute is reset so drawRoute does not skip the identical object after a style
        // reload.
        route?.let {
            drawnRoute = null          // force the route source to repopulate
            drawRoute(it)
        } ?: setSource("route", FeatureCollection.fromFeatures(emptyList()))
        drawTripMarkers()
        // On the results page every result is drawn. Elsewhere only the open place, if any.
        drawPois(if (page == Page.RESULTS) results else listOfNotNull(currentPlace))
        drawHazards()
        // Both loaders are forced, because their sources are empty after a style load.
        drawLimits(force = true)
        drawTruckPlaces(force = true)
    }

    // Map labels: price when we have one, most relevant thing otherwise.
    private fun mapLabel(p: Poi): String {
        // A known price wins, at two decimals, e.g. 3.899 → "$3.90".
        prices[p.id]?.let { return "$" + String.format(Locale.US, "%.2f", it.diesel) }
        // With no price, the newest report's value becomes a short label. Unlisted values give no
        // label.
        val s = statuses[p.id]?.firstOrNull()?.value ?: return ""
        return when (s) {
            "Open", "Open - all trucks in" -> "OPEN"
            "Open - bypass working" -> "BYPASS"
            "Closed" -> "CLOSED"
            "Some parking" -> "SOME"
            "Lots of parking" -> "OPEN SPOTS"
            "Parking full" -> "FULL"
            else -> ""
        }
    }

    /**
     * Loads truck stops, weigh stations, rest areas and parking for a padded box around the view,
     * and writes them to the truck-places source.
     */
    private fun drawTruckPlaces(force: Boolean) {
        val map = map ?: return
        val zoom = map.cameraPosition.zoom
        // Below zoom 8 nothing loads, and the source keeps its last features. The layer's 8.5 min
        // zoom hides them anyway.
        if (zoom < 8.0) return
        // From ALL_PLACES_MIN_ZOOM up, findPois gets showAll true.
        val showAll = zoom >= ALL_PLACES_MIN_ZOOM
        val b = map.projection.visibleRegion.latLngBounds
        val current = Box(b.latitudeSouth, b.longitudeWest, b.latitudeNorth, b.longitudeEast)
        val loaded = truckPlacesBox
        // Skip only when zoom mode is unchanged and we are still inside the
        // fetched area.
        val covered = loaded != null &&
            loaded.contains(LatLng(current.south, current.west)) &&
            loaded.contains(LatLng(current.north, current.east))
        // Skipped only when not forced, the zoom mode is unchanged and both corners of the view
        // lie inside the loaded box.
        if (!force && showAll == truckPlacesAll && covered) return
        lifecycleScope.launch {
            // Waits for the place index before searching.
            val idx = places.load()
            // Fetch an area bigger than the viewport so panning comes free,
            // then filter in memory.
            val padLat = (current.north - current.south) * 0.5
            val padLon = (current.east - current.west) * 0.5
            val fetch = Box(
                current.south - padLat, current.west - padLon,
                current.north + padLat, current.east + padLon,
            )
            // Box and mode are recorded at the start of the coroutine, so camera stops within the
            // new box do not start another load.
            truckPlacesBox = fetch
            truckPlacesAll = showAll
            val cats = setOf(
                Category.TRUCK_STOP, Category.WEIGH_STATION,
                Category.REST_AREA, Category.PARKING,
            )
            // The filter runs on the Default dispatcher.
            val shown = withContext(Dispatchers.Default) {
                findPois(idx, fetch, showAll, cats)
            }
            // Set before the source is written, so idx values in the features match this list.
            shownTruckPlaces = shown
            setSource("truck-places", FeatureCollection.fromFeatures(shown.mapIndexed { i, p ->
                Feature.fromGeometry(point(p.location)).apply {
                    addStringProperty("icon", MapIcons.forCategory(p.category))
                    val label = mapLabel(p)
                    // The map label, else the first 24 characters of the name.
                    addStringProperty("label", label.ifEmpty { p.name.take(24) })
                    addNumberProperty("idx", i)
                    // Sort keys for collision: truck stops 0, weigh stations 1, parking and rest
                    // areas 2.
                    addNumberProperty("rank", when (p.category) {
                        Category.TRUCK_STOP -> 0; Category.WEIGH_STATION -> 1
                        Category.PARKING, Category.REST_AREA -> 2; else -> 3
                    })
                }
            }))
        }
    }

    /**
     * Writes the route line, thinned by Geo.thin with 8.0, to the route source.
     */
    private fun drawRoute(r: TruckRoute) {
        // Without a style nothing is drawn, and drawnRoute stays unchanged so a later call still
        // draws.
        if (style == null) return
        // The same route object is not redrawn.
        if (drawnRoute === r) return
        drawnRoute = r
        val line = LineString.fromLngLats(Geo.thin(r.points, 8.0).map { point(it) })
        setSource("route", FeatureCollection.fromFeature(Feature.fromGeometry(line)))
    }

    private fun drawTripMarkers() {
        val features = mutableListOf<Feature>()
        // nav mode uses the session's stops; trip mode uses the planned ones
        val dest = tripDest ?: NavSession.destination
        // While navigating, the session's stops are the current ones. Otherwise the planned list.
        val stops = if (navigating) NavSession.stops else tripStops
        for (s in stops) {
            features.add(Feature.fromGeometry(point(s.location)).apply { addStringProperty("icon", "pin-stop") })
        }
        // The destination falls back to the session's, so restored sessions still show it.
        if (dest != null) features.add(Feature.fromGeometry(point(dest.location)).apply { addStringProperty("icon", "pin-dest") })
        // HOS event pins only in trip planning.
        if (!navigating) {
            val r = route
            if (r != null) {
                for (e in hosPlan?.events ?: emptyList()) {
                    val icon = if (e.type == HosEvent.Type.BREAK) "pin-break" else "pin-reset"
                    // Each HOS pin sits at the route point of its event index.
                    features.add(Feature.fromGeometry(point(r.points[e.routeIndex])).apply {
                        addStringProperty("icon", icon)
                    })
                }
            }
        }
        // The whole source is replaced, so removed stops disappear.
        setSource("trip", FeatureCollection.fromFeatures(features))
    }

    private fun drawPois(pois: List<Poi>) {
        // Set before the source, so the tap lookup by "idx" matches.
        shownPois = pois
        setSource("pois", FeatureCollection.fromFeatures(pois.mapIndexed { i, p ->
            Feature.fromGeometry(point(p.location)).apply {
                // Plain "place" results get a neutral pin.
                val icon = if (p.category == Category.PLACE) "pin-place" else MapIcons.forCategory(p.category)
                // PLACE-category entries use "pin-place". Every other category uses its category
                // icon.
                addStringProperty("icon", icon)
                addStringProperty("label", mapLabel(p))
                addNumberProperty("idx", i)
            }
        }))
    }

    private fun drawHazards() {
        // idx is the index in hazards, read back in onMapTap.
        setSource("hazards", FeatureCollection.fromFeatures(hazards.mapIndexed { i, h ->
            Feature.fromGeometry(point(h.location)).apply { addNumberProperty("idx", i) }
        }))
    }

    /** Draws the road limits around the view: tinted lines plus their posted signs. Does nothing
     *  when zoomed out, or when the last loaded area still covers the view unless [force]. */
    private fun drawLimits(force: Boolean) {
        // Fetches limits for a padded box around the view and writes coloured lines and posted
        // signs, with blocking signs ranked first.
        val m = map ?: return
        val s = style ?: return
        // Below zoom 10.5 nothing loads.
        if (m.cameraPosition.zoom < 10.5) return
        val bb = m.projection.visibleRegion.latLngBounds
        val view = Box(bb.latitudeSouth, bb.longitudeWest,
            bb.latitudeNorth, bb.longitudeEast)
        val b = limitsBox
        // Skipped when not forced and both view corners lie inside the loaded box.
        if (!force && b != null &&
            b.contains(LatLng(view.south, view.west)) &&
            b.contains(LatLng(view.north, view.east))) return
        lifecycleScope.launch {
            // RoadLimits must be loaded before inBox can answer.
            RoadLimits.load(this@MainActivity)
            // Pads by 0.05° latitude and 0.07° longitude each side.
            val wide = Box(view.south - 0.05, view.west - 0.07,
                view.north + 0.05, view.east + 0.07)
            limitsBox = wide
            // The profile is read per load, so a changed truck shows after drawLimits(true).
            val truck = TruckProfile.load(this@MainActivity)
            val list = RoadLimits.inBox(wide)
            // Set before the sources, so sign "idx" values index this list.
            shownLimits = list
            val lines = mutableListOf<Feature>()
            val signs = mutableListOf<Feature>()
            list.forEachIndexed { i, rl ->
                // Whether this truck can't use the road; such signs rank first.
                val blocks = rl.blocks(truck)

                // Lines need at least two points. A limit with fewer points adds no line, though
                // it may still add signs.
                if (rl.line.size >= 2) {
                    lines += Feature.fromGeometry(
                        LineString.fromLngLats(rl.line.map { point(it) })
                    ).apply {
                        // Red for a weight limit (darker when it stops this truck), orange for
                        // hazmat, purple for truck bans.
                        addStringProperty("color",
                            when {
                                // Color precedence: a weight limit this truck exceeds, any other
                                // weight limit, hazmat, then a truck ban.
                                rl.weightLbs != null && rl.weightBlocks(truck) -> "#D32F2F"
                                rl.weightLbs != null       -> "#E57373"
                                rl.hazmat != 0             -> "#EF6C00"
                                else                       -> "#8E24AA"
                            })
                    }
                }

                // Signs only where one is posted.
                if (!rl.showSign) return@forEachIndexed

                // A weight limit with no label gets no sign.
                rl.weightLbs?.let { lbs ->
                    val lbl = rl.label ?: return@let
                    // The sign image is created as needed for this label, seasonal flag and
                    // blocking state, and must exist before the feature refers to its id.
                    MapIcons.ensureWeightSign(s, this@MainActivity, lbl,
                        rl.seasonal != null, rl.weightBlocks(truck))
                    signs += Feature.fromGeometry(point(rl.sign)).apply {
                        addStringProperty("icon",
                            MapIcons.weightSignId(lbl, rl.seasonal != null, rl.weightBlocks(truck)))
                        addNumberProperty("idx", i)
                        // Rank 0 when the limit blocks this truck, so its sign wins collisions.
                        addNumberProperty("rank", if (blocks) 0 else 1)
                    }
                }
                // 1 uses the plain no-hazmat sign. Any other non-zero value uses the local-only
                // variant.
                if (rl.hazmat != 0) {
                    signs += Feature.fromGeometry(point(rl.hazmatSign)).apply {
                        // 1 bans hazmat outright; any other value allows local traffic.
                        addStringProperty("icon", if (rl.hazmat == 1) "sign-no-hazmat"
                            else "sign-no-hazmat-local")
                        addNumberProperty("idx", i)
                        addNumberProperty("rank", if (blocks) 0 else 1)
                    }
                }
                // Same coding as hazmat: 1 is a full ban, and other non-zero values mean local
                // only.
                if (rl.trucks != 0) {
                    signs += Feature.fromGeometry(point(rl.trucksSign)).apply {
                        addStringProperty("icon", if (rl.trucks == 1) "sign-no-trucks"
                            else "sign-no-trucks-local")
                        addNumberProperty("idx", i)
                        addNumberProperty("rank", if (blocks) 0 else 1)
                    }
                }
            }
            // Lines and signs are written together, after the loop.
            setSource("limit-lines", FeatureCollection.fromFeatures(lines))
            setSource("limit-signs", FeatureCollection.fromFeatures(signs))
        }
    }

    /** Community reports. Along the whole route when there is one; otherwise around the view
     *  when zoomed in far enough. Refetches once the area isn't covered or after two minutes,
     *  or always when [force]d. */
    private fun maybeLoadHazards(force: Boolean = false) {
        // Picks a box (whole route, or view when unrouted), skips when cached and fresh, else
        // requests hazards and redraws them on success.
        val m = map ?: return
        val r = route
        val b = if (r != null) {
            // With a route, the box spans the route's points thinned by Geo.thin with 5,000.0,
            // passed to Box.of with 1,000.0.
            Box.of(Geo.thin(r.points, 5_000.0), 1_000.0)
        } else {
            // Without a route, nothing loads below zoom 7.
            if (m.cameraPosition.zoom < 7.0) return
            val bb = m.projection.visibleRegion.latLngBounds
            Box(bb.latitudeSouth, bb.longitudeWest, bb.latitudeNorth, bb.longitudeEast)
        }
        val cached = hazardsBox
        // Fresh means under 120,000 ms old and covering both corners of the box.
        if (!force && cached != null && cached.contains(LatLng(b.south, b.west)) &&
            cached.contains(LatLng(b.north, b.east)) &&
            System.currentTimeMillis() - hazardsLoadedAt < 2 * 60_000L) return
        // Unrouted, pad the box so small pans don't refetch.
        val wide = if (r != null) b else Box(
            b.south - 0.2, b.west - 0.2, b.north + 0.2, b.east + 0.2
        )
        // Box and time are recorded before the request, so camera stops during it do not launch
        // duplicates.
        hazardsBox = wide
        hazardsLoadedAt = System.currentTimeMillis()
        lifecycleScope.launch {
            // On failure hazards keep their old list.
            runCatching { community.hazards(wide) }.onSuccess {
                hazards = it
                drawHazards()
            }
        }
    }

    /** Opens whatever was tapped: a POI, a truck place, a road limit or a hazard. Returns whether
     *  a feature was hit. */
    private fun onMapTap(p: MapLatLng): Boolean {
        // Hit-tests a padded square around the tap across four layers in priority order: search
        // pins, truck places, limit signs, hazards.
        val m = map ?: return false
        val pt = m.projection.toScreenLocation(p)
        // 18 dp each side gives a 36 dp square around the tap.
        val pad = ui.dp(18)
        val box = RectF(pt.x - pad, pt.y - pad, pt.x + pad, pt.y + pad)

        // Back goes to the results list if there is one, else home.
        m.queryRenderedFeatures(box, "pois-layer").firstOrNull()?.let { f ->
            val poi = shownPois.getOrNull(f.getNumberProperty("idx")?.toInt() ?: -1)
                ?: return false
            // A search pin returns to the results list when there is one.
            val back: () -> Unit = if (results.isNotEmpty()) { { showResults() } }
                else { { showCurrentHome() } }
            showPlace(poi, back)
            return true
        }

        // Truck places always go back home.
        m.queryRenderedFeatures(box, "truck-places-layer").firstOrNull()?.let { f ->
            val poi = shownTruckPlaces.getOrNull(f.getNumberProperty("idx")?.toInt() ?: -1)
                ?: return false
            // Truck places have no list of their own, so back goes home or to the trip preview.
            showPlace(poi) { showCurrentHome() }
            return true
        }

        // The limit itself, spelled out: what the sign says and what it means for you.
        m.queryRenderedFeatures(box, "limit-signs-layer").firstOrNull()?.let { f ->
            val rl = shownLimits.getOrNull(f.getNumberProperty("idx")?.toInt() ?: -1)
                ?: return false
            // Describes weight, hazmat and truck bans joined by " • ". Hazmat and truck values 1
            // and 2 are the codes described here.
            val what = listOfNotNull(
                rl.weightLbs?.let { if (rl.seasonal != null) "Seasonal weight limit" else "Weight limit" },
                when (rl.hazmat) { 1 -> "No hazmat"; 2 -> "Hazmat: local only"; else -> null },
                when (rl.trucks) { 1 -> "No trucks"; 2 -> "Trucks: local delivery only"; else -> null },
            ).joinToString(" • ")
            AlertDialog.Builder(this)
                .setTitle(what)
                .setMessage(rl.describe(TruckProfile.load(this)) +
                    "\n\nFrom OpenStreetMap. Always go by the posted signs.")
                .setPositiveButton("OK", null)
                .show()
            return true
        }

        // Hazard, else nothing.
        m.queryRenderedFeatures(box, "hazards-layer").firstOrNull()?.let { f ->
            val hz = hazards.getOrNull(f.getNumberProperty("idx")?.toInt() ?: -1)
                ?: return false
            AlertDialog.Builder(this)
                .setTitle("${hz.glyph} ${Hazards.label(hz.type)}")
                .setMessage("Reported by a driver ${Fmt.ago(hz.atMs)}.")
                // Confirming sends a fresh report of the same hazard.
                .setPositiveButton("Still there") { _, _ -> sendHazard(hz.type, hz.location) }
                .setNegativeButton("OK", null)
                .show()
            return true
        }
        // Nothing hit, so the tap is not consumed.
        return false
    }

    /** Zoom/pan the map to show every given point, leaving room for the top bar and bottom sheet. */
    fun fitTo(points: List<LatLng>) {
        // Does nothing for an empty list or before the map is ready.
        if (points.isEmpty()) return
        val map = map ?: return
        try {
            // One distinct point has no span to fit, so it zooms to 13 on it.
            if (points.size == 1 || points.distinct().size == 1) {
                map.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(MapLatLng(points[0].latitude, points[0].longitude), 13.0)
                )
                return
            }
            val bounds = org.maplibre.android.geometry.LatLngBounds.Builder()
                .also { b -> points.forEach { b.include(MapLatLng(it.latitude, it.longitude)) } }
                .build()
            // Padding in dp: left 40, top the bar height plus 20, right 70, bottom 190.
            map.animateCamera(
                CameraUpdateFactory.newLatLngBounds(
                    bounds,
                    ui.dp(40), topBar.height + ui.dp(20), ui.dp(70), ui.dp(190)
                )
            )
        } catch (_: Throwable) {
            // Framing is best-effort; a failure is ignored.
        }
    }

    /** Lift the attribution and logo up from the bottom-left corner of the map. */
    private fun updateMapPadding() {
        // Both are lifted 176 dp from the bottom.
        map?.uiSettings?.setAttributionMargins(ui.dp(8), 0, 0, ui.dp(176))
        map?.uiSettings?.setLogoMargins(ui.dp(8), 0, 0, ui.dp(176))
    }

    /**
     * Read from preferences on every access. Defaults to off.
     */
    private val satelliteOn get() = getSharedPreferences("app", MODE_PRIVATE).getBoolean("satellite", false)

    private fun setSatellite(on: Boolean) {
        // Saved first, then the layer and button follow. Before the style loads only the setting
        // and label change.
        getSharedPreferences("app", MODE_PRIVATE).edit().putBoolean("satellite", on).apply()
        style?.getLayer("satellite-layer")?.setProperties(
            PropertyFactory.visibility(if (on) Property.VISIBLE else Property.NONE)
        )
        // The label names the view a tap switches to.
        btnSatellite.text = if (on) "MAP" else "SAT"
    }

    /**
     * Null when HOS is off.
     */
    private fun planHos(r: TruckRoute): HosPlan? =
        if (AppSettings.hosOn(this)) HosPlanner.plan(r, HosClock.load(this)) else null

    private fun setHos(on: Boolean) {
        AppSettings.setHosOn(this, on)
        // Turning HOS on saves the current clock back.
        if (on) HosClock.load(this).save(this)
        // A planned route gets a new plan and markers for the new setting.
        route?.let { hosPlan = planHos(it); drawTripMarkers() }
        toast(if (on) "Hours of service on" else "Hours of service off")
        showHome()
    }

    private fun setTruckUp(on: Boolean) {
        // Saved first, because recenter below reads it for the bearing.
        AppSettings.setTruckUp(this, on)
        showDirectionButton()
        toast(if (on) "Truck up: the way you're headed is up" else "North up")
        following = true
        // Re-frames the map right away in the new mode.
        recenter()
        if (page == Page.HOME && !navigating) showHome()
    }

    private fun setMuted(on: Boolean) {
        Voice.setMuted(this, on)
        // Muting stops only the test voice here.
        if (on) testTts?.stop() // silence anything already being spoken
        showMuteButton()
        toast(if (on) "Voice muted" else "Voice on")
        if (page == Page.HOME && !navigating) showHome()
    }

    private fun showMuteButton() {
        btnMute.text = if (Voice.muted(this)) "🔇" else "🔊"
    }

    private fun showDirectionButton() {
        btnDirection.text = if (AppSettings.truckUp(this)) "▲" else "N"
    }

    private fun openSaved(s: SavedPlace) {
        // openSavedPlace runs in a coroutine.
        lifecycleScope.launch { openSavedPlace(s) }
    }

    private fun saveDialog(p: Poi, back: () -> Unit) {
        val input = android.widget.EditText(this).apply {
            val existing = SavedPlaces.find(this@MainActivity, p)
            // Prefilled with the saved name, else the place name. A dropped pin starts empty.
            setText(existing?.name ?: p.name.takeIf { it != "Dropped pin" } ?: "")
            hint = "Name, like Home or Yard"
            setSingleLine()
            selectAll()
        }
        val pad = ui.dp(20)
        val box = android.widget.LinearLayout(this).apply {
            setPadding(pad, ui.dp(8), pad, 0)
            addView(input)
        }
        AlertDialog.Builder(this)
            .setTitle("Save this place")
            .setView(box)
            .setPositiveButton("Save") { _, _ ->
                val name = input.text.toString().trim().ifBlank { p.name }
                SavedPlaces.save(this, p, name)
                toast("Saved: $name")
                // The page is rebuilt under the new name with the same back action.
                showPlace(p.copy(name = name), back)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun setTraffic(on: Boolean) {
        // Sets the flag even when there is no traffic layer, so the button color still toggles.
        trafficOn = on
        style?.getLayer("traffic-layer")?.setProperties(
            PropertyFactory.visibility(if (on) Property.VISIBLE else Property.NONE)
        )
        btnTraffic.setTextColor(ui.color(if (on) R.color.primary else R.color.text_dim))
    }

    /** Post a driver status about a place, then run [then]. */
    private fun sendStatus(p: Poi, kind: String, value: String, then: () -> Unit = {}) {
        // Sends the report, adds it locally at once, thanks the user, then runs then. A failure
        // shows a toast.
        lifecycleScope.launch {
            try {
                community.addStatus(p, kind, value)
                // Show it right away, replacing any earlier report of the same kind.
                val mine = StatusReport(p.id, kind, value, System.currentTimeMillis())
                // The new report goes first and earlier ones of the same kind are removed.
                // Example: ["Full", "Open"] of kind parking plus a new parking "Some" → ["Some"].
                statuses = statuses + (p.id to (listOf(mine) + (statuses[p.id] ?: emptyList()).filterNot { it.kind == kind }))
                toast(if (community.shared) "Thanks - other drivers will see it" else "Thanks - saved on this phone")
                then()
            } catch (e: Exception) {
                toast(e.message ?: "Couldn't send")
            }
        }
    }

    /** Report a hazard of the given type at the given spot. */
    private fun sendHazard(type: String, where: LatLng) {
        lifecycleScope.launch {
            try {
                community.addHazard(type, where)
                // The hazard is added locally, so its pin shows before the next fetch.
                hazards = hazards + Hazard(type, where, System.currentTimeMillis())
                drawHazards()
                toast(if (community.shared) "Reported - thanks for looking out" else "Saved on this phone")
            } catch (e: Exception) {
                toast(e.message ?: "Couldn't send")
            }
        }
    }

    /** Ask which hazard, then report it where the driver is (or at the map center). */
    private fun reportHazard() {
        // The position is fixed when the dialog opens, not when an item is picked.
        val where = here() ?: mapCenter() ?: return toast("Waiting for GPS…")
        val types = Hazards.TYPES.entries.toList()
        AlertDialog.Builder(this)
            .setTitle(if (here() != null) "Report at your location" else "Report at map center")
            .setItems(types.map { it.value }.toTypedArray()) { _, i -> sendHazard(types[i].key, where) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Offer hazard reports, plus a status report for the station ahead if there is one. */
    private fun reportWhileDriving() {
        val where = here() ?: return toast("Waiting for GPS…")
        // The current alert's place, if any, becomes the first item.
        val station = NavSession.state.value?.alert?.place
        val types = Hazards.TYPES.entries.toList()
        val labels = buildList {
            if (station != null) add("⚖ ${station.name} status…")
            addAll(types.map { it.value })
        }
        // With a station row, each hazard index shifts by one: i = 2 picks types[1].
        AlertDialog.Builder(this).setTitle("Report")
            .setItems(labels.toTypedArray()) { _, i ->
                if (station != null && i == 0) reportStatusDialog(station)
                else sendHazard(types[i - if (station != null) 1 else 0].key, where)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun reportStatusDialog(p: Poi) {
        // Each choice is a (kind, label) pair. The label is shown, and both are sent.
        val choices = Community.choicesFor(p.category)
        AlertDialog.Builder(this).setTitle(p.name)
            .setItems(choices.map { it.second }.toTypedArray()) { _, i -> sendStatus(p, choices[i].first, choices[i].second) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun priceDialog(p: Poi) {
        val col = dialogColumn()
        // The hint "3.899" shows the expected format.
        val diesel = dialogField(col, "Diesel price per gallon", "3.899", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        val def = dialogField(col, "DEF per gallon (optional)", "", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        AlertDialog.Builder(this).setTitle("Diesel price at ${p.name}")
            .setView(col)
            .setPositiveButton("Send") { _, _ ->
                val d = diesel.text.toString().replace("$", "").trim().toDoubleOrNull()
                val df = def.text.toString().replace("$", "").trim().toDoubleOrNull()
                // "$" is stripped and the price must fall in 1.0–15.0. "$3.899" → 3.899 passes,
                // while "38.99" is refused.
                if (d == null || d !in 1.0..15.0) return@setPositiveButton toast("That price doesn't look right")
                lifecycleScope.launch { submitPrice(p, d, df) }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun reviewDialog(p: Poi) {
        val col = dialogColumn()
        // Starts at 4 stars, whole-star steps.
        val stars = RatingBar(this).apply {
            numStars = 5; stepSize = 1f; rating = 4f
        }
        col.addView(stars, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val comment = dialogField(col, "Parking, showers, food, safety…", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        // The name field is offered only when no name is stored yet.
        val name = if (community.driverName.isBlank())
            dialogField(col, "Your name or handle (optional)", "", InputType.TYPE_CLASS_TEXT) else null
        AlertDialog.Builder(this).setTitle("Review ${p.name}").setView(col)
            .setPositiveButton("Post") { _, _ ->
                name?.text?.toString()?.let { if (it.isNotBlank()) community.driverName = it }
                // A bar left at 0 stars is sent as 1.
                val rating = stars.rating.toInt().coerceIn(1, 5)
                lifecycleScope.launch { submitReview(p, rating, comment) }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun addPlaceDialog(where: LatLng) {
        val col = dialogColumn()
        val name = dialogField(col, "Name", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        val notes = dialogField(col, "Notes (spots, hours, entrance…)", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        val cats = Category.chips
        // Defaults to parking. The chips change it through their click listeners.
        var chosen = Category.PARKING
        // Single selection, so only one category chip is checked at a time.
        val group = ChipGroup(this).apply { isSingleSelection = true }
        for (c in cats) {
            group.addView(Chip(this).apply {
                text = c.label; isCheckable = true; isChecked = c == chosen
                setOnClickListener { chosen = c }
            })
        }
        col.addView(group)
        AlertDialog.Builder(this).setTitle("Add a place for drivers").setView(col)
            .setPositiveButton("Add") { _, _ ->
                val n = name.text.toString().trim()
                // A blank name keeps nothing and shows a toast.
                if (n.isEmpty()) return@setPositiveButton toast("Give it a name")
                lifecycleScope.launch { savePlace(n, chosen, where, notes) }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun editDriverName() {
        val col = dialogColumn()
        // Prefilled with the stored name.
        val name = dialogField(col, "Name or handle on your reviews", community.driverName, InputType.TYPE_CLASS_TEXT)
        AlertDialog.Builder(this).setTitle("Your name").setView(col)
            .setPositiveButton("Save") { _, _ -> community.driverName = name.text.toString(); showHome() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun dialogColumn() = LinearLayout(this).apply {
        // 20 dp side padding, 8 dp top.
        orientation = LinearLayout.VERTICAL; setPadding(ui.dp(20), ui.dp(8), ui.dp(20), 0)
    }

    /**
     * Adds a label and a field to the column and returns the field for reading later.
     */
    private fun dialogField(col: LinearLayout, label: String, value: String, type: Int): EditText {
        col.addView(TextView(this).apply { text = label; setPadding(0, ui.dp(10), 0, 0) })
        val e = EditText(this).apply { setText(value); inputType = type }
        col.addView(e)
        return e
    }

    private fun openProfile() {
        // Mark the profile as set before the editor opens, whatever the outcome.
        getSharedPreferences("app", MODE_PRIVATE).edit().putBoolean("profileSet", true).apply()
        // The profile editor's result is handled by profileLauncher.
        profileLauncher.launch(Intent(this, TruckProfileActivity::class.java))
    }

    private fun editHos() {
        // The current clock fills the fields as h:mm.
        val h = HosClock.load(this)
        val col = dialogColumn()
        val drive = dialogField(col, "Drive time left (of 11:00)", Fmt.hhmm(h.driveLeftSec), InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_TIME)
        val shift = dialogField(col, "Shift time left (of 14:00)", Fmt.hhmm(h.shiftLeftSec), InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_TIME)
        val brk = dialogField(col, "Break due in (of 8:00)", Fmt.hhmm(h.breakDueSec), InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_TIME)
        // Each field is parsed by parseHos with its cap. Unreadable text keeps the old value.
        AlertDialog.Builder(this).setTitle("Hours of service").setMessage("Copy these from your ELD.")
            .setView(col)
            .setPositiveButton("Save") { _, _ ->
                HosClock(
                    driveLeftSec = parseHos(drive, HosClock.DRIVE_MAX, h.driveLeftSec),
                    shiftLeftSec = parseHos(shift, HosClock.SHIFT_MAX, h.shiftLeftSec),
                    breakDueSec = parseHos(brk, HosClock.BREAK_AFTER, h.breakDueSec)
                ).save(this)
                // The plan depends on the clock: redo it and the trip markers.
                route?.let { hosPlan = planHos(it); drawTripMarkers() }
                // Refresh whichever page is open.
                if (page == Page.TRIP) showTrip() else showHome()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** "8:30" or "8" → seconds, clamped; garbage keeps the current value. */
    private fun parseHos(e: EditText, max: Double, def: Double): Double {
        // Examples: "8:30" → 30,600 s, "8" → 28,800 s, "8.5" → 30,600 s, "8:x" → 28,800 s (minutes
        // default to 0), "a:30" or "1:2:3" → def.
        val t = e.text.toString().trim()
        val parts = t.split(":")
        val sec = when (parts.size) {
            1 -> (parts[0].toDoubleOrNull() ?: return def) * 3600.0
            2 -> {
                val hh = parts[0].toIntOrNull() ?: return def
                val mm = parts[1].toIntOrNull() ?: 0
                hh * 3600.0 + mm * 60.0
            }
            else -> return def
        }
        // Clamped into 0..max, so a negative entry becomes 0.
        return sec.coerceIn(0.0, max)
    }

    /** Show a status message and run the block, unless another one is already running. */
    private fun busy(message: String, block: suspend () -> Unit) {
        // Dropped when another task is running. The flag is set here, before the coroutine starts.
        if (busy) return
        busy = true
        statusText.text = message
        statusText.visibility = View.VISIBLE
        // runBusy runs the block.
        lifecycleScope.launch { runBusy(block) }
    }

    /**
     * Always the long duration.
     */
    fun toast(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // While navigating, back first hides the sheet, then sends the app to the background so
        // guidance keeps running. Off navigation it walks back from place to list or home, from
        // results or search to home, and from trip to a cleared trip.
        when {
            navigating && sheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN ->
                sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            navigating -> moveTaskToBack(true)
            page == Page.PLACE -> placeBack?.invoke() ?: showCurrentHome()
            page == Page.RESULTS || page == Page.SEARCH -> { searchBar.setText(""); showCurrentHome() }
            page == Page.TRIP -> clearTrip()
            else -> super.onBackPressed()
        }
    }
}
