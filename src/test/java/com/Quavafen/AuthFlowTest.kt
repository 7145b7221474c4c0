/*
 * Drives MainActivity through sign-up, logout, failed and successful login and a taken email,
 * checking screen texts and the stored token. Screens are matched by their exact texts, and server
 * messages are expected to reach the screen unchanged.
 */
package com.Quavafen

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AuthFlowTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * onNodeWithText finds the field by its label, because the label text belongs to the field's
     * node.
     */
    private fun fill(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)

    private fun logIn(email: String, password: String) {
        fill("Email", email)
        fill("Password", password)
        // Exact text matching hits the login button; the toggle's longer text does not match.
        rule.onNodeWithText("Log in").performClick()
    }

    @Test
    fun startsOnAuthWithoutSessionAndRegisterThenLogoutReturnsToAuth() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Welcome back").assertExists()
        rule.onNodeWithText("No account? Register").performClick()
        fill("Name", "Ann")
        fill("Email", uniqueEmail("ann"))
        fill("Password", PASSWORD)
        rule.onNodeWithText("Register").performClick()
        rule.awaitText("steps today")
        // Registration must have stored a token by the time home is shown.
        assertNotNull(runBlocking { app.appContainer.tokenManager.getToken() })

        rule.onNodeWithText("Log out").performScrollTo().performClick()
        rule.awaitText("Welcome back")
        // Polled, because logout switches the screen before the session is cleared in a coroutine.
        waitFor { runBlocking { app.appContainer.tokenManager.getToken() } == null }
        scenario.onActivity {
            // The test expects auth to be the only destination left after logout, so back finishes
            // the activity.
            it.onBackPressedDispatcher.onBackPressed()
            assertTrue("back from auth leaves the app", it.isFinishing)
        }
    }

    @Test
    fun wrongPasswordShowsServerErrorThenRightOneLogsIn() {
        val bo = OtherUser("bo")
        ActivityScenario.launch(MainActivity::class.java)
        logIn(bo.email, "wrong")
        rule.awaitText("Invalid email or password")
        rule.onNodeWithText("Welcome back").assertExists()

        // Replacement keeps the email already typed and swaps only the password.
        rule.onNodeWithText("Password").performTextReplacement(PASSWORD)
        rule.onNodeWithText("Log in").performClick()
        rule.awaitText("steps today")
    }

    @Test
    fun takenEmailShowsServerMessage() {
        val taken = OtherUser("cy").email
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("No account? Register").performClick()
        fill("Name", "Cy")
        fill("Email", taken)
        fill("Password", PASSWORD)
        rule.onNodeWithText("Register").performClick()
        // The message is the server's error text, which AuthRepositoryImpl passes on unchanged.
        rule.awaitText("Email already registered")
    }

    @Test
    fun storedSessionStartsOnHomeAndCallsCarryToken() {
        val api = app.appContainer.apiService
        // With no stored token the interceptor adds no header, so the server refuses the call;
        // after signUp the same ApiService gets 200.
        assertEquals(401, runBlocking { api.getConnections() }.code())
        signUp("dee")
        assertEquals(200, runBlocking { api.getConnections() }.code())
        // Launched after the token exists, so AuthViewModel starts signed in and home comes up
        // without a login.
        ActivityScenario.launch(MainActivity::class.java)
        rule.awaitText("steps today")
    }
}
