/*
 * Request body carrying the new password for an admin-initiated reset.
 */
package app.baseline.data.dto

data class AdminResetRequest(
    val newPassword: String,
)
