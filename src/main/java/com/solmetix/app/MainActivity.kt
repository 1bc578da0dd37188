package com.solmetix.app

import android.Manifest
import android.content.Intent
import android.content.res.ColorStateList
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.maplibre.android.MapLibre
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

/**
 * The driver app's main screen: the map with its search bar, category chips,
 * bottom sheet and turn-by-turn panels.
 */
class MainActivity : AppCompatActivity() {

    enum class Page { HOME, RESULTS, PLACE, TRIP, SEARCH }
    var page = Page.HOME
    var resultsTitle = ""
    var resultsSub = ""

    lateinit var map: MapLibreMap
    private lateinit var mapView: MapView
    private var style: Style? = null
    lateinit var places: PlacesRepo
    lateinit var community: Community
    private var hazards: List<Hazard> = emptyList()
    private var hazardsBox: Box? = null
    private var hazardsLoadedAt = 0L
    var results: List<Poi> = emptyList()
    private var searchResults: List<Poi> = emptyList()
    private var searchJob: Job? = null
    var statuses: Map<String, List<StatusReport>> = emptyMap()
    var prices: Map<String, FuelPrice> = emptyMap()
    var ratings: Map<String, Rating> = emptyMap()
    var busy = false
    private lateinit var topBar: View
    private lateinit var searchBar: EditText
    private lateinit var btnClearSearch: View
    private lateinit var chips: ChipGroup
    private lateinit var navTop: View
    private lateinit var navArrow: TextView
    private lateinit var navExit: TextView
    private lateinit var navDistance: TextView
    private lateinit var navInstruction: TextView
    private lateinit var navSign: TextView
    private lateinit var laneRow: LinearLayout
    private var shownLanes: List<Lane>? = null
    private lateinit var alertCard: View
    private lateinit var alertTitle: TextView
    private lateinit var alertDetail: TextView
    private lateinit var alertDistance: TextView
    private lateinit var navBottom: View
    private lateinit var limitSign: View
    private lateinit var limitValue: TextView
    private lateinit var navSpeed: TextView
    private lateinit var navEta: TextView
    private lateinit var navRemaining: TextView
    private lateinit var navHos: TextView
    private lateinit var btnTraffic: MaterialButton
    private var trafficOn = false
    lateinit var statusText: TextView
    // The speed limits along the current route.
    private var routeLimits: List<RoadLimit> = emptyList()
    private var limitsBox: Box? = null
    private var truckPlacesAll = false
    private var truckPlacesBox: Box? = null

    private lateinit var sheetBehavior: BottomSheetBehavior<View>
    lateinit var ui: SheetUi

    var currentPlace: Poi? = null
    var placeBack: (() -> Unit)? = null
    var resultsChip: Category? = null

    // Plan-a-trip state.
    val tripStops = mutableListOf<TripStop>()
    private var tripDest: TripStop? = null     // the resolved destination, or null in plain map-search mode
    private var route: TruckRoute? = null      // the computed truck-safe route, or null
    private var drawnRoute: TruckRoute? = null // the route currently drawn on the map
    var sortByPrice = false                    // fuel-results sort toggle (cheapest vs nearest)
    private var hosPlan: HosPlan? = null       // the rest plan for the current route
    private var navigating = false             // driving the route
    private var following = true               // camera tracks the puck

    private var testTts: TextToSpeech? = null
    private var testTtsReady = false

    companion object {
        private const val ALL_PLACES_MIN_ZOOM = 11.5
        /**
         * 4.0 m/s is 14.4 km/h, about 9 mph.
         */
        private const val DRIVING_MPS = 4.0f            // we're "driving" faster than a walk
        private const val LIMITS_MIN_ZOOM = 11.0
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
        private const val STYLE_NIGHT = "https://tiles.openfreemap.org/styles/dark"
    }

    private var lm: LocationManager? = null
    private var lastLocation: Location? = null
    private var locationStarted = false

    private val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val granted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // Either fine or coarse location is enough to start tracking.
        if (granted) startLocation()
        else if (result.containsKey(Manifest.permission.ACCESS_FINE_LOCATION))
            toast("Location permission is needed to navigate")
    }

    // Back from the truck profile: redraw limits for the (possibly changed) truck and
    // re-route a planned trip if the profile was saved.
    private val profileLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        drawLimits(true)
        // Limits are redrawn on every return, saved or not. A re-route only happens when the
        // profile was saved, a destination exists and no drive is under way, so an active route is
        // never replaced mid-drive.
        if (res.resultCode == RESULT_OK && tripDest != null && !navigating) computeRoute()
        else if (page == Page.HOME) showHome()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MapLibre must be initialised before setContentView, because inflating the layout creates
        // the MapView and that needs the MapLibre instance to exist.
        MapLibre.getInstance(this)
        setContentView(R.layout.activity_main)

        places = Repos.places(this)
        community = Repos.community(this)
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

        // SheetUi is built before the chips, because the chip styling below reads colours and dp
        // sizes from it.
        ui = SheetUi(this, findViewById(R.id.sheetContent))
        sheetBehavior = BottomSheetBehavior.from(findViewById<View>(R.id.sheet)).apply {
            // Open at most to 78% of the screen; start collapsed.
            maxHeight = (resources.displayMetrics.heightPixels * 0.78).toInt()
            state = BottomSheetBehavior.STATE_COLLAPSED
        }
        setupSearch()
        findViewById<View>(R.id.btnProfile).setOnClickListener { openProfile() }
        // Live traffic is only offered when routing goes through HERE.
        btnTraffic.visibility = if (Router.usesHere) View.VISIBLE else View.GONE
        btnTraffic.setOnClickListener { setTraffic(!trafficOn) }
        // btnSatellite, btnDirection and btnMute are lateinit. They have to be bound here, before
        // their click handlers or the show* helpers touch them.
        btnSatellite = findViewById(R.id.btnSatellite)
        // The label names the view a tap switches to.
        btnSatellite.text = if (getSatelliteOn()) "MAP" else "SAT"
        btnSatellite.setOnClickListener { setSatellite(!getSatelliteOn()) }
        // North-up vs truck-up.
        btnDirection = findViewById(R.id.btnDirection)
        btnDirection.setOnClickListener { setTruckUp(!AppSettings.truckUp(this)) }
        showDirectionButton()
        // Voice call-out mute.
        btnMute = findViewById(R.id.btnMute)
        btnMute.setOnClickListener { setMuted(!Voice.muted(this)) }
        showMuteButton()
        findViewById<View>(R.id.btnRecenter).setOnClickListener { recenter() }
        findViewById<View>(R.id.btnReport).setOnClickListener { reportHazard() }
        findViewById<View>(R.id.btnNavReport).setOnClickListener { reportWhileDriving() }
        findViewById<View>(R.id.btnEndNav).setOnClickListener { NavService.stop(this) }
        findViewById<View>(R.id.btnAhead).setOnClickListener { pickAhead() }
        alertCard.setOnClickListener {
            // Tapping a place alert opens the status report for that location.
            val s = NavSession.state.value ?: return@setOnClickListener
            // Only alerts tied to a place open a dialog. Other alerts ignore the tap.
            s.alert?.let { it.place?.let(::reportStatusDialog) }
        }

        // Category chips → search that category.
        Category.chips.forEach { cat ->
            val chip = Chip(this).apply {
                text = "${cat.glyph}  ${cat.label}"
                isCheckable = false
                chipBackgroundColor = ColorStateList.valueOf(ui.color(R.color.surface))
                setTextColor(ui.color(R.color.text_main))
                chipStrokeWidth = ui.dp(1).toFloat(); chipStrokeColor =
                    ColorStateList.valueOf(ui.color(R.color.divider))
                elevation = ui.dp(2).toFloat()
                // Each chip tap starts with results sorted by distance, whatever sort was chosen
                // before.
                setOnClickListener { sortByPrice = false; searchCategory(cat) }
            }
            chips.addView(chip)
        }

        // The saved bundle is passed to the MapView so it can restore its own state. getMapAsync
        // then delivers the map once it is ready.
        mapView.onCreate(savedInstanceState)
        mapView.getMapAsync { onMapReady(it) }

        // While started, keep the navigation panels in step with the guidance session.
        lifecycleScope.launch {
            // Collection is cancelled when the activity stops and restarts when it starts again.
            // Nav panels are therefore never updated while off screen.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                NavSession.state.collect { onNavState(it) }
            }
        }
        lifecycleScope.launch {
            // A failed load is swallowed, and the screen carries on with whatever the repo already
            // holds.
            runCatching { places.load() }
            // Home is redrawn only if the user is still on it and not driving, so a page opened
            // during the load is not overwritten.
            if (page == Page.HOME && !navigating) showHome()
        }
        // Home is drawn straight away, without waiting for the load above. It is drawn again when
        // that load finishes.
        showHome()
        // Fresh start: disclaimer → license → truck setup. On a restore the
        // disclaimer is skipped.
        if (savedInstanceState == null) {
            // Each step runs the next from its callback, so the license check waits for the
            // disclaimer and truck setup waits for the license check.
            showDisclaimer { checkLicense { askTruckSetup() } }
        } else {
            // On a restore the license check still runs, and truck setup still follows it.
            checkLicense { askTruckSetup() }
        }
    }


    // ── Location ───────────────────────────────────────────────────────────

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            onMyLocation(location)
        }

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}

        // These empty overrides are still needed on platform versions where LocationListener gives
        // these methods no default body.
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    private val buyUrl = "https://vendor.example/#road"
    private var shownTruckPlaces: List<Poi> = emptyList()
    private var shownPois: List<Poi> = emptyList()
    private var shownLimits: List<RoadLimit> = emptyList()

    private lateinit var btnSatellite: MaterialButton
    private lateinit var btnDirection: MaterialButton
    private lateinit var btnMute: MaterialButton
}
