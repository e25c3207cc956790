package app.baseline.ui

import app.baseline.data.AuthRepository

private suspend fun settingsLogout(repository: AuthRepository, onSignedOut: () -> Unit) {
    repository.logout()
    // Runs only after logout returns; an exception from logout skips it.
    onSignedOut()
}
