package app.baseline.ui.sumo

/** A rikishi's name as a primary line and an optional secondary line. */
internal data class RikishiName(
    val primary: String,
    val secondary: String?,
)
