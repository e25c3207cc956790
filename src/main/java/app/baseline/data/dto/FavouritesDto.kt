/*
 * Wraps the list of favourite entries in a single data class.
 */
package app.baseline.data.dto

data class FavouritesDto(
    val favourites: List<FavouriteDto>,
)
