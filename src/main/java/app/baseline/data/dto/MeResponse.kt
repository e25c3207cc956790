package app.baseline.data.dto

/** The signed-in user, as the server knows them. */
data class MeResponse(val user: UserDto)
