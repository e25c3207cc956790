/*
 * Pairs two rikishi with each side's wins, a total and recent bouts.
 */
package app.baseline.data.dto

data class HeadToHeadDto(
    val aId: Int,
    val aName: String?,
    val bId: Int,
    val bName: String?,
    val aWins: Int,
    val bWins: Int,
    val total: Int,
    val recent: List<H2HBoutDto> = emptyList()
)
