package app.baseline.data.dto

/** One wrestler's result for a basho. */
data class BashoResultDto(
    val bashoId: String,
    val rank: String?,
    val rankValue: Int?,
    val wins: Int,
    val losses: Int,
    val withdrawals: Int,
    val total: Int?,
    val yusho: Boolean = false,
    val prizes: List<String>? = null,
    val days: List<BoutDayDto>,
    val playoff: List<BoutDayDto>? = null,
)
