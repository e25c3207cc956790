package app.baseline.ui.sumo

/**
 * Sumo tier descriptor.
 */
data class Tier(
    val kanji: String,
    val romaji: String,
    val sanyaku: Boolean,
)
