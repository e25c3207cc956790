package app.baseline.data.dto

/** Register, login and change-password reply: a fresh token pair and the user. */
data class AuthResponse(
    val accessToken: String,
    val refreshToken: String,
    val user: UserDto,
)
