package app.baseline.ui.sumo

import app.baseline.data.dto.FavouriteStatusDto

// Orders favourites by tallied wins, most wins first.
internal class FavouritesByWinsDescending(private val hideDay: Int?) :
  Comparator<FavouriteStatusDto> {
  override fun compare(a: FavouriteStatusDto?, b: FavouriteStatusDto?): Int {
    // b is tallied before a, which reverses the order; null items throw.
    return compareValues(tally(b!!.record, hideDay).wins, tally(a!!.record, hideDay).wins)
  }
}
