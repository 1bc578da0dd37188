package com.solmetix.app

import kotlinx.coroutines.delay

/**
 * The 450 ms debounce of the search box's text watcher set up in
 * [MainActivity.setupSearch], as a coroutine step. After the delay it runs the
 * search for the typed text.
 */

class SearchDebounce(
    private val activity: MainActivity,
    private val text: String,
) {
    suspend fun run() {
        // delay is cancellable, so a job cancelled within 450 ms never searches.
        delay(450)
        activity.runSearch(text)
    }
}
