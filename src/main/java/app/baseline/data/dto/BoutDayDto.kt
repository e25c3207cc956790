package app.baseline.data.dto

/** One day's bout. */
data class BoutDayDto(
    val day: Int,
    val win: Boolean,
    val fusen: Boolean,
    val opponentShikonaEn: String?,
    val opponentId: Int?,
)
