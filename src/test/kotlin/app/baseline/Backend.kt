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
import java.net.ServerSocket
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
}
