/*
 * Wraps another favourite comparator and breaks its ties by ascending rankValue, with null ranks
 * counted as 9999.
 */
package app.baseline.ui.sumo

import app.baseline.data.dto.FavouriteStatusDto

internal class FavouritesThenByRank(private val comparator: Comparator<FavouriteStatusDto>) :
  Comparator<FavouriteStatusDto> {
  override fun compare(a: FavouriteStatusDto?, b: FavouriteStatusDto?): Int {
    val cmp = comparator.compare(a, b)
    if (cmp != 0) return cmp

    return compareValues(
      (a!!.rankValue ?: 9999),
      (b!!.rankValue ?: 9999))
  }
}
