package app.baseline.data.dto

/** What's still to come for a rikishi this tournament. */
data class StoryNextDto(
    val id: Int = 0,   // wrestler id; 0 = unknown
    val shikonaEn: String,
    val label: String,
    val tone: String,
    val note: String,
)
