/*
 * Drives whole-app journeys under Robolectric. Each test brings up the backend with Backend.start,
 * may register accounts with Backend.signUp, opens the app with Backend.launch, and then acts on
 * the Compose tree by finding nodes from their visible text. Assertions read the screen and also
 * state reached through ServiceLocator, such as the auth repository, the stored preferences and
 * shadowed system services. The compose rule starts no activity of its own, so Backend.launch must
 * come after the server and account setup, and Backend.stop runs after every test. Expected error
 * texts are the messages that StubServer puts in its error bodies.
 */
package app.baseline.ui

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.baseline.Backend
import app.baseline.MainThreadDispatcher
import app.baseline.data.ServiceLocator
import app.baseline.notify.SumoReminders
import app.baseline.stub.StubSettings
import app.baseline.util.ApiResult
import app.baseline.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start flow, settings and admin through MainActivity, as the manifest starts it, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppFlowTest {
    /**
     * createEmptyComposeRule attaches to whatever activity the test starts later and launches none
     * itself, which is why each test calls Backend.launch.
     */
    @OptIn(ExperimentalTestApi::class) @get:Rule val compose = createEmptyComposeRule(MainThreadDispatcher())
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Runs after every test, failed ones included, so the next test's Backend.start begins with
     * the server stopped.
     */
    @After fun stop() = Backend.stop()

    /**
     * Types into the Username and Password fields and presses [button], so the same helper serves
     * both sign-in and account creation. Tests that sign in with secret1 after Backend.signUp rely
     * on that being the password it registers.
     */
    private fun signIn(user: String, password: String, button: String = "Sign in") {
        compose.onNodeWithText("Username").performTextInput(user)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText(button).performClick()
    }

    /**
     * Waits for the Rikishi label so the main screen is up before the settings icon is looked up
     * by its content description, then waits for the Reminders section as proof that settings
     * opened.
     */
    private fun openSettings() {
        compose.waitForText("Rikishi")
        compose.onNode(androidx.compose.ui.test.hasContentDescription("Settings")).performClick()
        compose.waitForText("Reminders")
    }

    @Test
    fun createAnAccountLandOnOnboardingThenDoneOpensTheRikishiTab() {
        Backend.start()
        Backend.launch()
        // No account exists yet, so this registration is the first one and becomes the owner under
        // StubServer.register.
        signIn("oyakata", "secret1", "Create account")
        compose.waitForText("Pick a few favourites")
        compose.waitForText("Takayama")
        // Skipping onboarding must still end on the Rikishi tab, which is recognised by its search
        // placeholder.
        compose.onNodeWithText("Maybe later").performClick()
        compose.waitForText("Search wrestler, heya, nickname…")
        compose.waitForText("Takayama")
    }

    @Test
    fun emptyFieldsAreRefusedAndAWrongPasswordShowsTheServersMessage() {
        Backend.start()
        Backend.signUp("oyakata")
        // Logging out after registering makes the launch land on the sign-in screen with a known
        // account.
        runBlocking { ServiceLocator.authRepository.logout() }
        Backend.launch()
        compose.onNodeWithText("Sign in").performClick()
        compose.waitForText("Enter a username and a password.")
        signIn("oyakata", "not-it")
        // This is the 401 text that StubServer.login gives for an unknown username and for a
        // password whose hash doesn't match.
        compose.waitForText("Wrong username or password")
    }

    @Test
    fun anExpiredSessionReturnsToSignIn() {
        Backend.start()
        Backend.signUp("oyakata")
        Backend.launch()
        compose.waitForText("Takayama")
        // The server no longer knows either token, as after a long absence.
        ServiceLocator.tokenStore.save("gone", "gone")
        // With the replaced tokens, accountFor finds no grant and refresh finds no refresh entry,
        // so both give 401. Opening Basho is the action expected to make an authenticated call
        // that hits this.
        compose.onNodeWithText("Basho").performClick()
        compose.waitForText("Your session expired. Please sign in again.")
        signIn("oyakata", "secret1")
        compose.waitForText("Search wrestler, heya, nickname…")
    }

    @Test
    fun signOutReturnsToSignIn() {
        Backend.start()
        Backend.signUp("oyakata")
        Backend.launch()
        openSettings()
        // Sign out may lie below the visible part of settings, so it is scrolled into view before
        // the click.
        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        compose.waitForText("Sign in to Torikumi")
        assertTrue(!ServiceLocator.authRepository.isLoggedIn())
    }

    @Test
    fun changePasswordShowsTheServersErrorThenChangesIt() {
        Backend.start()
        Backend.signUp("oyakata")
        Backend.launch()
        openSettings()
        compose.onNodeWithText("Current password").performTextInput("wrong1")
        compose.onNodeWithText("New password").performTextInput("secret2")
        // The wrong current password makes the server answer 400 with its message and change
        // nothing.
        compose.onNodeWithText("Change password").performScrollTo().performClick()
        compose.waitForText("The current password is wrong")
        compose.onNodeWithText("Current password").performTextReplacement("secret1")
        // On success the server ends every existing session of the account and returns a new token
        // pair in its reply.
        compose.onNodeWithText("Change password").performScrollTo().performClick()
        compose.waitForText("Password changed.")
        // Signing in with the new password proves the change reached the server and not just the
        // screen.
        assertTrue(runBlocking { ServiceLocator.authRepository.login("oyakata", "secret2") } is ApiResult.Success)
    }

    @Test
    fun theOwnerResetsAnotherUsersPasswordAndOthersSeeNoAdminEntry() {
        Backend.start()
        // The owner flag goes to whichever account registers first, so deshi-owner is the owner
        // because of this order, not because of its name.
        Backend.signUp("deshi-owner")
        Backend.signUp("deshi")
        Backend.launch()
        openSettings()
        compose.onNodeWithText("Sign out").performScrollTo()
        // The session opened at launch must not be the owner's. The scroll to Sign out comes first
        // so that an admin entry can't escape the check by lying off-screen.
        assertEquals(0, compose.onAllNodesWithText("User admin").fetchSemanticsNodes().size)
        compose.onNodeWithText("Sign out").performClick()
        compose.waitForText("Sign in to Torikumi")
        signIn("deshi-owner", "secret1")
        openSettings()
        compose.onNodeWithText("User admin").performScrollTo().performClick()
        compose.waitForText("deshi")
        // The server lists users in registration order, so the second Reset password match is
        // expected to be deshi's row.
        compose.onAllNodesWithText("Reset password")[1].performClick()
        // Pressing Reset with the field empty runs into the server's rule that passwords have at
        // least 6 characters.
        compose.onNodeWithText("Reset").performClick()
        compose.waitForText("The password needs at least 6 characters")
        compose.onNodeWithText("New password").performTextInput("fresh-pw")
        compose.onNodeWithText("Reset").performClick()
        compose.waitForText("Password reset for deshi — hand them the new password.")
        assertTrue(runBlocking { ServiceLocator.authRepository.login("deshi", "fresh-pw") } is ApiResult.Success)
    }

    @Test
    fun theUpdateBannerShowsForANewerServerVersionOnlyAndOpensTheDownload() {
        val server = Backend.start()
        Backend.signUp("oyakata")
        val first = Backend.launch()
        // The version reply has come back and been handled: no call is left in flight.
        compose.waitUntil(15_000) { "api/app/version" in server.served && Backend.httpIdle() }
        compose.waitForIdle()
        // The first server must give no banner. Only the second one, which advertises a higher
        // versionCode, should show it.
        assertEquals(0, compose.onAllNodesWithText("An update is available").fetchSemanticsNodes().size)
        // The first launch is closed so that the checks below see only the second run.
        first.close()
        // StubSettings defaults versionCode to 32. This run advertises 33 and its own download
        // URL, and the banner must name that version and open that URL.
        Backend.start(StubSettings(today = Backend.LIVE, versionCode = 33, downloadUrl = "https://downloads.invalid/t33.apk"))
        Backend.signUp("oyakata")
        Backend.launch()
        compose.waitForText("Version 33 is ready to install.")
        compose.onNodeWithText("Update to new version").performClick()
        // Robolectric records activities started from the application, so the update button's
        // intent can be read back here.
        val started = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://downloads.invalid/t33.apk", started.dataString)
    }

    @Test
    fun aSavedCrashReportShowsTheDialogOnce() {
        Backend.start()
        Backend.signUp("oyakata")
        // The handler that TorikumiApp installed at start.
        runCatching { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("kaboom")) }
        val first = Backend.launch()
        compose.waitForText("Torikumi closed unexpectedly")
        compose.waitForText("kaboom", substring = true)
        compose.onNodeWithText("Close").performClick()
        first.close()
        // A second launch after Close must reach the main screen without the dialog, so the report
        // is shown only once.
        Backend.launch()
        compose.waitForText("Takayama")
        assertEquals(0, compose.onAllNodesWithText("Torikumi closed unexpectedly").fetchSemanticsNodes().size)
    }

    @Test
    fun aReminderSwitchChangeIsSavedAndResynced() {
        Backend.start()
        Backend.signUp("oyakata")
        Backend.launch()
        openSettings()
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // An alarm counts as scheduled when the saved intent of its PendingIntent carries the
        // given reminder action.
        fun scheduled(action: String) = alarms.scheduledAlarms.any { shadowOf(it.operation).savedIntent.action == action }
        // The assertions and clicks below expect the results reminder to start off and the daily
        // reminder to start on.
        assertTrue(!scheduled(SumoReminders.ACTION_RESULTS))
        compose.onNodeWithText("Morning results reminder").performClick()
        compose.waitForIdle()
        // Each switch must both persist its preference and resync the alarms before waitForIdle
        // returns.
        assertTrue(ServiceLocator.prefs.resultsReminderEnabled)
        assertTrue(scheduled(SumoReminders.ACTION_RESULTS))
        compose.onNodeWithText("Daily bout reminder").performClick()
        compose.waitForIdle()
        assertTrue(!ServiceLocator.prefs.remindersEnabled)
        assertTrue(!scheduled(SumoReminders.ACTION_DAILY))
    }
}
