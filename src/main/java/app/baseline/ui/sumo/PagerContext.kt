package app.baseline.ui.sumo

import app.baseline.data.dto.RosterEntryDto

/** The roster entries a pager swipes through and the index it opens at. */
private data class PagerContext(
    val entries: List<RosterEntryDto>,
    val startIndex: Int,
)
