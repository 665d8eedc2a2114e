/*
 * Gives every test class that extends AppTest a MainActivity under a Compose rule. Before launch,
 * the shared weather server is started, UiState's mutable fields are put back to their first
 * values, and the kept place, if any, is saved in Store. The helpers wait on Compose idling, click
 * and type by visible text, and recreate the activity to mimic a new process. fakeWeather swaps in
 * a test's own HTTP server for one block and then points back at the shared one.
 */
package io.rensafen.da

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.WeatherStub

val DENVER = Place("Denver, CO, US", 39.7392, -104.9903)

val ctx: Context get() = ApplicationProvider.getApplicationContext()

// UiState is one object for the whole JVM: its first values are noted once and put back before each test.
@Suppress("UNCHECKED_CAST")
private val firstValues by lazy {
    // Only fields whose declared type is a MutableState are kept; isAccessible lets private ones
    // be read now and written later.
    UiState::class.java.declaredFields.filter { MutableState::class.java.isAssignableFrom(it.type) }
        .onEach { it.isAccessible = true }.map { it to (it.get(UiState) as MutableState<Any?>).value }
}

@Suppress("UNCHECKED_CAST")
fun freshUiState() = firstValues.forEach { (f, v) -> (f.get(UiState) as MutableState<Any?>).value = v }

/** Points Weather at a server that answers each path with reply(path) while block runs. */
fun fakeWeather(reply: (String) -> String, block: () -> Unit) {
    // Port 0 lets the OS pick a free port, read back from server.address below.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { ex ->
        val body = reply(ex.requestURI.path).toByteArray()
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
    server.start()
    // start() returns the shared server's address, kept so the finally block can point
    // weather.base back at it.
    val before = WeatherStub.start()
    System.setProperty("weather.base", "http://127.0.0.1:${server.address.port}")
    try { block() } finally { System.setProperty("weather.base", before); server.stop(0) }
}

/** MainActivity started over the stand-in server, with `kept` as the place saved in Store. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest(private val kept: Place? = null) {
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            WeatherStub.start()
            freshUiState()
            kept?.let { Store.saveLocation(ctx, it) }
        }
    }).around(rule)

    /**
     * Matches substrings, so a node whose text merely contains text is enough.
     */
    fun waitFor(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Waits, letting the main looper run, until cond holds. */
    fun until(cond: () -> Boolean) = rule.waitUntil(20_000) { rule.waitForIdle(); cond() }

    /** Clicks the node with that text, scrolled into view where it sits in a scrolling screen. */
    fun click(text: String, substring: Boolean = false) {
        val node = rule.onNodeWithText(text, substring)
        // A node outside any scrolling container makes performScrollTo fail with an
        // AssertionError; ignoring it lets the click still happen.
        try { node.performScrollTo() } catch (_: AssertionError) { }
        node.performClick()
    }

    fun type(label: String, text: String) { rule.onNodeWithText(label).performTextReplacement(text) }

    /** Starts again as a new process would: UiState fresh, Store as it was left. */
    fun restart() { freshUiState(); rule.activityRule.scenario.recreate() }
}
