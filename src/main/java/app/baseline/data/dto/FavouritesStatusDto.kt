/*
 * Groups per-favourite statuses under one bashoId; the dates default to null and favourites to
 * empty.
 */
package app.baseline.data.dto

data class FavouritesStatusDto(
    val bashoId: String?,
    val startDate: String? = null,
    val endDate: String? = null,
    val isLive: Boolean,
    val latestDay: Int,
    val favourites: List<FavouriteStatusDto> = emptyList(),
)
