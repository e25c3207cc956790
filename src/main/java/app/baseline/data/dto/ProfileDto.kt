/*
 * Gathers one rikishi's profile: identity, body measurements, career dates and nested stats, rank
 * history and basho results.
 */
package app.baseline.data.dto

/**
 * Only id, shikonaEn, hasPhoto and photoUrl are non-null with no default, and kinboshi falls back
 * to zero when it is omitted.
 */
data class ProfileDto(
    val id: Int,
    val shikonaEn: String,
    val shikonaJp: String?,
    val currentRank: String?,
    val rankValue: Int?,
    val division: String?,
    val heya: String?,
    val shusshin: String?,
    val heightCm: Int?,
    val weightKg: Int?,
    val birthDate: String?,
    val debut: String?,
    val intai: String?,
    val favedKimarite: String?,
    val kinboshi: Int = 0,
    val kimariteBreakdown: KimariteBreakdownDto?,
    val hasPhoto: Boolean,
    val photoUrl: String,
    val stats: StatsDto?,
    val rankHistory: List<RankHistoryDto>?,
    val previousBasho: List<BashoResultDto>?,
    val currentBasho: CurrentBashoPerfDto?,
)
