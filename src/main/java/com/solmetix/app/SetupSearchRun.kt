package com.solmetix.app

/** Runs the search for the entered text, started from [MainActivity.setupSearch], as a coroutine step. */

class SetupSearchRun(
    private val activity: MainActivity,
    private val text: String,
) {
    suspend fun run() {
        // Runs at once, without the 450 ms debounce wait.
        activity.runSearch(text)
    }
}
