/*
 * Holds one bout record in which every field, including winnerId, may be null.
 */
package app.baseline.data.dto

data class H2HBoutDto(
    val bashoId: String?,
    val day: Int?,
    val winnerId: Int?,
    val kimarite: String?,
)
