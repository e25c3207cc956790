package app.baseline.data.dto

data class MeResponse(val user: UserDto)
