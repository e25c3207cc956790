package app.baseline.ui.sumo

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import app.baseline.data.dto.FavouriteStatusDto
import app.baseline.data.dto.FavouritesStatusDto

/**
 * Stores the favourites data and callbacks, so this can serve as box content called with a
 * BoxScope, composer and changed flags.
 */
internal class FavouritesBoxContent(
    private val dto: FavouritesStatusDto,
    private val isWide: Boolean,
    private val hideDay: Int?,
    private val expanded: MutableState<List<Triple<Int, Int, Int>>?>,
    private val ordered: List<FavouriteStatusDto>?,
    private val nicknames: Map<Int, String>,
    private val nicknamesPrimary: Boolean,
    private val onReveal: (Int, Int) -> Unit,
    private val onOpenProfile: (Int) -> Unit,
) : Function3<BoxScope, Composer, Int, Unit> {
    override fun invoke(
        scope: BoxScope,
        composer: Composer,
        changed: Int,
    ) {
        // Receiver scope, composer and changed flags follow the stored values, in the parameter
        // order of favouritesBoxContent.
        favouritesBoxContent(
            dto, isWide, hideDay, expanded, ordered, nicknames, nicknamesPrimary, onReveal, onOpenProfile, scope, composer, changed)
    }
}
