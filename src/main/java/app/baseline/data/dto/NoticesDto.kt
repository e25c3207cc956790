package app.baseline.data.dto

// -------------------------------
// Data Transfer Objects (DTOs)
// -------------------------------

data class NoticesDto (
    val notices: List<InjuryNoticeDto> = emptyList(),
)
