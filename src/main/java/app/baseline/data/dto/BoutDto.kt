/*
 * One bout against an opponent; only result is non-nullable.
 */
package app.baseline.data.dto

data class BoutDto(
    val bashoId: String?,
    val day: Int?,
    val division: String?,
    val opponentId: Int?,
    val opponentShikonaEn: String?,
    val result: String,
    val kimarite: String?,
)
