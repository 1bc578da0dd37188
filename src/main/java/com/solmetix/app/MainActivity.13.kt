package com.solmetix.app

import android.speech.tts.TextToSpeech
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory

class MainActivity : AppCompatActivity() {
    var map: MapLibreMap? = null
    private var style: Style? = null

    private lateinit var topBar: View
    private lateinit var btnSatellite: MaterialButton
    private lateinit var btnTraffic: MaterialButton
    private lateinit var btnMute: MaterialButton
    private lateinit var btnDirection: MaterialButton
    var page = Page.HOME
    private var testTts: TextToSpeech? = null
    lateinit var ui: SheetUi
    var statuses: Map<String, List<StatusReport>> = emptyMap()
    lateinit var community: Community
    private var hazards: List<Hazard> = emptyList()
    private var hosPlan: HosPlan? = null
    private var route: TruckRoute? = null
    private var navigating = false
    private var trafficOn = false
    private var following = true

    enum class Page { HOME, RESULTS, PLACE, TRIP, SEARCH }

    /** Zoom/pan the map to show every given point, leaving room for the top bar and bottom sheet. */
    fun fitTo(points: List<LatLng>) {
        if (points.isEmpty()) return
        val map = map ?: return
        try {
            // A bounds around one spot has no size to fit, so a single point, or several identical
            // ones, gets a fixed zoom of 13 instead.
            if (points.size == 1 || points.distinct().size == 1) {
                map.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(org.maplibre.android.geometry.LatLng(points[0].latitude, points[0].longitude), 13.0)
                )
                return
            }
            val bounds = org.maplibre.android.geometry.LatLngBounds.Builder()
                .also { b -> points.forEach { b.include(org.maplibre.android.geometry.LatLng(it.latitude, it.longitude)) } }
                .build()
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
        map?.uiSettings?.setAttributionMargins(ui.dp(8), 0, 0, ui.dp(176))
        map?.uiSettings?.setLogoMargins(ui.dp(8), 0, 0, ui.dp(176))
    }

    private fun getSatelliteOn() = getSharedPreferences("app", MODE_PRIVATE).getBoolean("satellite", false)

    private fun setSatellite(on: Boolean) {
        // The choice is stored even when the style or layer is not loaded yet and the map is left
        // unchanged.
        getSharedPreferences("app", MODE_PRIVATE).edit().putBoolean("satellite", on).apply()
        style?.getLayer("satellite-layer")?.setProperties(
            PropertyFactory.visibility(if (on) Property.VISIBLE else Property.NONE)
        )
        // The button shows the mode a tap switches to.
        btnSatellite.text = if (on) "MAP" else "SAT"
    }

    private fun planHos(r: TruckRoute): HosPlan? =
        if (AppSettings.hosOn(this)) HosPlanner.plan(r, HosClock.load(this)) else null

    private fun setHos(on: Boolean) {
        AppSettings.setHosOn(this, on)
        if (on) HosClock.load(this).save(this)
        // Replans only when a route exists. With hours of service off the plan becomes null, so
        // drawing clears its stops.
        route?.let { hosPlan = planHos(it); drawTripMarkers() }
        toast(if (on) "Hours of service on" else "Hours of service off")
        showHome()
    }

    private fun setTruckUp(on: Boolean) {
        AppSettings.setTruckUp(this, on)
        showDirectionButton()
        toast(if (on) "Truck up: the way you're headed is up" else "North up")
        following = true
        recenter()
        // Rebuilds the home sheet only while it is showing, so an active trip or other page is not
        // replaced.
        if (page == Page.HOME && !navigating) showHome()
    }

    private fun setMuted(on: Boolean) {
        Voice.setMuted(this, on)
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
        lifecycleScope.launch { openSavedFlow(s, this@MainActivity) }
    }

    private fun saveDialog(p: Poi, back: () -> Unit) {
        val input = android.widget.EditText(this).apply {
            val existing = SavedPlaces.find(this@MainActivity, p)
            // Prefills the saved name, otherwise the place name unless it is the "Dropped pin"
            // placeholder, otherwise nothing.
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
                showPlace(p.copy(name = name), back)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun setTraffic(on: Boolean) {
        // Unlike satellite, traffic state is held only in memory.
        trafficOn = on
        style?.getLayer("traffic-layer")?.setProperties(
            PropertyFactory.visibility(if (on) Property.VISIBLE else Property.NONE)
        )
        btnTraffic.setTextColor(ui.color(if (on) R.color.primary else R.color.text_dim))
    }

    /** Post a driver status about a place, then run [then]. */
    private fun sendStatus(p: Poi, kind: String, value: String, then: () -> Unit = {}) {
        lifecycleScope.launch {
            try {
                // If this throws, the local statuses stay unchanged, only the error is toasted,
                // and then is not run.
                community.addStatus(p, kind, value)
                // Show it right away, replacing any earlier report of the same kind.
                val mine = StatusReport(p.id, kind, value, System.currentTimeMillis())
                // The new report goes first, and older reports of the same kind are dropped while
                // others stay. With [fuel=yes, parking=full], sending parking=open gives
                // [parking=open, fuel=yes].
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
        // Falls back to the map center when there is no GPS fix, and gives up with a toast when
        // neither is available.
        val where = here() ?: mapCenter() ?: return toast("Waiting for GPS…")
        val types = Hazards.TYPES.entries.toList()
        AlertDialog.Builder(this)
            .setTitle(if (here() != null) "Report at your location" else "Report at map center")
            .setItems(types.map { it.value }.toTypedArray()) { _, i -> sendHazard(types[i].key, where) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    companion object
}
