package com.solmetix.app

/** Drive the UI from the navigation session: every state is passed to `render`. */
suspend fun MainActivity.observeNavState() {
    // Suspends while the flow emits, rendering each state in order.
    NavSession.state.collect { render(it) }
}
