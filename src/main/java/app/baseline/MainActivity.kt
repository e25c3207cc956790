package app.baseline

import android.Manifest
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import app.baseline.data.ServiceLocator
import app.baseline.notify.SumoNotices
import app.baseline.notify.SumoReminders
import app.baseline.ui.App

/**
 * torikumi — main activity.
 */
class MainActivity : ComponentActivity() {

    // POST_NOTIFICATIONS prompt result: sync reminders and notices whether granted or not.
    private val requestNotifications = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        SumoReminders.sync(applicationContext)
        SumoNotices.sync(applicationContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Phones stay portrait; tablets may rotate.
        runCatching {
            // 600dp smallest width is the usual tablet threshold, and it does not change on
            // rotation.
            if (resources.configuration.smallestScreenWidthDp < 600) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
        // Each startup step is wrapped on its own so one failing does not skip the next or
        // setContent.
        runCatching { ServiceLocator.init(applicationContext) }
        runCatching { setupReminders() }
        setContent {
            App()
        }
    }

    /** Creates the notification channel, asks for POST_NOTIFICATIONS
     *  (Android 13+) if not yet granted, and otherwise syncs the bout
     *  reminders and notices right away.
     */
    private fun setupReminders() {
        // The channel is created before any sync so notifications have a channel to post to.
        SumoReminders.ensureChannel(applicationContext)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Launcher registered in property initializer (required before STARTED).
            requestNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // Below Android 13 no runtime prompt exists, so sync right away.
            SumoReminders.sync(applicationContext)
            SumoNotices.sync(applicationContext)
        }
    }
}
