package app.baseline

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.baseline.data.AuthState
import app.baseline.data.LocalPrefs
import app.baseline.data.ServiceLocator
import app.baseline.data.SumoCache
import app.baseline.stub.StubServer
import app.baseline.stub.StubSettings
import app.baseline.util.ApiResult
import java.net.ServerSocket
import java.time.LocalDate
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import okhttp3.OkHttpClient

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

    /** Stops the server and closes the activities that [launch] started, so none outlives its test. */
    fun stop() {
        launched.forEach { runCatching { it.close() } }
        launched.clear()
        server?.stop(); server = null
    }

    /** Starts the app as the launcher does. */
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { launched += it }
    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    /** True when the app's HTTP client has no call in flight, its replies handed on. */
    fun httpIdle(): Boolean {
        val client = ServiceLocator::class.java.getDeclaredField("client\$delegate")
            .apply { isAccessible = true }.get(null) as Lazy<*>
        return (client.value as OkHttpClient).dispatcher.runningCallsCount() == 0
    }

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

/**
 * The compose rules' effect dispatcher. A coroutine resumed on another thread (a reply on OkHttp's
 * thread) goes on to run on the main thread, as on a device, when the rule next advances its clock;
 * the rule's default dispatcher runs it on that other thread, where a state written while a
 * dialog's first composition is under way can be missed, leaving the dialog on its spinner. On the
 * main thread it runs as the default does.
 */
@Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
class MainThreadDispatcher : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()
    private val unconfined = UnconfinedTestDispatcher(scheduler)
    private val queued = StandardTestDispatcher(scheduler)
    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        if (!isDispatchNeeded(context)) unconfined.dispatch(context, block)
        // As the rule does after each resume: what the coroutine wrote is applied at once.
        else queued.dispatch(context, Runnable { block.run(); Snapshot.sendApplyNotifications() })
    }
}
