package app.baseline

import android.content.Context
import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import app.baseline.data.AuthState
import app.baseline.data.LocalPrefs
import app.baseline.data.ServiceLocator
import app.baseline.data.SumoCache
import app.baseline.stub.StubServer
import app.baseline.stub.StubSettings
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import app.baseline.util.ApiResult
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import java.time.LocalDate

/**
 * Test helper: a fresh stand-in server on this sandbox's port, and the app's process-wide state
 * (ServiceLocator's stores, SumoCache, AuthState) emptied, as on a new install.
 */
object Backend {
    /** Day 7 of the live November 2026 basho in the stand-in's data. */
    val LIVE: LocalDate = LocalDate.parse("2026-11-14")
    private val port = ServerSocket(0).use { it.localPort }
    private var server: StubServer? = null

    fun start(settings: StubSettings = StubSettings(today = LIVE)): StubServer {
        server?.stop()
        System.setProperty("torikumi.api", "http://127.0.0.1:$port/torikumi/")
        val context = ApplicationProvider.getApplicationContext<Context>()
        ServiceLocator.init(context)
        ServiceLocator.tokenStore.clear()
        (LocalPrefs::class.java.getDeclaredField("prefs").apply { isAccessible = true }
            .get(ServiceLocator.prefs) as SharedPreferences).edit().clear().commit()
        SumoCache.rosters.clear(); SumoCache.profiles.clear(); SumoCache.injuredIds = emptySet()
        AuthState.sessionExpired = false; AuthState.isOwner = false
        return StubServer(settings.copy(port = port)).start().also { server = it }
    }

    fun stop() { server?.stop(); server = null }

    /** Starts the app as the launcher does. */
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Signs an account up through the repository, as the sign-in screen does. */
    fun signUp(name: String, onboarded: Boolean = true) {
        runBlocking { ServiceLocator.authRepository.register(name, "secret1") as ApiResult.Success }
        ServiceLocator.prefs.onboardingDone = onboarded
    }
}

/** Waits (network replies included) until a node with [text] shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 15_000) {
    waitUntil(timeout) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
}
