package app.baseline.notify

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import app.baseline.data.ServiceLocator
import app.baseline.data.SumoCache
import app.baseline.ui.sumo.parseIsoMillis
import app.baseline.util.ApiResult

/** Injury and results notices: a check every half hour through NoticesReceiver. */
object SumoNotices {
    private const val INTERVAL_MS = 30 * 60 * 1000L

    /**
     * Schedules the next run of NoticesReceiver, and hands the saved injured set to the cache,
     * which starts empty with each process.
     */
    fun sync(context: Context) {
        // Until the next check answers, the badges and the owner's switch show the last known set.
        SumoCache.injuredIds = ServiceLocator.prefs.knownInjured.keys
        val pending = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, NoticesReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        context.getSystemService(AlarmManager::class.java)!!
            .set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL_MS, pending)
    }

    /**
     * Posts each injury newer than the last seen stamp and each return (known injured, no longer
     * noticed), moves the baseline, and posts once when a new day's results are in.
     */
    suspend fun check(context: Context) {
        ServiceLocator.init(context)
        val prefs = ServiceLocator.prefs
        val repo = ServiceLocator.sumoRepository
        // Without the list nothing is known to have changed, so nothing is posted or saved.
        val notices = (repo.notices() as? ApiResult.Success)?.data ?: return
        val seen = prefs.lastSeenNoticeStamp
        var newest = seen
        notices.forEach { n ->
            // A notice without a readable time can't be placed against the stamp.
            val at = parseIsoMillis(n.createdAt) ?: return@forEach
            if (at > seen) {
                postInjury(
                    context,
                    n.rikishiId,
                    "🩹 ${n.shikonaEn} has withdrawn — injured",
                    n.note ?: "Marked as withdrawn.",
                )
            }
            newest = maxOf(newest, at)
        }
        val injured = notices.associate { it.rikishiId to it.shikonaEn }
        (prefs.knownInjured - injured.keys).forEach { (id, name) ->
            postInjury(
                context,
                id,
                "💪 ${name.ifBlank { "A rikishi" }} is back",
                "Returned to the tournament.",
            )
        }
        prefs.knownInjured = injured
        prefs.lastSeenNoticeStamp = newest
        SumoCache.injuredIds = injured.keys

        // Once per day of results, keyed by basho and day.
        val basho = (repo.currentBasho() as? ApiResult.Success)?.data ?: return
        val key = "${basho.bashoId}:${basho.latestDay}"
        if (basho.latestDay > 0 && prefs.lastNotifiedResults != key) {
            SumoReminders.post(
                context,
                4,
                "Day ${basho.latestDay} results are in",
                "Reveal them in Torikumi when you're ready.",
            )
            prefs.lastNotifiedResults = key
        }
    }

    /** One notification per rikishi, opening the app. */
    fun postInjury(context: Context, id: Int, title: String, body: String) {
        SumoReminders.post(context, 1000 + id, title, body)
    }
}
