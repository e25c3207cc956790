package app.baseline.data.dto

/** A user account. */
data class UserDto(
    val id: String,
    val username: String,
    val displayName: String,
    val isOwner: Boolean = false,
)
