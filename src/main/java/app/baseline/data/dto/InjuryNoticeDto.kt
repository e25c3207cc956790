/*
 * An injury notice tied to one rikishi, where only the note is optional.
 */
package app.baseline.data.dto

data class InjuryNoticeDto(
    val id: String,
    val rikishiId: Int,
    val shikonaEn: String,
    val note: String? = null,
    val createdAt: String
)
