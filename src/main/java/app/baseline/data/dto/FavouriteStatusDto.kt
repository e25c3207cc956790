/*
 * Carries one favourite's status; record and storylines default to empty, while nextOpponent,
 * lastBasho and rankMove default to null, so constructors may omit them.
 */
package app.baseline.data.dto

data class FavouriteStatusDto(
    val id: Int,
    val shikonaEn: String,
    val rank: String?,
    val rankValue: Int?,
    val division: String,
    val hasPhoto: Boolean,
    val photoUrl: String,
    val side: String?,
    val record: List<RecordDayDto> = emptyList(),
    val storylines: List<StorylineDto> = emptyList(),
    val nextOpponent: NextOpponentDto? = null,
    val lastBasho: LastBashoDto? = null,
    val rankMove: String? = null,
)
