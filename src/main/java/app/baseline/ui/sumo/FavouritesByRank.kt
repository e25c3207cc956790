/*
 * Orders favourites by ascending rankValue; null ranks count as 9999, after any smaller rank.
 */
package app.baseline.ui.sumo

import app.baseline.data.dto.FavouriteStatusDto

internal class FavouritesByRank : Comparator<FavouriteStatusDto> {
  override fun compare(a: FavouriteStatusDto?, b: FavouriteStatusDto?): Int {
    return compareValues(
      (a!!.rankValue ?: 9999),
      (b!!.rankValue ?: 9999))
  }
}
