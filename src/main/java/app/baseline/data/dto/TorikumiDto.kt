package app.baseline.data.dto

/** The bouts of one division on one day of a basho. */
data class TorikumiDto(
    val bashoId: String,
    val division: String,
    val day: Int,
    val bouts: List<BoutRowDto>,
)
