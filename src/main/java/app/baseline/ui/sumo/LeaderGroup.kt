/*
 * Bundles roster entries with a record string and a win count.
 */
package app.baseline.ui.sumo

import app.baseline.data.dto.RosterEntryDto

data class LeaderGroup(
  val record: String,
  val wins: Int,
  val entries: List<RosterEntryDto>,
)
