package app.baseline.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import app.baseline.data.AuthState
import app.baseline.data.ServiceLocator
import app.baseline.ui.theme.AppTheme
import app.baseline.update.UpdateInfo
import app.baseline.update.checkForUpdate
import app.baseline.update.downloadIntent
import app.baseline.util.CrashLog

/**
 * Dismissible dialog offering the last crash report's text for the user to copy.
 */
@Composable
private fun CrashReportDialog(report: String, onClose: () -> Unit) {
    // Read during composition because CompositionLocals cannot be read inside the onClick lambda.
    val clipboard = LocalClipboardManager.current
    // Tapping outside or pressing back also runs onClose, the same as the Close button.
    AlertDialog(
        onDismissRequest = onClose,
        title = { crashTitle() },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "It closed unexpectedly last time. Copying these details and sending them to whoever set up the app will help them fix it.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Capped at 240dp and scrollable so a long report cannot push the buttons off
                // screen.
                Text(
                    report,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier
                        .heightIn(max = 240.dp)
                        .verticalScroll(rememberScrollState()),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { clipboard.setText(AnnotatedString(report)) }) { copyButtonLabel() }
        },
        dismissButton = { TextButton(onClick = onClose) { closeButtonLabel() } },
    )
}

/**
 * Wraps all content in AppTheme.
 */
@Composable
fun App() = AppTheme { AppContent() }

/** The crash dialog's title. */
@Composable
private fun crashTitle() = Text("Torikumi closed unexpectedly")

/** The crash dialog's copy button label. */
@Composable
private fun copyButtonLabel() = Text("Copy details")

/** The crash dialog's close button label. */
@Composable
private fun closeButtonLabel() = Text("Close")

/**
 * The start flow: the last run's crash report (once), sign-in while signed out or when the
 * session expired, onboarding until done, then the main screen with settings and the admin
 * screen behind it.
 */
@Composable
fun AppContent() {
    val context = LocalContext.current
    val auth = ServiceLocator.authRepository
    val prefs = ServiceLocator.prefs
    // Reading the report clears it, so it is taken once and kept across recreation.
    var crash by rememberSaveable { mutableStateOf(CrashLog.takeReport(context)) }
    var signedIn by remember { mutableStateOf(auth.isLoggedIn()) }
    var onboarded by remember { mutableStateOf(prefs.onboardingDone) }
    // "main", "settings" or "admin".
    var screen by rememberSaveable { mutableStateOf("main") }
    var update by remember { mutableStateOf<UpdateInfo?>(null) }

    crash?.let { CrashReportDialog(it) { crash = null } }
    when {
        // An expired session sends even a signed-in user back to sign in.
        !signedIn || AuthState.sessionExpired -> SignInScreen(
            expired = AuthState.sessionExpired,
            onSignedIn = {
                signedIn = true
                screen = "main"
                onboarded = prefs.onboardingDone
            },
        )
        !onboarded -> OnboardingScreen(
            onDone = {
                prefs.onboardingDone = true
                onboarded = true
            },
        )
        else -> {
            // Once signed in: the owner flag, then the version check behind the update banner.
            LaunchedEffect(Unit) {
                auth.seedOwnerFromStore()
                auth.refreshMe()
                update = checkForUpdate()
            }
            // Back from admin goes to settings, and from settings to the main screen.
            when (screen) {
                "settings" -> {
                    BackHandler { screen = "main" }
                    SettingsScreen(
                        onBack = { screen = "main" },
                        onSignedOut = { signedIn = false },
                        onOpenAdmin = { screen = "admin" },
                    )
                }
                "admin" -> {
                    BackHandler { screen = "settings" }
                    AdminScreen(onBack = { screen = "settings" })
                }
                else -> MainScreen(
                    info = update,
                    onUpdate = { update?.let { context.startActivity(it.downloadIntent()) } },
                    onOpenSettings = { screen = "settings" },
                )
            }
        }
    }
}
