package app.baseline.data.dto

/** A rotated token pair. */
data class TokenResponse(
    val accessToken: String,
    val refreshToken: String,
)
