/*
 * Keeps each composable lambda used by the app's screens in one shared value, so callers pass the
 * same instance into slots rather than building a new lambda on every recomposition. tabItems
 * draws one NavigationBarItem per entry of TAB_NAMES. It marks the item whose index equals
 * UiState.tab and writes that index back on click, so the selection lives in UiState rather than
 * here. bottomBar and screenContent fit a scaffold's bottom bar and content slots, and the
 * remaining values are fixed text labels.
 */
package io.rensafen.da

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Shared composable lambdas used by the screens in MainActivity.
object ComposableSingletonsMainActivityKt {

    // One navigation item per tab; selecting it switches the current tab.
    internal val tabItems: @Composable RowScope.() -> Unit = {
        TAB_NAMES.forEachIndexed { index, name ->
            NavigationBarItem(
                selected = UiState.tab == index,
                onClick = { UiState.tab = index },
                icon = { TabIcon(index) },
                label = { Text(name) }
            )
        }
    }

    /**
     * Passes tabItems as the bar's row content, so the items appear in the order of TAB_NAMES.
     */
    internal val bottomBar: @Composable () -> Unit = {
        NavigationBar(content = tabItems)
    }

    /**
     * Padding is applied first and then the same insets are marked consumed, so inset-aware
     * modifiers inside AppScreen don't add that space a second time.
     */
    internal val screenContent: @Composable (PaddingValues) -> Unit = { innerPadding ->
        AppScreen(Modifier.padding(innerPadding).consumeWindowInsets(innerPadding))
    }

    /**
     * The RowScope receiver lets this and the other RowScope labels drop straight into a Material
     * button's content slot.
     */
    internal val continueText: @Composable RowScope.() -> Unit = {
        Text("Continue")
    }

    internal val saveLocationText: @Composable RowScope.() -> Unit = {
        Text("Save this location")
    }

    internal val removeText: @Composable RowScope.() -> Unit = {
        Text("Remove")
    }

    internal val saveText: @Composable RowScope.() -> Unit = {
        Text("Save")
    }

    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Labels with no receiver fit plain slots such as a dialog title or a text field's label.
     */
    internal val nameLocationTitle: @Composable () -> Unit = {
        Text("Name this location")
    }

    internal val nameLabel: @Composable () -> Unit = {
        Text("Name")
    }

    /**
     * The label names the unit the user is expected to type, seconds here, and the labels below
     * likewise name mph, feet and psi.
     */
    internal val timeLabel: @Composable () -> Unit = {
        Text("Time, seconds")
    }

    internal val speedLabel: @Composable () -> Unit = {
        Text("Speed, mph")
    }

    internal val zipOrCityLabel: @Composable () -> Unit = {
        Text("Zip code or city")
    }

    internal val findText: @Composable RowScope.() -> Unit = {
        Text("Find")
    }

    internal val findAirText: @Composable RowScope.() -> Unit = {
        Text("Find the air")
    }

    internal val slipDensityAltitudeLabel: @Composable () -> Unit = {
        Text("Density altitude from your slip, ft")
    }

    internal val projectElsewhereText: @Composable RowScope.() -> Unit = {
        Text("Project for a different place")
    }

    internal val expectedDensityAltitudeLabel: @Composable () -> Unit = {
        Text("Density altitude you expect, ft")
    }

    internal val enterExpectedAirText: @Composable RowScope.() -> Unit = {
        Text("Expecting different air? Enter it")
    }

    internal val locationQueryLabel: @Composable () -> Unit = {
        Text("Zip code, city, or latitude, longitude")
    }

    internal val findLocationText: @Composable RowScope.() -> Unit = {
        Text("Find location")
    }

    internal val useMyPositionText: @Composable RowScope.() -> Unit = {
        Text("Use my position")
    }

    internal val changeAirportText: @Composable RowScope.() -> Unit = {
        Text("Change airport")
    }

    internal val refreshNowText: @Composable RowScope.() -> Unit = {
        Text("Refresh now")
    }

    internal val peakBoostLabel: @Composable () -> Unit = {
        Text("Peak boost, psi on the gauge")
    }

    internal val monthlyAveragesText: @Composable RowScope.() -> Unit = {
        Text("Show monthly averages")
    }

    /**
     * The label tells users a negative threshold is accepted, since density altitude can fall
     * below zero.
     */
    internal val alertThresholdLabel: @Composable () -> Unit = {
        Text("Alert at or below, ft (can be negative)")
    }

    internal val testNotificationText: @Composable RowScope.() -> Unit = {
        Text("Send a test notification")
    }
}
