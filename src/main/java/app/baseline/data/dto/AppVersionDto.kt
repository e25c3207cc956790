package app.baseline.data.dto

/** The newest app version the server offers, and where to get it. */
data class AppVersionDto(
    val versionCode: Int,
    val downloadUrl: String?,
)
