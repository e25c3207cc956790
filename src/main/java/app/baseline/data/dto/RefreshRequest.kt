package app.baseline.data.dto

/** The refresh token to swap for a new token pair. */
data class RefreshRequest(val refreshToken: String)
