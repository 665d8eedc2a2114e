package io.rensafen.da

/** A named spot; data class, so two places with the same name and coordinates are equal. */
data class Place(val name: String, val lat: Double, val lon: Double)

/** A place named by its own coordinates, as typed, tapped on the map or found by position. */
fun coordsPlace(lat: Double, lon: Double) = Place("${fx(lat, 4)}, ${fx(lon, 4)}", lat, lon)
