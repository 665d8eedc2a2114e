package io.rensafen.da

/** Geocode search for places matching the query text. */
internal suspend fun foundPlaces(t: String): List<io.rensafen.da.Place> = Weather.places(t)
