/*
 * Current basho state: dates may be null, with live flag and day counters.
 */
package app.baseline.data.dto

data class BashoCurrentDto(
    val bashoId: String,
    val startDate: String?,
    val endDate: String?,
    val isLive: Boolean,
    val day: Int,
    val latestDay: Int,
)
