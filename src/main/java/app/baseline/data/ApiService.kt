/*
 * Declares the app's REST endpoints as suspend functions that Retrofit turns into HTTP calls on
 * the caller's coroutine. Each call returns a parsed DTO, except logout, which hands back the raw
 * ResponseBody. Paths have no leading slash, so they resolve relative to the base URL of whatever
 * Retrofit instance builds this interface.
 */
package app.baseline.data

import app.baseline.data.dto.AdminResetRequest
import app.baseline.data.dto.AdminResetResponse
import app.baseline.data.dto.AdminUsersDto
import app.baseline.data.dto.AppVersionDto
import app.baseline.data.dto.AuthResponse
import app.baseline.data.dto.BashoCurrentDto
import app.baseline.data.dto.ChangePasswordRequest
import app.baseline.data.dto.CredsRequest
import app.baseline.data.dto.FavouritesDto
import app.baseline.data.dto.FavouritesStatusDto
import app.baseline.data.dto.HeadToHeadDto
import app.baseline.data.dto.InjuryNoticeDto
import app.baseline.data.dto.LogoutRequest
import app.baseline.data.dto.MeResponse
import app.baseline.data.dto.NoticesDto
import app.baseline.data.dto.OkDto
import app.baseline.data.dto.PostNoticeRequest
import app.baseline.data.dto.ProfileDto
import app.baseline.data.dto.RefreshRequest
import app.baseline.data.dto.RosterDto
import app.baseline.data.dto.TokenResponse
import app.baseline.data.dto.TorikumiDto

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Retrofit interface for the REST API. */
interface ApiService {
    @POST("api/auth/register") suspend fun register(@Body body: CredsRequest): AuthResponse
    @POST("api/auth/login") suspend fun login(@Body body: CredsRequest): AuthResponse
    /**
     * Answers with a TokenResponse rather than the AuthResponse that register and login return.
     */
    @POST("api/auth/refresh") suspend fun refresh(@Body body: RefreshRequest): TokenResponse
    /**
     * The reply is not mapped to a DTO, so callers get the unparsed body.
     */
    @POST("api/auth/logout") suspend fun logout(@Body body: LogoutRequest): ResponseBody
    @GET("api/auth/me") suspend fun me(): MeResponse

    @GET("api/sumo/basho/current") suspend fun bashoCurrent(): BashoCurrentDto

    /**
     * The basho id fills the path segment, while division and day go into the query string; for
     * example, bashoId "B", division "d" and day 3 request
     * api/sumo/basho/B/torikumi?division=d&day=3.
     */
    @GET("api/sumo/basho/{id}/torikumi")
    suspend fun torikumi(
        @Path("id") bashoId: String,
        @Query("division") division: String,
        @Query("day") day: Int,
    ): TorikumiDto

    /**
     * Both rikishi ids are path segments, with id placed before oppId in the URL.
     */
    @GET("api/sumo/rikishi/{id}/versus/{oppId}")
    suspend fun headToHead(@Path("id") id: Int, @Path("oppId") oppId: Int): HeadToHeadDto

    @GET("api/sumo/rikishi")
    suspend fun roster(@Query("division") division: String): RosterDto

    /**
     * Same RosterDto shape as roster, but scoped to one basho through the path.
     */
    @GET("api/sumo/basho/{id}/banzuke")
    suspend fun banzuke(
        @Path("id") bashoId: String,
        @Query("division") division: String,
    ): RosterDto

    @GET("api/sumo/rikishi/{id}") suspend fun profile(@Path("id") id: Int): ProfileDto

    @GET("api/app/version") suspend fun appVersion(): AppVersionDto

    @GET("api/favourites") suspend fun favourites(): FavouritesDto
    @GET("api/favourites/status") suspend fun favouritesStatus(): FavouritesStatusDto
    /**
     * The same path adds with POST and removes with DELETE, and both answer with OkDto.
     */
    @POST("api/favourites/{id}") suspend fun addFavourite(@Path("id") id: Int): OkDto
    @DELETE("api/favourites/{id}") suspend fun removeFavourite(@Path("id") id: Int): OkDto

    // Injury / suspension notices.
    @GET("api/sumo/notices") suspend fun notices(): NoticesDto
    @POST("api/sumo/notices") suspend fun postNotice(@Body body: PostNoticeRequest): InjuryNoticeDto
    /**
     * Notices are removed by rikishi id, not by a separate notice id.
     */
    @DELETE("api/sumo/notices/{rikishiId}") suspend fun deleteNotice(@Path("rikishiId") rikishiId: Int): OkDto

    // --- Admin-only: user list + password reset. ---
    @GET("api/admin/users") suspend fun adminUsers(): AdminUsersDto
    /**
     * The username goes into the path, so Retrofit URL-encodes it, while the reset data travels in
     * the body.
     */
    @POST("api/admin/users/{username}/reset")
    suspend fun adminResetPassword(
        @Path("username") username: String,
        @Body body: AdminResetRequest,
    ): AdminResetResponse

    // Self-service password change.
    @POST("api/auth/change-password") suspend fun changePassword(@Body body: ChangePasswordRequest): AuthResponse

}
