/*
 * Result of an admin password reset; revokedSessions defaults to zero.
 */
package app.baseline.data.dto

data class AdminResetResponse(
    val ok: Boolean,
    val username: String,
    val revokedSessions: Int = 0,
)
