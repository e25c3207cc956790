package app.baseline.ui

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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import app.baseline.ui.theme.AppTheme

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
