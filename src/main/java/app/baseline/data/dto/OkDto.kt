package app.baseline.data.dto

/** Generic success wrapper. */
data class OkDto(val ok: Boolean)
