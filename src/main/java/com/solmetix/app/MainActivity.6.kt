package com.solmetix.app

import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.launch
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import java.util.Locale

class MainActivity : AppCompatActivity() {

  companion object {}

  enum class Page { HOME, RESULTS, PLACE, TRIP, SEARCH }

  private lateinit var ui: SheetUi
  private lateinit var community: Community
  private var map: MapLibreMap? = null
  private var chips: ChipGroup? = null

  private var page = Page.HOME
  private var placeBack: (() -> Unit)? = null
  private var navigating = false

  private var results: List<Poi> = emptyList()
  private var currentPlace: Poi? = null
  private var statuses: Map<String, List<StatusReport>> = emptyMap()
  private var prices: Map<String, FuelPrice> = emptyMap()
  private var ratings: Map<String, Rating> = emptyMap()

  /** A stop on the current trip; null outside of trips. */
  private var tripDest: TripStop? = null

  /** Place / stop detail: info, every action, driver reports, price and reviews. */
  private fun showPlace(p: Poi, back: () -> Unit) {
    page = Page.PLACE
    placeBack = back
    currentPlace = p
    ui.clear()
    // A generic PLACE gets no category subtitle, no reports, price or review cards, and offers to
    // add a missing stop instead.
    val offer = p.category == Category.PLACE
    ui.title(
      p.name,
      if (offer) null else p.category.label,
      back,
    )
    if (p.address.isNotBlank()) ui.text(p.address, color = R.color.text_dim)

    // Known facts: hours, diesel price, rating. "Usually has" is never one of them.
    val facts = buildList {
      // Locale.US keeps a dot as the decimal separator, so 3.8999 shows as "Diesel $3.900".
      prices[p.id]?.let { add("Diesel \$%.3f".format(Locale.US, it.diesel)) }
      ratings[p.id]?.let { add("★ %.1f (%d)".format(Locale.US, it.average, it.count)) }
      p.hours?.let { add(if (it == "24/7") "Open 24/7" else "Hours: $it") }
    }
    if (facts.isNotEmpty()) ui.text(facts.joinToString("   "), isBold = true, top = 8)

    if (p.amenities.isNotEmpty() || p.truckSpots != null) {
      // Only null hides the count; a value of 0 still shows "0 truck spots".
      val spots = p.truckSpots?.let { "$it truck spots" }
      ui.text((listOfNotNull(spots) + p.amenities).joinToString(" • "), textSize = 14f)
    }
    p.usualAmenities?.let { ui.text("Usually has: $it", 14f, R.color.text_dim) }
    // The " mi" suffix is dropped so the unit isn't repeated after "Mile".
    p.alongM?.let { ui.text("Mile ${Fmt.miles(it).removeSuffix(" mi")} of your route", 14f, R.color.text_dim) }
    if (p.addedByDriver) ui.text("Added by a driver", 13f, R.color.warn)

    // The main action depends on whether a trip is running.
    val tripRunning = tripDest != null || navigating
    ui.buttons(*buildList {
      if (navigating) {
        add(SheetUi.Btn("Add stop & go", primary = true) { addStopWhileDriving(p) })
      } else {
        add(SheetUi.Btn(if (tripRunning) "New trip here" else "Directions", primary = true) { goTo(p) })
        if (tripRunning) add(SheetUi.Btn("Add stop") { addStop(p) })
      }
      p.phone?.let { num ->
        add(SheetUi.Btn("Call") {
          startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$num")))
        })
      }
    }.toTypedArray())
    // Save this exact spot.
    SavedPlaces.find(this, p).let { saved ->
      if (saved == null) {
        ui.buttons(
          SheetUi.Btn("☆  Save this place") { saveDialog(p, back) },
        )
      } else {
        ui.text("★  Saved as \"${saved.name}\"", color = R.color.primary,
          isBold = true, top = 8)
        ui.buttons(
          SheetUi.Btn("Rename") { saveDialog(p, back) },
          SheetUi.Btn("Remove from saved") {
            // The sheet is rebuilt with the same back action so the saved state redraws in place.
            SavedPlaces.remove(this, saved); toast("Removed from saved places"); showPlace(p, back)
          },
        )
      }
    }
    if (offer) {
      ui.text("Is this a truck stop, parking or weigh station the map is missing? " +
        "Add it for other drivers",
        13f, R.color.primary, top = 12).setOnClickListener { addPlaceDialog(p.location) }
    }

    if (!offer) {
      ui.card { c ->
        ui.text("Driver reports", isBold = true, parent = c)
        val reports = statuses[p.id].orEmpty()
        if (reports.isEmpty()) ui.text("No recent reports", color = R.color.text_dim, parent = c)
        reports.forEach { ui.text("${it.value} • ${Fmt.ago(it.atMs)}", color = R.color.warn, isBold = true, parent = c) }
        val choices = Community.choicesFor(p.category)
        ui.chips(choices.map { it.second }, c) { placeChoice(p, choices, it, back) }
        ui.text(
          if (community.shared) "Shared with other drivers" else "Saved on this phone",
          12f, R.color.text_dim, parent = c,
        )
      }
      if (p.category.fuel) ui.card { c ->
        ui.text("Diesel price", isBold = true, parent = c)
        prices[p.id]?.let { price ->
          val def = price.def?.let { "   DEF \$%.2f".format(Locale.US, it) } ?: ""
          ui.text("\$%.3f /gal%s".format(Locale.US, price.diesel, def),
            22f, R.color.price, isBold = true, parent = c)
          ui.text("Reported ${Fmt.agoLong(price.atMs)}", 12f, R.color.text_dim, parent = c)
        } ?: ui.text("No price reported yet", color = R.color.text_dim, parent = c)
        ui.buttons(SheetUi.Btn("Update price") { priceDialog(p) }, parent = c)
      }
      ui.card { c ->
        val avg = ratings[p.id]?.let {
          "Reviews  ★ %.1f (%d)".format(Locale.US, it.average, it.count)
        } ?: "Reviews"
        ui.text(avg, isBold = true, parent = c)
        // The reviews go in their own box so loadReviews can clear and refill just the list; the
        // "Write a review" button is added after the box and stays below it.
        val box = LinearLayout(this).also { it.orientation = LinearLayout.VERTICAL }
        c.addView(box)
        ui.text("Loading…", 13f, R.color.text_dim, parent = box)
        ui.buttons(SheetUi.Btn("Write a review") { reviewDialog(p) }, parent = c)
        // The list is filled in when it arrives.
        lifecycleScope.launch { loadReviews(p, reviewsBox = box) }
      }
      p.website?.let { site ->
        ui.text(site, 13f, R.color.primary, top = 10)
          .setOnClickListener {
            // runCatching swallows the failure when no app can open the link, such as
            // ActivityNotFoundException.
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
    map?.animateCamera(CameraUpdateFactory.newLatLng(
      LatLng(p.location.latitude, p.location.longitude)))
    showSheet(false)
    // Runs after the sheet is built, and only for non-PLACE categories.
    if (!offer) lifecycleScope.launch { placeTap(p, back) }
  }

  private suspend fun loadReviews(p: Poi, reviewsBox: LinearLayout) {
    // Clearing first lets this run again on the same box without stacking a second placeholder or
    // duplicate rows.
    reviewsBox.removeAllViews()
    ui.text("Loading…", 13f, R.color.text_dim, parent = reviewsBox)
    val rows = Community.reviews(this, p)
    reviewsBox.removeAllViews()
    if (rows.reviews.isEmpty()) {
      ui.text("No reviews yet. Be the first driver to rate this place",
        13f, R.color.text_dim, parent = reviewsBox)
    }
    rows.reviews.forEach { r ->
      val body = if (r.body.isBlank()) "" else " " + r.body
      // stars must be within 0..5; a negative count in either repeat throws
      // IllegalArgumentException.
      ui.text("★".repeat(r.stars) + "☆".repeat(5 - r.stars) + body,
        13f, R.color.text, parent = reviewsBox)
    }
    // There is no early return, so an error line is appended after any rows that did arrive,
    // including after the empty-list message.
    rows.error?.let { ui.text(it, 13f, R.color.text_dim, top = 4, parent = reviewsBox) }
  }
}
