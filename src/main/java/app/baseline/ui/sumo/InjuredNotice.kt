package app.baseline.ui.sumo

import app.baseline.data.SumoCache
import app.baseline.data.SumoRepository
import app.baseline.util.ApiResult

/**
 * Clears the injured notice of rikishi [id] if [injured] is set, posts one otherwise, and mirrors a
 * successful change in [SumoCache.injuredIds]. A failed call leaves the cache as it is.
 */
internal suspend fun updateInjuredNotice(
    injured: Boolean,
    repo: SumoRepository,
    id: Int,
) {
    // The flag is the current state, so a set flag removes the notice and a clear one adds it.
    if (injured) {
        val deleted = repo.deleteNotice(id)
        if (deleted is ApiResult.Success) {
            SumoCache.injuredIds = SumoCache.injuredIds - id
        }
    } else {
        val posted = repo.postNotice(id, null)
        if (posted is ApiResult.Success) SumoCache.injuredIds = SumoCache.injuredIds + id
    }
}
