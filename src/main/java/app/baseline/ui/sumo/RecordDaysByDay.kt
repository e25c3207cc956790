package app.baseline.ui.sumo

import app.baseline.data.dto.RecordDayDto

/**
 * Orders record days by day number, ascending.
 */
internal class RecordDaysByDay : Comparator<RecordDayDto> {
  override fun compare(a: RecordDayDto?, b: RecordDayDto?): Int {
    // Null entries throw, and entries with equal days compare as ties.
    return compareValues(a!!.day, b!!.day)
  }
}
