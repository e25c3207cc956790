package app.baseline.data.dto

// -------------------------------
// Data Transfer Objects (DTOs)
// -------------------------------

data class KimariteBreakdownDto (
    val top: List<KimariteCountDto> = emptyList(),
    val total: Int = 0,
    val oshiShare: Double = 0.0,
    val style: String? = null
)
