/*
 * Posts a rating and comment, removes the place's cached rating, and re-shows the place if still
 * open; failures toast the exception message or a fallback.
 */
package com.solmetix.app

import android.widget.EditText

suspend fun MainActivity.submitReview(p: Poi, rating: Int, comment: EditText) {
    try {
        community.addReview(p, rating, comment.text.toString())
        ratings = ratings - p.id      // drop the cached rating for this place
        toast("Review posted - thanks")
        if (currentPlace?.id == p.id) showPlace(p, placeBack ?: { showCurrentHome() })
    } catch (e: Exception) {
        toast(e.message ?: "Couldn't send")
    }
}
