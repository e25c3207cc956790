/*
 * Summarizes one basho with venue, nullable dates and placings; the prize and storyNext lists
 * default to empty rather than null.
 */
package app.baseline.data.dto

data class BashoSummaryDto(
    val bashoId: String,
    val bashoName: String,
    val venue: String,
    val startDate: String?,
    val endDate: String?,
    val champion: BashoLineDto?,
    val runnerUp: BashoLineDto?,
    val specialPrizes: List<BashoPrizeDto> = emptyList(),
    val storyNext: List<StoryNextDto> = emptyList(),
)
