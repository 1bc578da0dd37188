/*
 * Loads a place's community reviews and fills the box with them once the fetch ends, unless
 * another place is now shown.
 */
package com.solmetix.app

import android.widget.LinearLayout

/**
 * Part of [MainActivity.showPlace] as a coroutine step: fetches the place's
 * community reviews and renders them into [box].
 */

class ShowPlaceReviews(
    private val activity: MainActivity,
    private val poi: Poi,
    private val box: LinearLayout,
) {
    suspend fun run() {
        val revs = runCatching { activity.community.reviews(poi.id) }.getOrNull()
        // The check comes after the fetch, so a slow reply for an earlier place cannot overwrite
        // the current page.
        if (activity.currentPlace?.id != poi.id) return          // user navigated away
        box.removeAllViews()
        when {
            // Null means the fetch threw, as runCatching maps any failure to null.
            revs == null -> activity.ui.text("Couldn't load reviews", 13f, R.color.text_dim, parent = box)
            // At most 8 reviews are shown, each with filled then hollow stars up to five. For
            // example, 3 stars gives ★★★☆☆.
            revs.isEmpty() -> activity.ui.text("No reviews yet. Be the first.", 13f, R.color.text_dim, parent = box)
            else -> revs.take(8).forEach { r ->
                activity.ui.text(
                    "★".repeat(r.stars) + "☆".repeat(5 - r.stars) + "  ${r.driver} • ${Fmt.agoLong(r.atMs)}",
                    size = 13f, bold = true, bottomDp = 8, parent = box,
                )
                if (r.comment.isNotBlank()) activity.ui.text(r.comment, size = 14f, parent = box)
            }
        }
    }
}
