/*
 * Carries aggregate counts in nullable fields, so any one may be absent.
 */
package app.baseline.data.dto

data class StatsDto(
    val basho: Int?,
    val totalMatches: Int?,
    val totalWins: Int?,
    val totalLosses: Int?,
    val totalAbsences: Int?,
    val yusho: Int?,
    val sansho: Map<String, Int>?,
)
