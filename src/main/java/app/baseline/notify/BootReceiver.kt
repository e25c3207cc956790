package app.baseline.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** After a reboot, re-sync the reminders and the notice check. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Only boot completion triggers the syncs; a null context skips them.
        if (context != null && intent?.action == Intent.ACTION_BOOT_COMPLETED) {
            SumoReminders.sync(context)
            SumoNotices.sync(context)
        }
    }
}
