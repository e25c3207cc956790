/*
 * Pairs one kimarite name with the number of times it was counted.
 */
package app.baseline.data.dto

data class KimariteCountDto (
    val kimarite: String,
    val count: Int
)
