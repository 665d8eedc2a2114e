package io.rensafen.da

/** Everything air() works out for one reading, in the order it passes them. */
data class Air(
    val da: Double,          // density altitude, ft
    val dryDa: Double,       // density altitude treating all pressure as dry air, ft
    val pressureAlt: Double, // pressure altitude, ft
    val densityLb: Double,   // air density, lb/ft³
    val relDensity: Double,  // density against standard sea-level air, %
    val relHp: Double,       // horsepower against standard dry air, %
    val sae: Double,         // SAE dyno correction factor
    val grains: Double,      // water, grains per pound of dry air
    val tempF: Double,
    val dewF: Double,
    val rh: Double,          // relative humidity, %
    val inHg: Double,        // station pressure, inHg
    val pPsi: Double,        // station pressure, psi
)
