/*
 * Shows a snackbar naming the user whose password was reset, prompting the admin to hand it over.
 */
package app.baseline.ui

import androidx.compose.material3.SnackbarHostState
import app.baseline.data.dto.AdminUserDto

internal suspend fun showPasswordResetSnackbar(snackbar: SnackbarHostState, user: AdminUserDto) {
    snackbar.showSnackbar("Password reset for ${user.username} \u2014 hand them the new password.")
}
