/*
 * Pairs a rikishi id with an optional note that defaults to null.
 */
package app.baseline.data.dto

data class PostNoticeRequest(
    val rikishiId: Int,
    val note: String? = null,
)
