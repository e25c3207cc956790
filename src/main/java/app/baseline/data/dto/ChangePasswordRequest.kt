/*
 * Pairs the current password with the new one; neither field may be null.
 */
package app.baseline.data.dto

data class ChangePasswordRequest(
    val currentPassword: String,
    val newPassword: String,
)
