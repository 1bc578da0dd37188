package com.solmetix.app

/**
 * When all is false, an empty main set returns no places.
 */
suspend fun findPois(idx: PlacesRepo.PlaceIndex, box: Box, all: Boolean, main: Set<Category>): List<Poi> =
    idx.inBox(box).filter { all || it.category in main }
