/*
 * One rank-history entry: a basho id, a rank label and a numeric rank value, all nullable.
 */
package app.baseline.data.dto

data class RankHistoryDto(
    val bashoId: String?,
    val rank: String?,
    val rankValue: Int?,
)
