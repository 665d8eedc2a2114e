package io.rensafen.da

/** Geocode search for places matching the query text. */
internal suspend fun foundPlaces(t: String): List<Place> = Weather.places(t)
