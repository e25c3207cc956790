package app.baseline.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Process-wide auth flags held in Compose state so the UI recomposes when they
// change. Both start false on every process launch.
object AuthState {
    // Reset to false after a successful auth response.
    var sessionExpired by mutableStateOf(false)

    // Flipped alongside TokenStore.isOwner so owner-only UI re-composes
    // immediately instead of waiting for the next login.
    var isOwner by mutableStateOf(false)
}
