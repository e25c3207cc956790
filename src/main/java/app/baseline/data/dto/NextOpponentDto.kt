/*
 * Next opponent by id and name, with optional series win counts.
 */
package app.baseline.data.dto

data class NextOpponentDto (
    val id: Int,
    val shikonaEn: String,
    val seriesFavWins: Int? = null,
    val seriesOppWins: Int? = null,
)
