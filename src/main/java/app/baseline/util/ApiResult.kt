package app.baseline.util

import app.baseline.data.dto.ErrorEnvelope

import com.squareup.moshi.JsonAdapter

import java.io.IOException

import retrofit2.HttpException

/** The outcome of one backend call: its data, or a message fit to show the user. */
sealed class ApiResult<out T> {
    data class Success<out T>(val data: T) : ApiResult<T>()
    data class Error(val message: String) : ApiResult<Nothing>()
}

/**
 * Runs one call: a success wraps its value; an HTTP error carries the server's message (read with
 * [errorAdapter]), or the status when the body has none; a network failure says the server can't
 * be reached. Nothing else is caught.
 */
suspend fun <T> safeCall(
    errorAdapter: JsonAdapter<ErrorEnvelope>,
    block: suspend () -> T,
): ApiResult<T> =
    try {
        ApiResult.Success(block())
    } catch (e: HttpException) {
        // A body that can't be read or parsed falls back to the status.
        val body = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
        val message = body?.let { runCatching { errorAdapter.fromJson(it)?.error }.getOrNull() }
        ApiResult.Error(message?.takeIf { it.isNotBlank() } ?: "Request failed (HTTP ${e.code()})")
    } catch (e: IOException) {
        ApiResult.Error("Can't reach the server. Check your connection and try again.")
    }
