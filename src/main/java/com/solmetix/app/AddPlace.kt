package com.solmetix.app

import android.widget.EditText

/** Add-a-place sheet: sends name, category, location and notes to the community. */
suspend fun MainActivity.savePlace(n: String, chosen: Category, where: LatLng, notes: EditText) {
    // Only a successful send returns to home; failures toast and stay here.
    try {
        community.addPlace(n, chosen, where, notes.text.toString())
        toast("Added - thanks")
        showCurrentHome()
    } catch (e: Exception) {
        toast(e.message ?: "Couldn't send")
    }
}
