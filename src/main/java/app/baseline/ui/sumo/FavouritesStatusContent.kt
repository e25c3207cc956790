package app.baseline.ui.sumo

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.baseline.data.dto.FavouritesStatusDto

/**
 * Stores every argument except the status, so the call site can pass this as a three-argument
 * composable lambda of status, composer and changed flags.
 */
internal class FavouritesStatusContent(
    private val ids: Set<Int>,
    private val visible: MutableState<List<Int>?>,
    private val expanded: MutableState<List<Triple<Int, Int, Int>>?>,
    private val refreshNonce: MutableIntState,
    private val nicknames: Map<Int, String>,
    private val nicknamesPrimary: Boolean,
    private val onReveal: (Int, Int) -> Unit,
    private val onOpenProfile: (Int) -> Unit,
) : Function3<FavouritesStatusDto, Composer?, Int, Unit> {
    override fun invoke(
        status: FavouritesStatusDto,
        composer: Composer?,
        changed: Int,
    ) {
        // The stored values go first, then status, composer and changed, in the parameter order of
        // favouritesStatusContent.
        favouritesStatusContent(
            ids, visible, expanded, refreshNonce, nicknames, nicknamesPrimary, onReveal, onOpenProfile, status, composer, changed)
    }
}
