package app.baseline.data

import android.content.Context
import android.content.SharedPreferences

/** On-device SharedPreferences: reveal state, reminders, nicknames and onboarding. */
class LocalPrefs(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("torikumi_prefs", Context.MODE_PRIVATE)

    fun revealedDays(): Set<String> =
        prefs.getStringSet(KEY_REVEALED, emptySet())?.toSet() ?: emptySet()

    fun addRevealedDay(key: String) {
        prefs.edit().putStringSet(KEY_REVEALED, revealedDays() + key).apply()
    }

    // Keys of the bouts the user tapped Reveal on.
    fun revealedBouts(): Set<String> =
        prefs.getStringSet(KEY_REVEALED_BOUTS, emptySet())?.toSet() ?: emptySet()

    fun addRevealedBout(key: String) {
        prefs.edit().putStringSet(KEY_REVEALED_BOUTS, revealedBouts() + key).apply()
    }

    // Whether the daily reminder is on (on by default).
    var remindersEnabled: Boolean
        get() = prefs.getBoolean(KEY_REMINDERS, true)
        set(v) = prefs.edit().putBoolean(KEY_REMINDERS, v).apply()

    // Version code we already raised the update notification for, so we don't spam.
    var updateNotifiedForVersion: Int
        get() = prefs.getInt(KEY_UPDATE_NOTIFIED, 0)
        set(v) = prefs.edit().putInt(KEY_UPDATE_NOTIFIED, v).apply()

    // The result stamp we last raised the results notification for.
    var lastNotifiedResults: String?
        get() = prefs.getString(KEY_NOTIFIED_RESULTS, null)
        set(v) = prefs.edit().putString(KEY_NOTIFIED_RESULTS, v).apply()

    // The upcoming-basho id we last raised the start notification for, so it fires once per tournament.
    var lastNotifiedBashoStart: String?
        get() = prefs.getString(KEY_NOTIFIED_START, null)
        set(v) = prefs.edit().putString(KEY_NOTIFIED_START, v).apply()

    // The result stamp we last raised the morning results notification for.
    var lastNotifiedResultsMorning: String?
        get() = prefs.getString(KEY_NOTIFIED_RESULTS_AM, null)
        set(v) = prefs.edit().putString(KEY_NOTIFIED_RESULTS_AM, v).apply()

    // The daily reminder's time-of-day (a 24h local hour + minute); 17:00 default. Validated at write
    // time (coerced to a real clock time) so read never has to defend against a corrupt value.
    var reminderHour: Int
        get() = prefs.getInt(KEY_REMINDER_HOUR, 17)
        set(v) = prefs.edit().putInt(KEY_REMINDER_HOUR, v.coerceIn(0, 23)).apply()

    var reminderMinute: Int
        get() = prefs.getInt(KEY_REMINDER_MIN, 0)
        set(v) = prefs.edit().putInt(KEY_REMINDER_MIN, v.coerceIn(0, 59)).apply()

    // Opt-in (off by default) morning results reminder, with a user-set time-of-day and a 10:00 default.
    var resultsReminderEnabled: Boolean
        get() = prefs.getBoolean(KEY_RESULTS_REMINDER, false)
        set(v) = prefs.edit().putBoolean(KEY_RESULTS_REMINDER, v).apply()

    var resultsReminderHour: Int
        get() = prefs.getInt(KEY_RESULTS_HOUR, 10)
        set(v) = prefs.edit().putInt(KEY_RESULTS_HOUR, v.coerceIn(0, 23)).apply()

    var resultsReminderMinute: Int
        get() = prefs.getInt(KEY_RESULTS_MIN, 0)
        set(v) = prefs.edit().putInt(KEY_RESULTS_MIN, v.coerceIn(0, 59)).apply()

    // The notice stamp the user last saw; -1 when none.
    var lastSeenNoticeStamp: Long
        get() = prefs.getLong(KEY_NOTICE_STAMP, -1L)
        set(v) = prefs.edit().putLong(KEY_NOTICE_STAMP, v).apply()

    // The known-injured baseline, stored as "id|name" strings.
    var knownInjured: Map<Int, String>
        get() = (prefs.getStringSet(KEY_KNOWN_INJURED, emptySet()) ?: emptySet()).mapNotNull {
            val id = it.substringBefore('|').toIntOrNull() ?: return@mapNotNull null
            id to it.substringAfter('|', "")
        }.toMap()
        set(v) = prefs.edit().putStringSet(KEY_KNOWN_INJURED, v.map { (id, name) -> "$id|$name" }.toSet()).apply()

    // Local nicknames for wrestlers, keyed by rikishi id; a blank nickname removes the entry.
    fun getNickname(id: Int): String? = prefs.getString(NICK_PREFIX + id, null)
    fun setNickname(id: Int, name: String?) {
        val clean = name?.trim()?.takeIf { it.isNotEmpty() }
        prefs.edit().also { if (clean == null) it.remove(NICK_PREFIX + id) else it.putString(NICK_PREFIX + id, clean) }.apply()
    }
    fun allNicknames(): Map<Int, String> = prefs.all.entries
        .filter { it.key.startsWith(NICK_PREFIX) && it.value is String }
        .mapNotNull { (k, v) -> k.removePrefix(NICK_PREFIX).toIntOrNull()?.let { it to v as String } }
        .toMap()

    // Which display wins when a nickname exists.
    var nicknamesPrimary: Boolean
        get() = prefs.getBoolean(KEY_NICK_PRIMARY, false)
        set(v) = prefs.edit().putBoolean(KEY_NICK_PRIMARY, v).apply()

    var onboardingDone: Boolean
        get() = prefs.getBoolean(KEY_ONBOARDED, false)
        set(v) = prefs.edit().putBoolean(KEY_ONBOARDED, v).apply()

    private companion object {
        const val KEY_ONBOARDED = "onboarding_done"
        const val KEY_REVEALED = "revealed_days"
        const val KEY_REVEALED_BOUTS = "revealed_bouts"
        const val KEY_REMINDERS = "reminders_enabled"
        const val KEY_REMINDER_HOUR = "reminder_hour"
        const val KEY_REMINDER_MIN = "reminder_minute"
        const val KEY_RESULTS_REMINDER = "results_reminder_enabled"
        const val KEY_RESULTS_HOUR = "results_reminder_hour"
        const val KEY_RESULTS_MIN = "results_reminder_minute"
        const val KEY_UPDATE_NOTIFIED = "update_notified_for_version"
        const val KEY_NOTICE_STAMP = "last_seen_notice_stamp"
        const val KEY_KNOWN_INJURED = "known_injured_ids"
        const val KEY_NOTIFIED_RESULTS = "notified_results"
        const val KEY_NOTIFIED_RESULTS_AM = "last_notified_results_morning"
        const val KEY_NOTIFIED_START = "notified_basho_start"
        const val NICK_PREFIX = "nick_"
        const val KEY_NICK_PRIMARY = "nicknames_primary"
    }
}

/** Stable key for a revealed day: "<bashoId>:<day>". */
fun revealKey(bashoId: String, day: Int) = "$bashoId:$day"
