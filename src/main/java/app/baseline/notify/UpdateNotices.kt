package app.baseline.notify

import android.content.Context

import app.baseline.data.ServiceLocator
import app.baseline.update.checkForUpdate
import app.baseline.update.downloadIntent

/** The notification that a newer app version is on the server. */
object UpdateNotices {
    /** Once per newer server version: a notification that opens the download. */
    suspend fun notifyIfOutdated(context: Context) {
        ServiceLocator.init(context)
        val info = checkForUpdate() ?: return
        val prefs = ServiceLocator.prefs
        // Each version is told once, however often the check runs.
        if (prefs.updateNotifiedForVersion == info.versionCode) return
        SumoReminders.post(
            context,
            5,
            "An update is available",
            "Version ${info.versionCode} is ready to install.",
            info.downloadIntent(),
        )
        prefs.updateNotifiedForVersion = info.versionCode
    }
}
