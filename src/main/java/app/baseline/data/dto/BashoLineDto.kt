/*
 * One basho line with shikonaEn, nullable rank, wins and losses; id defaults to zero.
 */
package app.baseline.data.dto

data class BashoLineDto(
    val id: Int = 0,
    val shikonaEn: String,
    val rank: String?,
    val wins: Int,
    val losses: Int,
)
