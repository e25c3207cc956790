package app.baseline.ui.sumo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import app.baseline.data.dto.RosterEntryDto

import kotlin.jvm.internal.Lambda

/**
 * Renders one roster entry as a plain row, without tier bands, record or kadoban.
 */
class ItemsContent(
    internal val items: List<*>,
    internal val nicknames: Map<Int, String>,
    internal val nicknamesPrimary: Boolean,
    internal val favouriteIds: Set<Int>,
    internal val onToggleFavourite: (Int) -> Unit,
    internal val onOpenProfile: (Int) -> Unit,
    internal val divisionState: MutableState<String>,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Change flags for the scope (bits 2/4) and the index (bits 16/32)
        var dirty: Int
        // With neither scope bit set, the caller gave no verdict, so compare here: 4 means
        // changed, 2 means same.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        } else {
            dirty = changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skips only when the masked flags equal 146 (bits 2, 16 and 128 set, bit 1 clear) and the
        // composer allows skipping.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // Throws if the list holds anything other than RosterEntryDto.
            val entry = items[index] as RosterEntryDto
            composer.startReplaceGroup(-656611052)
            val primary = rikishiName(entry.shikonaEn, nicknames[entry.id], nicknamesPrimary).primary
            // Null parts are dropped: rank "M3" with no heya gives "M3"; both null gives "".
            val subtitle = listOfNotNull(entry.rank, entry.heya).joinToString(" \u00b7 ")
            val photoUrl = entry.photoUrl
            val hasPhoto = entry.hasPhoto
            val isFavourite = favouriteIds.contains(entry.id)
            // Uses `or`, not `||`, so both comparisons always run and their slots stay in step.
            // The handler is rebuilt only when the callback or entry instance changes.
            val toggleChanged = composer.changed(onToggleFavourite) or composer.changedInstance(entry)
            // Remembered slots are read in a fixed order, toggle then open; reordering them would
            // swap the cached handlers.
            var toggle = composer.rememberedValue()
            if (toggleChanged || toggle === Composer.Empty) {
                toggle = ItemsToggleFavourite(onToggleFavourite, entry)
                composer.updateRememberedValue(toggle)
            }
            @Suppress("UNCHECKED_CAST")
            val onToggle = toggle as Function0<Unit>
            val openChanged = composer.changed(onOpenProfile) or composer.changedInstance(entry)
            var open = composer.rememberedValue()
            if (openChanged || open === Composer.Empty) {
                open = ItemsOpenProfile(onOpenProfile, entry)
                composer.updateRememberedValue(open)
            }
            // A null record and kadoban leave those parts of the row empty.
            @Suppress("UNCHECKED_CAST")
            RikishiListRow(primary, subtitle, null, photoUrl, hasPhoto, isFavourite, onToggle, open as Function0<Unit>,
                tierOf(entry.rank, divisionState.value).sanyaku, entry.side, null,
                withInjuryBadge(entry.id, entry.storylines), composer, 384, 0, 1024)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
