/*
 * Pairs an award string with an English shikona; id defaults to zero.
 */
package app.baseline.data.dto

data class BashoPrizeDto(
    val id: Int = 0,
    val award: String,
    val shikonaEn: String,
)
