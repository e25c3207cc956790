/*
 * Drives the running app under Robolectric from line commands on standard input. run launches
 * MainActivity, then reads lines until end of input or "quit", echoing each one and passing it to
 * command. command acts through the compose semantics tree, the activity, or Robolectric shadows
 * of AlarmManager and NotificationManager and a directly built FcmService. Most commands then call
 * settle, which pumps the main looper and the compose clock until the screen text stops changing,
 * and after that printScreen prints that text. A failing command prints one line and the loop goes
 * on.
 */
package app.baseline

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.baseline.data.SumoCache
import app.baseline.notify.FcmService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * `./start`: runs the real app (TorikumiApp, MainActivity) under Robolectric and drives it with
 * commands read from standard input, printing the screen as text after each. Not a test: JUnitCore
 * runs it from the start script, with the backend setting pointed at the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    // Effects resume on the main thread, as on a device (see MainThreadDispatcher).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(MainThreadDispatcher())
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Set in run before any command, and replaced by "restart" so later commands act on the new
     * activity.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Test
    fun run() {
        // Granted up front so the app is not refused the notification permission when it posts.
        shadowOf(context as android.app.Application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Settling before the first print lets the start screen finish its loading.
        settle()
        printScreen()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> "); System.out.flush()
            // End of input (null) ends the session the same way "quit" does.
            val line = input.readLine()?.trim() ?: break
            // Blank lines and lines starting with # are skipped without being echoed, so a script
            // can carry its own comments.
            if (line.isEmpty() || line.startsWith("#")) continue
            println(line)
            if (line == "quit") break
            try {
                command(line)
            } catch (e: Throwable) {
                println("! ${e.message?.lineSequence()?.firstOrNull() ?: e}")
            }
        }
    }

    private fun command(line: String) {
        val word = line.substringBefore(' ')
        // For "tap 2 Save", word is "tap" and rest is "2 Save". A line with no space gives an
        // empty rest.
        val rest = line.substringAfter(' ', "")
        when (word) {
            "tap" -> {
                // A leading number picks the nth match, counting from 1: "tap 2 Save" clicks the
                // second node whose text or content description is "Save". For a text such as "7
                // days", "tap 7 days" reads 7 as the index, so "tap 1 7 days" is needed.
                val n = rest.substringBefore(' ').toIntOrNull()
                val text = if (n != null) rest.substringAfter(' ') else rest
                val nodes = compose.onAllNodes(hasText(text) or hasContentDescription(text))
                // The scroll is attempted and its failure ignored, because nodes outside a
                // scrollable container cannot be scrolled to.
                nodes[(n ?: 1) - 1].apply { runCatching { performScrollTo() } }.performClick()
            }
            "type" -> {
                val nodes = compose.onAllNodes(hasSetTextAction())
                // The field is found by its label text followed by a space. For example, "type
                // Username oyakata" matches a field whose text is "Username" and replaces its
                // content with "oyakata".
                val label = nodes.fetchSemanticsNodes().indexOfFirst { node -> texts(node).any { rest.startsWith("$it ") } }
                require(label >= 0) { "no field labelled like '$rest'" }
                val labelText = texts(nodes.fetchSemanticsNodes()[label]).first { rest.startsWith("$it ") }
                nodes[label].performTextReplacement(rest.removePrefix("$labelText "))
            }
            "scroll" -> {
                // Each scrollable container is tried in turn; any stops at the first one in which
                // scrolling to a node with that text or description succeeds.
                val lists = compose.onAllNodes(hasScrollToNodeAction())
                val found = (0 until lists.fetchSemanticsNodes().size).any { i ->
                    runCatching { lists[i].performScrollToNode(hasText(rest) or hasContentDescription(rest)) }.isSuccess
                }
                require(found) { "'$rest' is in no scrollable list" }
            }
            "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            "restart" -> {
                // As after the process ended: the activity and the in-memory caches are gone.
                scenario.close()
                // The same caches Backend.start empties. Preferences and stored tokens are left
                // alone, as they would survive a process restart.
                SumoCache.rosters.clear(); SumoCache.profiles.clear(); SumoCache.injuredIds = emptySet()
                scenario = ActivityScenario.launch(MainActivity::class.java)
            }
            "wait" -> repeat(3) { settle() }
            "shot" -> scenario.onActivity { a ->
                val decor = a.window.decorView
                // The bitmap has the decor view's size. Drawing into it relies on the native
                // graphics mode set on the class.
                val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
                decor.draw(Canvas(bmp))
                File(rest).apply { absoluteFile.parentFile?.mkdirs() }.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("saved $rest")
            }
            "notifications" -> {
                // Lists every notification posted so far, with its title and text extras. It
                // returns early because listing changes no UI, so settle and the screen print are
                // skipped.
                shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
                    println("[notification] ${it.extras.getCharSequence("android.title")} — ${it.extras.getCharSequence("android.text")}")
                }
                return
            }
            "alarms" -> { printAlarms(); return }
            "fire" -> {
                val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
                // The earliest scheduled alarm whose description contains rest is chosen. An empty
                // rest matches every description, so a bare "fire" fires the earliest alarm.
                val next = requireNotNull(alarms.scheduledAlarms.sortedBy { it.triggerAtTime }
                    .firstOrNull { describe(it).contains(rest) }) { "no alarm scheduled" }
                println("firing ${describe(next)}")
                alarms.fireAlarm(next)
            }
            "push" -> {
                val message = RemoteMessage.Builder("torikumi@push")
                // Only words holding '=' are read, as key=value data. Underscores become spaces
                // because the line itself is split on spaces, so title=Back_again gives "Back
                // again".
                rest.split(' ').filter { '=' in it }.forEach { message.addData(it.substringBefore('='), it.substringAfter('=').replace('_', ' ')) }
                // A new service instance is built for each push, and its onMessageReceived is
                // called directly.
                Robolectric.buildService(FcmService::class.java).create().get().onMessageReceived(message.build())
            }
            "boot" -> context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            else -> { println("? tap, type, scroll, back, restart, wait, shot, notifications, alarms, fire, push, boot, quit"); return }
        }
        settle()
        // "shot" already printed its own line, so the screen is not printed again after it.
        if (word != "shot") printScreen()
    }

    private fun describe(a: org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm): String {
        val intent = a.operation?.let { shadowOf(it).savedIntent }
        // The trigger time is formatted in the default time zone. A missing intent, component or
        // action leaves that part empty, and trim removes the spaces left over. "fire" matches its
        // argument against this same text.
        return "${SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(a.triggerAtTime))} ${intent?.component?.shortClassName ?: ""} ${intent?.action ?: ""}".trim()
    }

    private fun printAlarms() =
        shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.forEach { println("[alarm] ${describe(it)}") }

    /** Lets the UI, the network replies and background receivers finish: until the screen stops changing. */
    private fun settle() {
        var last = ""
        var same = 0
        // There are at most 40 rounds of 150 ms, about 6 s. The loop returns once the screen text
        // has stayed the same for 6 rounds in a row.
        repeat(40) {
            Thread.sleep(150)
            // Idling the main looper runs posted work such as broadcast receivers before the
            // compose frame is advanced.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            // Runs what the dispatcher queued for the main thread.
            compose.mainClock.advanceTimeByFrame()
            compose.waitForIdle()
            val now = screen().joinToString("\n")
            // An empty screen on the first round equals the initial empty last, so it already
            // counts as unchanged.
            if (now == last) { if (++same >= 6) return } else same = 0
            last = now
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun screen(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            val c = node.config
            c.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "($it)" }
            val field = c.getOrNull(SemanticsProperties.EditableText)
            // Editable fields print as "[label: value]", so the label and the current content show
            // together.
            if (field != null) out += "[${texts(node).joinToString(" ")}: $field]"
            else texts(node).forEach { out += it }
            node.children.forEach(::walk)
        }
        // The unmerged tree is used so every nested node is visited. With atLeastOneRootRequired
        // set to false, a moment with no root, such as between activities, gives an empty screen
        // instead of a failure.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false).forEach(::walk)
        return out
    }

    private fun printScreen() {
        println("---- screen ----")
        screen().forEach(::println)
        println("----------------")
    }

}
