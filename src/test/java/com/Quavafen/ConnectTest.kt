/*
 * Checks the connect screen. The own code is shown, an unknown code gives the server's error, and
 * a peer's code in lower case connects and lists the peer both here and on home.
 */
package com.Quavafen

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConnectTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun connectsByLowerCaseCodeAndRejectsUnknownCode() {
        val me = signUp("ida")
        val peer = OtherUser("jon")
        ActivityScenario.launch(MainActivity::class.java)
        rule.awaitText("steps today")
        // Home scrolls, so the Connect button is scrolled into view before the click.
        rule.onNodeWithText("Connect").performScrollTo().performClick()
        rule.awaitText("My code: ${me.connectionCode}")

        rule.onNodeWithText("Peer's code").performTextInput("ZZZZZZZZ")
        rule.onNodeWithText("Connect").performClick()
        rule.awaitText("No user with that connection code")

        // The view model only trims the code, so this expects the lower-case form to be accepted
        // after it.
        rule.onNodeWithText("Peer's code").performTextReplacement(peer.user.connectionCode.lowercase())
        rule.onNodeWithText("Connect").performClick()
        rule.awaitText("Connected")
        rule.awaitText("jon")

        rule.onNodeWithText("Back").performClick()
        rule.awaitText("steps today")
        // Seen again on home because its peer list is fetched anew when home re-enters
        // composition.
        rule.awaitText("jon")
    }
}
