package com.solmetix.app

import android.view.View

/** Runs [block]; toasts on failure; always clears busy and hides the status. */
suspend fun MainActivity.runBusy(block: suspend () -> Unit) {
    // The finally clause resets busy and status even when block throws.
    try { block() } catch (e: Exception) { toast(e.message ?: "Something went wrong") } finally { busy = false; statusText.visibility = View.GONE }
}
