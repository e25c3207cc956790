/*
 * One bout between an east and a west side, with ids, shikona, ranks, winner and kimarite.
 */
package app.baseline.data.dto

data class BoutRowDto(
    val matchNo: Int?,
    val eastId: Int?,
    val eastShikona: String?,
    val eastRank: String?,
    val westId: Int?,
    val westShikona: String?,
    val westRank: String?,
    val kimarite: String?,
    val winnerId: Int?,
    val winnerEn: String?,
    /** Optional stake lines. */
    val eastStake: String? = null,
    val westStake: String? = null,
)
