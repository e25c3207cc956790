/*
 * Tests the reminders, the notices check, push messages, the update notice and boot handling by
 * running the app's receivers and service under Robolectric. Backend's StubServer serves basho
 * data for a chosen day and app version. Alarms are looked up by intent action or receiver class,
 * and notifications are compared by title. Receivers finish their work asynchronously, so fire and
 * await spin the main looper until the next alarm is listed again.
 */
package app.baseline.notify

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.baseline.Backend
import app.baseline.data.LocalPrefs
import app.baseline.data.ServiceLocator
import app.baseline.data.SumoCache
import app.baseline.stub.StubSettings
import com.google.firebase.messaging.RemoteMessage
import java.time.Instant
import java.time.LocalDate
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Reminders, notices, push and boot, through AlarmManager and the receivers, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * These getters look up the shadow on each use, so they always read the current scheduled
     * alarms and notifications.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val prefs get() = ServiceLocator.prefs
    @After fun stop() = Backend.stop()

    /**
     * today sets the date the server reports and versionCode the version it announces. Signing up
     * an onboarded account lets the logged-in checks run.
     */
    private fun start(today: LocalDate = Backend.LIVE, versionCode: Int = 32) {
        Backend.start(StubSettings(today = today, versionCode = versionCode))
        Backend.signUp("oyakata")
    }

    /**
     * Cancelling everything empties the posted list, so the next titles() sees only new
     * notifications.
     */
    private fun clear() = context.getSystemService(NotificationManager::class.java)!!.cancelAll()
    private fun alarm(action: String) = alarms.scheduledAlarms.find { shadowOf(it.operation).savedIntent.action == action }
    private fun noticesAlarm() = alarms.scheduledAlarms.find {
        shadowOf(it.operation).savedIntent.component?.className == NoticesReceiver::class.java.name
    }
    private fun titles() = notifications.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

    /** Runs the main looper until [done], failing when 5 s pass first. */
    private fun await(done: () -> Boolean) {
        // Polls on the wall clock every 50 ms, idling the looper between checks.
        val end = System.currentTimeMillis() + 5_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** Fires the alarm [find] picks; waits until its receiver, as its last step, schedules the next. */
    private fun fire(find: () -> ShadowAlarmManager.ScheduledAlarm?) {
        // find is called again after firing, so the wait ends only when a matching alarm is listed
        // once more.
        alarms.fireAlarm(find()!!)
        await { find() != null }
    }

    @Test
    fun syncSchedulesBothRemindersAtTheirTimes() {
        start()
        // The times are set before sync, because sync computes each alarm's trigger time from
        // them.
        prefs.reminderHour = 18; prefs.reminderMinute = 30
        prefs.resultsReminderEnabled = true; prefs.resultsReminderHour = 9; prefs.resultsReminderMinute = 15
        SumoReminders.sync(context)
        // The trigger time is read back as hour and minute in the default time zone.
        fun time(action: String) = Calendar.getInstance().apply { timeInMillis = alarm(action)!!.triggerAtTime }
            .let { it.get(Calendar.HOUR_OF_DAY) to it.get(Calendar.MINUTE) }
        assertEquals(18 to 30, time(SumoReminders.ACTION_DAILY))
        assertEquals(9 to 15, time(SumoReminders.ACTION_RESULTS))
        assertTrue(alarm(SumoReminders.ACTION_DAILY)!!.triggerAtTime > System.currentTimeMillis())
    }

    @Test
    fun theDailyReminderPostsDuringALiveBashoWithItsStartOnlyOnce() {
        start()
        SumoReminders.sync(context)
        fire { alarm(SumoReminders.ACTION_DAILY) }
        // The first firing during a live basho also posts the basho-start notice. The second
        // firing posts only the day's notice, so the start notice is remembered.
        assertEquals(setOf("The November 2026 Basho is under way", "Day 7 bouts are coming"), titles().toSet())
        clear()
        fire { alarm(SumoReminders.ACTION_DAILY) }
        assertEquals(listOf("Day 7 bouts are coming"), titles())
    }

    @Test
    fun theDailyReminderPostsNothingOutsideABasho() {
        // A day outside any basho in the server's data.
        start(today = LocalDate.parse("2026-12-17"))
        SumoReminders.sync(context)
        fire { alarm(SumoReminders.ACTION_DAILY) }
        assertEquals(emptyList<String>(), titles())
    }

    @Test
    fun theResultsReminderPostsOncePerDay() {
        start()
        // Turned on before sync, so that sync also schedules the results alarm.
        prefs.resultsReminderEnabled = true
        SumoReminders.sync(context)
        fire { alarm(SumoReminders.ACTION_RESULTS) }
        assertEquals(listOf("Day 7 results are in"), titles())
        clear()
        fire { alarm(SumoReminders.ACTION_RESULTS) }
        // A second firing on the same day posts nothing.
        assertEquals(emptyList<String>(), titles())
    }

    @Test
    fun theNoticesCheckPostsInjuriesReturnsAndNewResultsOnce() {
        start()
        // A notice for id 13 makes the server report that rikishi as injured. The prefs then claim
        // id 5 was known injured, so its absence from the server's list reads as a return.
        runBlocking { ServiceLocator.sumoRepository.postNotice(13, "Left knee") }
        prefs.knownInjured = mapOf(5 to "Takahana")
        // Broadcasting straight to the receiver runs one check without waiting for an alarm.
        context.sendBroadcast(Intent(context, NoticesReceiver::class.java))
        // It schedules its next run once it is done.
        await { noticesAlarm() != null }
        assertEquals(setOf("🩹 Kairyu has withdrawn — injured", "💪 Takahana is back", "Day 7 results are in"), titles().toSet())
        // After the check, the known map holds exactly the server's injured set, with the server's
        // names.
        assertEquals(mapOf(13 to "Kairyu"), prefs.knownInjured)
        assertEquals(setOf(13), SumoCache.injuredIds)
        // The stamp moves forward, so the fired run below finds no new results or notices.
        assertTrue(prefs.lastSeenNoticeStamp > 0)
        clear()
        fire(::noticesAlarm)
        assertEquals(emptyList<String>(), titles())
    }

    @Test
    fun aPushPostsTheNoticeMovesTheStampForwardOnlyAndDropsABadId() {
        // No Backend.start here: the push path is exercised without a server.
        val service = Robolectric.buildService(FcmService::class.java).create().get()
        fun push(vararg data: Pair<String, String>) =
            service.onMessageReceived(RemoteMessage.Builder("torikumi@push").apply { data.forEach { addData(it.first, it.second) } }.build())
        // A separate LocalPrefs on the same context reads back what the service wrote.
        val local = LocalPrefs(context)
        push("rikishiId" to "13", "shikonaEn" to "Kairyu", "createdAt" to "2026-11-14T10:00:00Z")
        // With no title field, the posted title is a generic one rather than the name.
        assertEquals(listOf("🩹 A rikishi has withdrawn — injured"), titles())
        assertEquals(Instant.parse("2026-11-14T10:00:00Z").toEpochMilli(), local.lastSeenNoticeStamp)
        assertEquals(mapOf(13 to "Kairyu"), local.knownInjured)
        assertTrue(13 in SumoCache.injuredIds)
        // An older createdAt leaves the stamp where it was, yet the notice still posts, and the
        // "returned" kind removes id 13 from the known map and the cache.
        push("rikishiId" to "13", "kind" to "returned", "title" to "Kairyu is back", "createdAt" to "2026-11-13T10:00:00Z")
        assertEquals(Instant.parse("2026-11-14T10:00:00Z").toEpochMilli(), local.lastSeenNoticeStamp)
        assertEquals(emptyMap<Int, String>(), local.knownInjured)
        assertTrue(13 !in SumoCache.injuredIds)
        assertEquals(setOf("Kairyu is back"), titles().toSet())
        // A non-numeric id posts nothing.
        push("rikishiId" to "thirteen", "title" to "Nobody")
        assertTrue("Nobody" !in titles())
    }

    @Test
    fun theUpdateNoticeFiresOncePerVersion() {
        // The server announces 33, above the default of 32 the other tests use, so the check
        // reports an update.
        start(versionCode = 33)
        runBlocking { UpdateNotices.notifyIfOutdated(context) }
        assertEquals(listOf("An update is available"), titles())
        // The intent saved in the tap's PendingIntent must carry the server's download URL as its
        // data.
        val tap = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals("https://downloads.invalid/torikumi.apk", tap.dataString)
        clear()
        // A second check for the same version posts nothing.
        runBlocking { UpdateNotices.notifyIfOutdated(context) }
        assertEquals(emptyList<String>(), titles())
    }

    @Test
    fun bootReschedulesOnBootCompletedOnly() {
        start()
        // Calling onReceive directly with another action schedules no alarm.
        BootReceiver().onReceive(context, Intent(Intent.ACTION_TIMEZONE_CHANGED))
        assertEquals(0, alarms.scheduledAlarms.size)
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling delivers the broadcast to the receiver before the alarms are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(alarm(SumoReminders.ACTION_DAILY) != null)
        assertTrue(noticesAlarm() != null)
    }
}
