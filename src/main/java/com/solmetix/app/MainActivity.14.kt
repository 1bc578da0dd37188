package com.solmetix.app

import android.content.Intent
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    enum class Page { HOME, RESULTS, PLACE, TRIP, SEARCH }

    var busy = false
    lateinit var community: Community
    private var hosPlan: HosPlan? = null
    private var navigating = false
    var placeBack: (() -> Unit)? = null
    private var route: TruckRoute? = null
    private lateinit var searchBar: EditText
    private lateinit var sheetBehavior: BottomSheetBehavior<View>
    lateinit var statusText: TextView
    lateinit var ui: SheetUi
    var page = Page.HOME
    private lateinit var profileLauncher: ActivityResultLauncher<Intent>

    /** Offer hazard reports, plus a status report for the station ahead if there is one. */
    private fun reportWhileDriving() {
        // The position is captured when the menu opens, so a hazard picked later is reported where
        // the driver was at that moment. Without a fix, no dialog is shown.
        val where = here() ?: return toast("Waiting for GPS…")
        val station = NavSession.state.value?.alert?.place
        val types = Hazards.TYPES.entries.toList()
        val labels = buildList {
            if (station != null) add("⚖ ${station.name} status…")
            addAll(types.map { it.value })
        }
        AlertDialog.Builder(this).setTitle("Report")
            .setItems(labels.toTypedArray()) { _, i ->
                if (station != null && i == 0) reportStatusDialog(station)
                else sendHazard(types[i - if (station != null) 1 else 0].key, where)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun reportStatusDialog(p: Poi) {
        val choices = Community.choicesFor(p.category)
        AlertDialog.Builder(this).setTitle(p.name)
            .setItems(choices.map { it.second }.toTypedArray()) { _, i -> sendStatus(p, choices[i].first, choices[i].second) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun priceDialog(p: Poi) {
        val col = dialogColumn()
        val diesel = dialogField(col, "Diesel price per gallon", "3.899", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        val def = dialogField(col, "DEF per gallon (optional)", "", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        AlertDialog.Builder(this).setTitle("Diesel price at ${p.name}")
            .setView(col)
            .setPositiveButton("Send") { _, _ ->
                val d = diesel.text.toString().replace("$", "").trim().toDoubleOrNull()
                val df = def.text.toString().replace("$", "").trim().toDoubleOrNull()
                // Diesel must parse and fall within 1.0 to 15.0 per gallon. A leading "$" is
                // accepted. DEF stays null when it is blank or won't parse.
                if (d == null || d !in 1.0..15.0) return@setPositiveButton toast("That price doesn't look right")
                lifecycleScope.launch { priceUpdate(p, d, df) }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun reviewDialog(p: Poi) {
        val col = dialogColumn()
        val stars = RatingBar(this).apply {
            numStars = 5; stepSize = 1f; rating = 4f
        }
        col.addView(stars, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val comment = dialogField(col, "Parking, showers, food, safety…", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        // The name field appears only while no name is stored. A blank entry there leaves the
        // stored name unchanged.
        val name = if (community.driverName.isBlank())
            dialogField(col, "Your name or handle (optional)", "", InputType.TYPE_CLASS_TEXT) else null
        AlertDialog.Builder(this).setTitle("Review ${p.name}").setView(col)
            .setPositiveButton("Post") { _, _ ->
                name?.text?.toString()?.let { if (it.isNotBlank()) community.driverName = it }
                // A RatingBar can report 0 if the user clears every star, so the value is forced
                // into 1 to 5.
                val rating = stars.rating.toInt().coerceIn(1, 5)
                lifecycleScope.launch { reviewUpdate(p, rating, comment) }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun addPlaceDialog(where: LatLng) {
        val col = dialogColumn()
        val name = dialogField(col, "Name", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        val notes = dialogField(col, "Notes (spots, hours, entrance…)", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        val cats = Category.chips
        var chosen = Category.PARKING
        // chosen starts as PARKING to match the chip that is pre-checked, and afterwards follows
        // the last chip clicked.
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
                if (n.isEmpty()) return@setPositiveButton toast("Give it a name")
                lifecycleScope.launch { addPlace(n, chosen, where, notes) }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Saving blank text stores a blank name, so the review dialog will ask for a name again.
     */
    private fun editDriverName() {
        val col = dialogColumn()
        val name = dialogField(col, "Name or handle on your reviews", community.driverName, InputType.TYPE_CLASS_TEXT)
        AlertDialog.Builder(this).setTitle("Your name").setView(col)
            .setPositiveButton("Save") { _, _ -> community.driverName = name.text.toString(); showHome() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun dialogColumn() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(ui.dp(20), ui.dp(8), ui.dp(20), 0)
    }

    private fun dialogField(col: LinearLayout, label: String, value: String, type: Int): EditText {
        col.addView(TextView(this).apply { text = label; setPadding(0, ui.dp(10), 0, 0) })
        val e = EditText(this).apply { setText(value); inputType = type }
        col.addView(e)
        return e
    }

    private fun openProfile() {
        // Mark the profile as set before the editor opens, whatever the outcome.
        getSharedPreferences("app", MODE_PRIVATE).edit().putBoolean("profileSet", true).apply()
        profileLauncher.launch(Intent(this, TruckProfileActivity::class.java))
    }

    private fun editHos() {
        val h = HosClock.load(this)
        val col = dialogColumn()
        val drive = dialogField(col, "Drive time left (of 11:00)", Fmt.hhmm(h.driveLeftSec), InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_TIME)
        val shift = dialogField(col, "Shift time left (of 14:00)", Fmt.hhmm(h.shiftLeftSec), InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_TIME)
        val brk = dialogField(col, "Break due in (of 8:00)", Fmt.hhmm(h.breakDueSec), InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_TIME)
        AlertDialog.Builder(this).setTitle("Hours of service").setMessage("Copy these from your ELD.")
            .setView(col)
            .setPositiveButton("Save") { _, _ ->
                HosClock(
                    driveLeftSec = parseHos(drive, 11 * 3600.0, h.driveLeftSec),
                    shiftLeftSec = parseHos(shift, 14 * 3600.0, h.shiftLeftSec),
                    breakDueSec = parseHos(brk, 8 * 3600.0, h.breakDueSec)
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
        val t = e.text.toString().trim()
        val parts = t.split(":")
        val sec = when (parts.size) {
            // A bare number is read as hours, so "8" gives 28800 s and "8.5" gives 30600 s.
            1 -> (parts[0].toDoubleOrNull() ?: return def) * 3600.0
            2 -> {
                val hh = parts[0].toIntOrNull() ?: return def
                // Unreadable minutes count as 0, so "8:" gives 28800 s. Unreadable hours keep the
                // old value.
                val mm = parts[1].toIntOrNull() ?: 0
                hh * 3600.0 + mm * 60.0
            }
            else -> return def
        }
        // Out-of-range values are clamped rather than rejected. "12:00" for drive time becomes
        // 39600 s, and a negative hour becomes 0.
        return sec.coerceIn(0.0, max)
    }

    /** Show a status message and run the block, unless another one is already running. */
    private fun busy(message: String, block: suspend () -> Unit) {
        // Only one block runs at a time. A second call while one is running is dropped, not
        // queued.
        if (busy) return
        busy = true
        statusText.text = message
        statusText.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                block()
            } finally {
                busy = false
            }
        }
    }

    fun toast(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        when {
            // While navigating, the first back press only hides the sheet. A second one sends the
            // app to the background instead of ending navigation.
            navigating && sheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN ->
                sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            navigating -> moveTaskToBack(true)
            // A place page opened from another page returns there. Otherwise it falls back to the
            // home view.
            page == Page.PLACE -> placeBack?.invoke() ?: showCurrentHome()
            // The search text is cleared so the home view doesn't show a stale query.
            page == Page.RESULTS || page == Page.SEARCH -> { searchBar.setText(""); showCurrentHome() }
            page == Page.TRIP -> clearTrip()
            else -> super.onBackPressed()
        }
    }

    companion object
}
