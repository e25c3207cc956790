/*
 * One day's bout record: the day number, the result, and the opponent and kimarite when known.
 */
package app.baseline.data.dto

data class RecordDayDto(
    val day: Int,
    val result: String,
    val opponentShikonaEn: String?,
    val opponentID: Int?,
    val kimarite: String?,
)
