/*
 * Per-day record, rank and live status for one basho.
 */
package app.baseline.data.dto

data class CurrentBashoPerfDto(
    val bashoId: String,
    val isLive: Boolean,
    val latestDay: Int,
    val rank: String?,
    val side: String?,
    val record: List<RecordDayDto>,
    val storylines: List<StorylineDto> = emptyList(),
)
