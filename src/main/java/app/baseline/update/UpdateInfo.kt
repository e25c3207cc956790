package app.baseline.update

import android.content.Intent
import android.net.Uri

import app.baseline.BuildConfig
import app.baseline.data.ServiceLocator
import app.baseline.util.ApiResult
import app.baseline.util.safeCall

/** A newer app version on the server, and where to download it. */
data class UpdateInfo(val versionCode: Int, val downloadUrl: String)

/** The server's app version when it is newer than this build; null otherwise or on any error. */
suspend fun checkForUpdate(): UpdateInfo? {
    val result = safeCall(ServiceLocator.errorAdapter) { ServiceLocator.api.appVersion() }
    val v = (result as? ApiResult.Success)?.data ?: return null
    val url = v.downloadUrl ?: return null
    return if (v.versionCode > BuildConfig.VERSION_CODE) UpdateInfo(v.versionCode, url) else null
}

/** The platform's browser intent for the download. */
fun UpdateInfo.downloadIntent(): Intent =
    Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
