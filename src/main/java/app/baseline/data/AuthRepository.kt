/*
 * Wraps the ApiService auth and admin calls in safeCall with the shared error adapter, and keeps
 * TokenStore and the in-memory AuthState in step with the results. Register, login and password
 * change each return an AuthResponse that persistAndMap saves, and the caller gets back only the
 * user. refreshMe updates the stored profile fields but leaves the tokens alone. Logout tells the
 * server first and then clears the store.
 */
package app.baseline.data

import app.baseline.data.dto.AdminResetRequest
import app.baseline.data.dto.AdminResetResponse
import app.baseline.data.dto.AdminUserDto
import app.baseline.data.dto.AuthResponse
import app.baseline.data.dto.ChangePasswordRequest
import app.baseline.data.dto.CredsRequest
import app.baseline.data.dto.ErrorEnvelope
import app.baseline.data.dto.LogoutRequest
import app.baseline.data.dto.MeResponse
import app.baseline.data.dto.UserDto
import app.baseline.util.ApiResult
import app.baseline.util.safeCall
import com.squareup.moshi.JsonAdapter

class AuthRepository(
    private val api: ApiService,
    private val tokenStore: TokenStore,
    private val errorAdapter: JsonAdapter<ErrorEnvelope>,
) {
    fun isLoggedIn(): Boolean = tokenStore.isLoggedIn

    /**
     * Yields an empty string when no display name has been stored, so callers never get null.
     */
    fun getDisplayName(): String = tokenStore.displayName.orEmpty()
    fun isOwner(): Boolean = tokenStore.isOwner

    suspend fun register(username: String, password: String): ApiResult<UserDto> =
        safeCall(errorAdapter) { api.register(CredsRequest(username, password)) }
            .persistAndMap()

    suspend fun login(username: String, password: String): ApiResult<UserDto> =
        safeCall(errorAdapter) { api.login(CredsRequest(username, password)) }
            .persistAndMap()

    suspend fun changePassword(currentPassword: String, newPassword: String): ApiResult<UserDto> =
        safeCall(errorAdapter) {
            api.changePassword(
                ChangePasswordRequest(currentPassword = currentPassword, newPassword = newPassword)
            )
        }
            .persistAndMap()

    suspend fun adminListUsers(): ApiResult<List<AdminUserDto>> =
        safeCall(errorAdapter) { api.adminUsers().users }

    suspend fun adminResetPassword(username: String, newPassword: String): ApiResult<AdminResetResponse> =
        safeCall(errorAdapter) {
            api.adminResetPassword(username, AdminResetRequest(newPassword = newPassword))
        }

    /** Re-fetches the current user and updates persisted display name + owner flag. */
    suspend fun refreshMe() {
        // Any non-success result is ignored, so the stored name and owner flag keep their previous
        // values.
        when (val result = safeCall(errorAdapter) { api.me() }) {
            is ApiResult.Success -> {
                tokenStore.displayName = result.data.user.displayName
                tokenStore.isOwner = result.data.user.isOwner
                AuthState.isOwner = result.data.user.isOwner
            }
            else -> {}
        }
    }

    /** Seeds the in-memory [AuthState.isOwner] from the persisted flag. */
    fun seedOwnerFromStore() {
        // Needed because AuthState.isOwner starts false in every process, while the stored flag
        // survives restarts.
        AuthState.isOwner = tokenStore.isOwner
    }

    suspend fun logout() {
        // The refresh token is read before clear() so the server can be told which session to end.
        val refreshToken = tokenStore.refreshToken
        // Any exception from the server call is swallowed, so the local logout always goes ahead.
        try {
            api.logout(LogoutRequest(refreshToken = refreshToken))
        } catch (_: Exception) {
        }
        tokenStore.clear()
    }

    /**
     * An Error passes through unchanged, so a failed call leaves the stored tokens and flags as
     * they were.
     */
    private fun ApiResult<AuthResponse>.persistAndMap(): ApiResult<UserDto> = when (this) {
        is ApiResult.Success -> {
            tokenStore.save(data.accessToken, data.refreshToken)
            tokenStore.displayName = data.user.displayName
            tokenStore.isOwner = data.user.isOwner
            AuthState.isOwner = data.user.isOwner
            // Getting a fresh token pair ends any expired-session state the UI may be showing.
            AuthState.sessionExpired = false
            ApiResult.Success(data.user)
        }
        is ApiResult.Error -> this
    }
}
