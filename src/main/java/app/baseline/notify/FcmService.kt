package app.baseline.notify

import app.baseline.data.LocalPrefs
import app.baseline.data.SumoCache
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.time.Instant

/**
 * Receives injury pushes: posts the notice and updates the remembered injured list.
 */
class FcmService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // A missing or non-numeric rikishiId drops the whole message.
        val id = data["rikishiId"]?.toIntOrNull() ?: return
        // Any kind other than "returned" is treated as an injury.
        val returned = data["kind"] == "returned"
        // A blank or absent title or body falls back to these defaults.
        val title = data["title"]?.ifBlank { null } ?: if (returned)
            "💪 A rikishi is back" else "🩹 A rikishi has withdrawn — injured"
        val body = data["body"]?.ifBlank { null } ?: if (returned) "Returned to the tournament."
            else "Marked as withdrawn."

        SumoNotices.postInjury(applicationContext, id, title, body)

        // Remember the push's createdAt as the newest seen notice stamp.
        val prefs = LocalPrefs(applicationContext)
        data["createdAt"]?.let { created ->
            runCatching { Instant.parse(created).toEpochMilli() }.getOrNull()?.let {
                // The stamp only moves forward; an unparsable createdAt is skipped.
                if (it > prefs.lastSeenNoticeStamp) prefs.lastSeenNoticeStamp = it
            }
        }
        // Drop a returned rikishi from the injured list, add an injured one.
        val shikona = data["shikonaEn"].orEmpty()
        // A missing shikonaEn is stored as an empty name.
        prefs.knownInjured = if (returned) prefs.knownInjured - id else prefs.knownInjured + (id to shikona)
        SumoCache.injuredIds = if (returned) SumoCache.injuredIds - id else SumoCache.injuredIds + id
    }
}
