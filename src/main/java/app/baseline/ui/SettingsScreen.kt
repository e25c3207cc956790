package app.baseline.ui

import android.content.Intent
import android.provider.Settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import androidx.core.app.NotificationManagerCompat

import app.baseline.data.AuthRepository
import app.baseline.data.AuthState
import app.baseline.data.ServiceLocator
import app.baseline.notify.SumoReminders
import app.baseline.util.ApiResult

import kotlinx.coroutines.launch

/**
 * fixLabel and onFix default to null for entries that offer no fix.
 */
private data class Diag(
    val ok: Boolean,
    val title: String,
    val detail: String,
    val fixLabel: String? = null,
    val onFix: (() -> Unit)? = null,
)

private enum class Editing { DAILY, RESULTS }

/**
 * Data class, so two entries with equal strings compare equal.
 */
private data class Faq(val q: String, val a: String)

private suspend fun settingsLogout(repository: AuthRepository, onSignedOut: () -> Unit) {
    repository.logout()
    // Runs only after logout returns; an exception from logout skips it.
    onSignedOut()
}

private val FAQ = listOf(
    Faq(
        "Why are some results hidden?",
        "While a basho is live, the newest day's results sit behind the curtain so nothing is " +
            "spoiled before you've watched. Lift it to reveal the day, or reveal one bout at a " +
            "time in Matches.",
    ),
    Faq(
        "What do the reminders do?",
        "The daily reminder tells you when the day's bouts are coming; the morning reminder " +
            "tells you the latest results are in. Both post only during a basho.",
    ),
    Faq(
        "How do favourites work?",
        "Star any rikishi to pin them: the Favourites tab shows their record, storylines and " +
            "who they face next.",
    ),
)

/** Reminders, display, account, diagnostics, FAQ, and for owners the admin screen. */
@Composable
fun SettingsScreen(onBack: () -> Unit, onSignedOut: () -> Unit, onOpenAdmin: () -> Unit) {
    val context = LocalContext.current
    val prefs = ServiceLocator.prefs
    val auth = ServiceLocator.authRepository
    val scope = rememberCoroutineScope()
    var daily by remember { mutableStateOf(prefs.remindersEnabled) }
    var dailyTime by remember { mutableStateOf(prefs.reminderHour to prefs.reminderMinute) }
    var results by remember { mutableStateOf(prefs.resultsReminderEnabled) }
    var resultsTime by remember {
        mutableStateOf(prefs.resultsReminderHour to prefs.resultsReminderMinute)
    }
    var nicknameFirst by remember { mutableStateOf(prefs.nicknamesPrimary) }
    var editing by remember { mutableStateOf<Editing?>(null) }
    var current by remember { mutableStateOf("") }
    var fresh by remember { mutableStateOf("") }
    var passwordMessage by remember { mutableStateOf<String?>(null) }

    // Every reminder change is saved, then the alarms are synced to it.
    fun saveReminders() {
        prefs.remindersEnabled = daily
        prefs.reminderHour = dailyTime.first
        prefs.reminderMinute = dailyTime.second
        prefs.resultsReminderEnabled = results
        prefs.resultsReminderHour = resultsTime.first
        prefs.resultsReminderMinute = resultsTime.second
        SumoReminders.sync(context)
    }

    val notificationsOn = NotificationManagerCompat.from(context).areNotificationsEnabled()
    // Blocked notifications come with a fix: the system's notification settings for this app.
    val openNotificationSettings = {
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
    val diags = listOf(
        Diag(
            notificationsOn,
            "Notifications",
            if (notificationsOn) {
                "Allowed: reminders and notices can be shown."
            } else {
                "Blocked: reminders and notices can't be shown."
            },
            fixLabel = "Open notification settings".takeIf { !notificationsOn },
            onFix = openNotificationSettings.takeIf { !notificationsOn },
        ),
        Diag(auth.isLoggedIn(), "Account", "Signed in as ${auth.getDisplayName()}"),
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { inner ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Section("Reminders")
            SwitchRow("Daily bout reminder", daily) {
                daily = it
                saveReminders()
            }
            // A time only matters while its reminder is on.
            TextButton(onClick = { editing = Editing.DAILY }, enabled = daily) {
                Text("Daily at ${clock(dailyTime)}")
            }
            SwitchRow("Morning results reminder", results) {
                results = it
                saveReminders()
            }
            TextButton(onClick = { editing = Editing.RESULTS }, enabled = results) {
                Text("Results at ${clock(resultsTime)}")
            }
            HorizontalDivider()

            Section("Display")
            SwitchRow("Nickname first", nicknameFirst) {
                nicknameFirst = it
                prefs.nicknamesPrimary = it
            }
            HorizontalDivider()

            Section("Account")
            OutlinedTextField(
                current,
                { current = it },
                label = { Text("Current password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                fresh,
                { fresh = it },
                label = { Text("New password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            passwordMessage?.let { Text(it) }
            Button(
                onClick = {
                    scope.launch {
                        // The server's own message on failure; the fields clear on success.
                        passwordMessage = when (val r = auth.changePassword(current, fresh)) {
                            is ApiResult.Success -> {
                                current = ""
                                fresh = ""
                                "Password changed."
                            }
                            is ApiResult.Error -> r.message
                        }
                    }
                },
            ) {
                Text("Change password")
            }
            // User admin is offered to the owner alone; the server refuses anyone else.
            if (AuthState.isOwner) {
                OutlinedButton(onClick = onOpenAdmin) { Text("User admin") }
            }
            OutlinedButton(onClick = { scope.launch { settingsLogout(auth, onSignedOut) } }) {
                Text("Sign out")
            }
            HorizontalDivider()

            Section("Diagnostics")
            diags.forEach { d ->
                Column {
                    Text("${if (d.ok) "✓" else "✗"} ${d.title}", fontWeight = FontWeight.Bold)
                    Text(d.detail, style = MaterialTheme.typography.bodySmall)
                    if (d.fixLabel != null && d.onFix != null) {
                        TextButton(onClick = d.onFix) { Text(d.fixLabel) }
                    }
                }
            }
            HorizontalDivider()

            Section("FAQ")
            FAQ.forEach { f ->
                Column {
                    Text(f.q, fontWeight = FontWeight.Bold)
                    Text(f.a, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }

    // The time picker for the reminder being edited; saving it resyncs the alarms.
    editing?.let { which ->
        val (h, m) = if (which == Editing.DAILY) dailyTime else resultsTime
        val state = rememberTimePickerState(initialHour = h, initialMinute = m, is24Hour = true)
        AlertDialog(
            onDismissRequest = { editing = null },
            title = {
                Text(if (which == Editing.DAILY) "Daily reminder time" else "Results reminder time")
            },
            text = { TimePicker(state) },
            confirmButton = {
                TextButton(
                    onClick = {
                        val picked = state.hour to state.minute
                        if (which == Editing.DAILY) dailyTime = picked else resultsTime = picked
                        editing = null
                        saveReminders()
                    },
                ) {
                    Text("Save")
                }
            },
            dismissButton = {
                TextButton(onClick = { editing = null }) { Text("Cancel") }
            },
        )
    }
}

/** A reminder time as 24-hour "HH:MM". */
private fun clock(time: Pair<Int, Int>) = "%02d:%02d".format(time.first, time.second)

/** A section heading in the primary colour. */
@Composable
private fun Section(title: String) {
    Text(
        title,
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** A labelled switch; the whole row toggles it. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null, modifier = Modifier.padding(start = 8.dp))
    }
}
