package app.baseline.data.dto

// ---- LastBasho / KimariteBreakdown (summary payloads) ----

data class LastBashoDto (
    val bashoId: String,
    val bashoName: String,
    val wins: Int,
    val losses: Int,
    val yusho: Boolean = false,   // tournament win
    val prizes: List<String> = emptyList(),
)
