/*
 * Gives callers typed access to the sumo API. Each method runs one ApiService call inside
 * safeCall, passing the shared ErrorEnvelope adapter, and returns an ApiResult rather than a raw
 * response. No state is held beyond the injected service and adapter, so calls can be made in any
 * order.
 */
package app.baseline.data

import app.baseline.data.dto.BashoCurrentDto
import app.baseline.data.dto.ErrorEnvelope
import app.baseline.data.dto.FavouriteDto
import app.baseline.data.dto.FavouritesStatusDto
import app.baseline.data.dto.HeadToHeadDto
import app.baseline.data.dto.InjuryNoticeDto
import app.baseline.data.dto.PostNoticeRequest
import app.baseline.data.dto.ProfileDto
import app.baseline.data.dto.RosterDto
import app.baseline.data.dto.TorikumiDto
import app.baseline.util.ApiResult
import app.baseline.util.safeCall

import com.squareup.moshi.JsonAdapter

/**
 * One method per [ApiService] endpoint, each wrapped in [safeCall] → an [ApiResult].
 */
class SumoRepository(
    private val api: ApiService,
    private val errorAdapter: JsonAdapter<ErrorEnvelope>,
) {

    // — Reads —

    suspend fun currentBasho(): ApiResult<BashoCurrentDto> = safeCall(errorAdapter) { api.bashoCurrent() }

    suspend fun roster(division: String): ApiResult<RosterDto> = safeCall(errorAdapter) { api.roster(division) }

    suspend fun profile(id: Int): ApiResult<ProfileDto> = safeCall(errorAdapter) { api.profile(id) }

    /**
     * Both ids are passed through in the same order, id first and then oppId.
     */
    suspend fun headToHead(id: Int, oppId: Int): ApiResult<HeadToHeadDto> =
        safeCall(errorAdapter) { api.headToHead(id, oppId) }

    /**
     * Returns the same RosterDto shape as roster, but selected by a bashoId as well as a division.
     */
    suspend fun banzuke(bashoId: String, division: String): ApiResult<RosterDto> =
        safeCall(errorAdapter) { api.banzuke(bashoId, division) }

    /**
     * The day value is forwarded as given, with no range check here.
     */
    suspend fun torikumi(bashoId: String, division: String, day: Int): ApiResult<TorikumiDto> =
        safeCall(errorAdapter) { api.torikumi(bashoId, division, day) }

    // — Favourites —

    suspend fun favourites(): ApiResult<List<FavouriteDto>> =
        safeCall(errorAdapter) { api.favourites().favourites }

    suspend fun favouritesStatus(): ApiResult<FavouritesStatusDto> =
        safeCall(errorAdapter) { api.favouritesStatus() }

    /**
     * The result carries only success or failure, since Unit has no payload.
     */
    suspend fun addFavourite(id: Int): ApiResult<Unit> = safeCall(errorAdapter) { api.addFavourite(id) }

    suspend fun removeFavourite(id: Int): ApiResult<Unit> = safeCall(errorAdapter) { api.removeFavourite(id) }

    // — Injury notices —

    suspend fun notices(): ApiResult<List<InjuryNoticeDto>> =
        safeCall(errorAdapter) { api.notices().notices }

    /**
     * Builds the PostNoticeRequest here, so callers pass just the id and a note that may be null.
     */
    suspend fun postNotice(rikishiId: Int, note: String?): ApiResult<InjuryNoticeDto> =
        safeCall(errorAdapter) { api.postNotice(PostNoticeRequest(rikishiId, note)) }

    /**
     * Deletes by rikishi id, the same key used when posting.
     */
    suspend fun deleteNotice(rikishiId: Int): ApiResult<Unit> = safeCall(errorAdapter) { api.deleteNotice(rikishiId) }
}
