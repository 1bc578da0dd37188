package com.solmetix.app

import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {
    companion object {}

    enum class Page { HOME, RESULTS, PLACE, TRIP, SEARCH }

    lateinit var ui: SheetUi

    lateinit var places: PlacesRepo

    var busy = false

    // current result set
    var page = Page.HOME
    var resultsChip: Category? = null
    var results: List<Poi> = emptyList()
    var resultsSub = ""
    private var searchResults: List<Poi> = emptyList()

    private var route: TruckRoute? = null

    private lateinit var searchBar: EditText

    suspend fun runSearch(text: String) {
        val near = here() ?: mapCenter()

        // Local names first; network results come after.
        val local = runCatching { places.searchByName(text, near) }.getOrDefault(emptyList())

        val online = try {
            // Online search runs on the IO dispatcher. A failure is only reported when there are
            // no local hits, and then the page is not redrawn at all.
            withContext(Dispatchers.IO) { searchOnline(text, near) }
        } catch (e: Exception) {
            // Online is a bonus; local results still stand on their own
            if (local.isEmpty()) return toast(e.message ?: "Search failed") else emptyList()
        }

        // Local hits first. An online hit is dropped if it has a local hit's id, or lies within 300 m of one and is not a plain place.
        val merged = local + online.filter { o -> local.none { it.id == o.id || (Geo.meters(it.location, o.location) < 300 && o.category != Category.PLACE) } }

        searchResults = merged
        page = Page.SEARCH
        ui.clear()
        ui.title("Results for \"$text\"") { searchBar.setText(""); hideKeyboard(); showCurrentHome() }
        // Saved places first
        val q = text.lowercase()
        // Saved places match case-insensitively on name or address. They are listed above all
        // search hits and also count against the "Nothing found" message.
        val mine = SavedPlaces.all(this).filter {
            it.name.lowercase().contains(q) || it.address.lowercase().contains(q)
        }
        for (s in mine) {
            ui.row(s.name, s.address.ifBlank { "Saved place" }, glyph = "★") {
                hideKeyboard(); openSaved(s)
            }
            ui.divider()
        }
        if (merged.isEmpty() && mine.isEmpty())
            ui.text("Nothing found. Try adding the city or state.", color = R.color.text_dim, padTop = 8)
        else for (p in merged) {
            // near is null when neither GPS nor the map center is known, and the distance suffix
            // is then left off.
            val dist = near?.let { " • " + Fmt.distance(Geo.meters(it, p.location)) } ?: ""
            ui.row(p.name, p.address + dist, glyph = p.category.glyph) {
                hideKeyboard()
                // openSearchHit is launched rather than called, so the click handler does not
                // block.
                lifecycleScope.launch { openSearchHit(p, this@MainActivity, text) }
            }
            ui.divider()
        }
        showSheet(expand = true)
    }

    fun showSearchPage(text: String) { lifecycleScope.launch { runSearch(text) } }
    private fun hideKeyboard() {
        searchBar.clearFocus()
        val imm = getSystemService(android.view.inputmethod.InputMethodManager::class.java)
        imm?.hideSoftInputFromWindow(searchBar.windowToken, 0)
    }

    private fun searchCategory(cat: Category) {
        val r = route
        val along = NavSession.state.value?.update?.alongM
        // Search where the user is looking (map center), falling back to the GPS position.
        val here = mapCenter() ?: here() ?: return toast("Waiting for GPS…")
        busy("Finding ${cat.label.lowercase()}…") { searchCategoryHits(r, this, along, cat, here) }
    }

    private fun refreshHere() {
        // With no chip selected or no map center, this returns without any message.
        val cat = resultsChip ?: return
        val center = mapCenter() ?: return
        busy("Checking OpenStreetMap…") {
            places.refreshArea(center)
            results = places.nearby(center, cat)
            resultsSub = "Near this area • ${results.size}"
            showResults()
            // Community data arrives later, so the page is redrawn only if the user is still on
            // RESULTS.
            loadCommunityFor(results) { if (page == Page.RESULTS) showResults() }
        }
    }

}
