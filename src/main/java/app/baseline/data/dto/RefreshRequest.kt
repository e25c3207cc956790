package app.baseline.data.dto

data class RefreshRequest(val refreshToken: String)
