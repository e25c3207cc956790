package app.baseline.data.dto

/** The refresh token whose session ends; null when none is stored. */
data class LogoutRequest(val refreshToken: String?)
