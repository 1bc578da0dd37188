package com.solmetix.app

/** Name search over the index merged with live and driver-added places, unique by id, nearest first. */
internal fun PlacesRepo.searchByNameNearest(
    idx: PlacesRepo.PlaceIndex, liveAll: List<Poi>, added: List<Poi>,
    words: List<String>, near: LatLng, limit: Int,
): List<Poi> =
    (mergedWithLive(idx.all, liveAll) + added)
        .filter { PlacesRepo.nameMatches(it, words) }
        .distinctBy { it.id }
        .sortedBy { Geo.meters(near, it.location) }
        .take(limit)
