package com.solmetix.app

/**
 * When showAll is false, an empty categories set returns no places.
 */
suspend fun findPois(idx: PlacesRepo.PlaceIndex, box: Box, showAll: Boolean, categories: Set<Category>): List<Poi> =
    idx.inBox(box).filter { showAll || it.category in categories }
