package app.baseline.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.baseline.data.ServiceLocator
import app.baseline.data.dto.AdminUserDto
import app.baseline.ui.sumo.LoadBox
import app.baseline.ui.sumo.UiState
import app.baseline.ui.sumo.toUiState
import app.baseline.util.ApiResult

import kotlinx.coroutines.launch

/** Owner-only: every account, and a password reset for each. */
@Composable
fun AdminScreen(onBack: () -> Unit) {
    val auth = ServiceLocator.authRepository
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    var reload by remember { mutableIntStateOf(0) }
    var state by remember { mutableStateOf<UiState<List<AdminUserDto>>>(UiState.Loading) }
    // The account whose reset dialog is open, if any.
    var resetting by remember { mutableStateOf<AdminUserDto?>(null) }
    LaunchedEffect(reload) { state = auth.adminListUsers().toUiState() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("User admin") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            LoadBox(state, onRetry = { reload++ }) { users ->
                LazyColumn {
                    items(users, key = { it.id }) { user ->
                        UserRow(user, onReset = { resetting = user })
                        HorizontalDivider()
                    }
                }
            }
        }
    }

    resetting?.let { user ->
        // Keyed on the account, so another account's dialog starts empty.
        val pw = remember(user) { mutableStateOf("") }
        val error = remember(user) { mutableStateOf<String?>(null) }
        val busy = remember(user) { mutableStateOf(false) }
        AlertDialog(
            // A reset under way can't be dismissed.
            onDismissRequest = { if (!busy.value) resetting = null },
            title = { Text("Reset ${user.username}'s password") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A fixed width: at 360dp the dialog's default-width field never settles.
                    OutlinedTextField(
                        pw.value,
                        { pw.value = it },
                        label = { Text("New password") },
                        singleLine = true,
                        modifier = Modifier.width(240.dp),
                    )
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    if (busy.value) CircularProgressIndicator()
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !busy.value,
                    onClick = {
                        busy.value = true
                        scope.launch {
                            resetPasswordDialogAction(
                                onReset = { newPassword ->
                                    val name = user.username
                                    when (val r = auth.adminResetPassword(name, newPassword)) {
                                        // Done: the dialog closes and the snackbar says so.
                                        is ApiResult.Success -> {
                                            resetting = null
                                            scope.launch {
                                                showPasswordResetSnackbar(snackbar, user)
                                            }
                                            null
                                        }
                                        is ApiResult.Error -> r.message
                                    }
                                },
                                pw,
                                error,
                                busy,
                            )
                        }
                    },
                ) {
                    Text("Reset")
                }
            },
            dismissButton = {
                TextButton(enabled = !busy.value, onClick = { resetting = null }) {
                    Text("Cancel")
                }
            },
        )
    }
}

/** One account: its name (marked when it is the owner), its start date and the reset button. */
@Composable
private fun UserRow(user: AdminUserDto, onReset: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                user.username + if (user.isOwner) " · owner" else "",
                fontWeight = FontWeight.Bold,
            )
            Text("Since ${user.createdAt.take(10)}", style = MaterialTheme.typography.bodySmall)
        }
        TextButton(onClick = onReset) { Text("Reset password") }
    }
}

