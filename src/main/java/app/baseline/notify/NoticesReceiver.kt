package app.baseline.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs the notice check and the update notice, then re-syncs the notice schedule.
 */
class NoticesReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val ctx = context ?: return
        // goAsync keeps the broadcast alive past onReceive until finish() is called.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                SumoNotices.check(ctx)
                UpdateNotices.notifyIfOutdated(ctx)
            } catch (_: Exception) {
                // failures are ignored
            } finally {
                // In finally, so re-sync and finish run even when the check fails.
                SumoNotices.sync(ctx)
                pending.finish()
            }
        }
    }
}
