/*
 * Holds one division's roster for a basho in read-only fields.
 */
package app.baseline.data.dto

/**
 * The summary defaults to null and hasPlayoff to false, so callers may omit both.
 */
data class RosterDto(
    val bashoId: String,
    val division: String,
    val isLive: Boolean,
    val latestDay: Int,
    val startDate: String?,
    val endDate: String?,
    val summary: BashoSummaryDto? = null,
    val hasPlayoff: Boolean = false,
    val rikishi: List<RosterEntryDto>,
)
