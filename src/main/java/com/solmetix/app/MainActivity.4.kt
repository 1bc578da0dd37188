package com.solmetix.app

import androidx.appcompat.app.AppCompatActivity
import org.maplibre.android.maps.Style
import java.util.Locale

class MainActivity : AppCompatActivity() {

    // ===== model =====
    enum class Page { HOME, RESULTS, PLACE, TRIP, SEARCH }

    // helpers and data stores
    private lateinit var community: Community
    private lateinit var places: PlacesRepo
    private var style: Style? = null

    // view
    private lateinit var ui: SheetUi
    private var page = Page.HOME
    private var currentPlace: Poi? = null
    private var results: List<Poi> = emptyList()

    // home screen

    private fun showHome() {
        // Leaving home clears the open place, the result list and the map markers, so nothing from
        // an earlier search stays on screen.
        page = Page.HOME; currentPlace = null
        results = emptyList(); drawPois(emptyList())
        ui.clear()
        ui.title("Where are you hauling?", "Search above or tap a category")
        val saved = SavedPlaces.all(this)
        if (saved.isNotEmpty()) {
            ui.card { c ->
                ui.text("⭐  Saved places", bold = true, parent = c)
                for (s in saved) ui.row(s.name, s.address.takeIf { it.isNotBlank() }, icon = "★", parent = c) { openSaved(s) }
            }
        }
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
            // removePrefix leaves the summary unchanged if it does not start with "Routed for ".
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
            // A blank driver name is shown as "Driver".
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
            // One button per Voice.SPEEDS entry. The current speed is found by matching its label,
            // and tapping rebuilds the sheet so the highlight moves.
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
            // Only a present license with ok set counts as licensed; a null or not-ok license
            // falls back to the trial text.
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
            val built = places.builtInCount
            // "%,d" with Locale.US always groups with commas, whatever the phone's locale: 12345
            // shows as "12,345".
            val builtText = if (built > 0)
                "${"%,d".format(Locale.US, built)} truck places built in" +
                    places.dataDate.let { if (it.isBlank()) "" else " (from $it)" } + ". Works with no signal."
            else
                "Truck places load from OpenStreetMap as you search."
            // The whole if-expression is the right operand of +, so only the router text follows
            // "Routes: ".
            ui.text("$builtText\nRoutes: " + if (Router.usesHere)
                "HERE truck routing with live traffic." else "OpenStreetMap truck routing (free).",
                13f, R.color.text_dim, parent = c)
            ui.text("Map © OpenStreetMap contributors • OpenFreeMap", 11f, R.color.text_dim, top = 4, parent = c)
        }
        ui.text("Tips: press and hold the map to drop a pin at a shipper or receiver gate."
            + " Tap ⚠ to report police, a crash or construction for other drivers.", 13f, R.color.text_dim, top = 12)
        // The sheet is shown only after every card has been added.
        showSheet()
    }

    companion object {
    }
}
