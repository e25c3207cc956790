/*
 * Describes one rikishi's entry in a roster, with a per-day record list.
 */
package app.baseline.data.dto

/**
 * Most fields are nullable but photoUrl is not; storylines defaults to an empty list, so an entry
 * built without it yields an empty list, not null.
 */
data class RosterEntryDto(
    val id: Int,
    val shikonaEn: String,
    val shikonaJp: String?,
    val side: String?,
    val rank: String?,
    val rankValue: Int?,
    val division: String,
    val favedKimarite: String?,
    val hasPhoto: Boolean,
    val photoUrl: String,
    val heya: String?,
    val shusshin: String?,
    val heightCm: Int?,
    val weightKg: Int?,
    val record: List<RecordDayDto>,
    val storylines: List<StorylineDto> = emptyList(),
)
