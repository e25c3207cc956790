/*
 * Holds one favourite entry as an immutable data class; every text field except photoUrl may be
 * null.
 */
package app.baseline.data.dto

data class FavouriteDto(
    val id: Int,
    val shikonaEn: String?,
    val shikonaJp: String?,
    val currentRank: String?,
    val rankValue: Int?,
    val division: String?,
    val favedKimarite: String?,
    val hasPhoto: Boolean,
    val photoUrl: String,
)
