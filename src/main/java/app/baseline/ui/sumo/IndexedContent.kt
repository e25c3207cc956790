package app.baseline.ui.sumo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import app.baseline.data.dto.RosterDto
import app.baseline.data.dto.RosterEntryDto
import app.baseline.ui.washi.TierBand

import kotlin.jvm.internal.Lambda

/**
 * Renders one roster entry with its record and kadoban, preceded by a tier band when the tier
 * changes.
 */
class IndexedContent(
    internal val items: List<*>,
    internal val roster: RosterDto,
    internal val hideDay: Int?,
    internal val nicknames: Map<Int, String>,
    internal val nicknamesPrimary: Boolean,
    internal val favouriteIds: Set<Int>,
    internal val onToggleFavourite: (Int) -> Unit,
    internal val onOpenProfile: (Int) -> Unit,
    internal val divisionState: MutableState<String>,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
        // Change flags for the scope (bits 2/4) and the index (bits 16/32)
        var dirty: Int
        // Same flag check as the plain list: 4 means scope changed, 2 means unchanged.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        } else {
            dirty = changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skips only when scope and index are both unchanged and the composer allows it.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1091073711, dirty, -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")
            }
            val entry = items[index] as RosterEntryDto
            composer.startReplaceGroup(-1771435669)
            val tier = tierOf(entry.rank, divisionState.value)
            // A tier band heads each run of entries sharing the same tier
            val previous = roster.rikishi.getOrNull(index - 1)
            if (previous != null && tierOf(previous.rank, divisionState.value) == tier) {
                // Empty group with its own key keeps the band and no-band branches from sharing
                // slots.
                composer.startReplaceGroup(-1782144527)
            } else {
                composer.startReplaceGroup(-1771285878)
                TierBand(tier.kanji, tier.romaji, tier.sanyaku, null, composer, 0, 8)
            }
            composer.endReplaceGroup()
            val winLoss = tally(entry.record, hideDay)
            val primary = rikishiName(entry.shikonaEn, nicknames[entry.id], nicknamesPrimary).primary
            // An empty record yields no kadoban and no record text, rather than a zero tally.
            val kadoban = if (!entry.record.isEmpty()) {
                // Passes 15 as the third argument to kachiMake.
                kachiMake(winLoss.wins, winLoss.losses, 15)
            } else {
                Kadoban.NONE
            }
            val rank = entry.rank
            val recordText = if (!entry.record.isEmpty()) winLoss.format() else null
            val photoUrl = entry.photoUrl
            val hasPhoto = entry.hasPhoto
            val isFavourite = favouriteIds.contains(entry.id)
            // Uses `or` so both comparisons always run; the handler is rebuilt only when the
            // callback or entry changes.
            val toggleChanged = composer.changed(onToggleFavourite) or composer.changedInstance(entry)
            // Slot order is fixed: toggle first, then open.
            var toggle = composer.rememberedValue()
            if (toggleChanged || toggle === Composer.Empty) {
                toggle = IndexedToggleFavourite(onToggleFavourite, entry)
                composer.updateRememberedValue(toggle)
            }
            @Suppress("UNCHECKED_CAST")
            val onToggle = toggle as Function0<Unit>
            val openChanged = composer.changed(onOpenProfile) or composer.changedInstance(entry)
            var open = composer.rememberedValue()
            if (openChanged || open === Composer.Empty) {
                open = IndexedOpenProfile(onOpenProfile, entry)
                composer.updateRememberedValue(open)
            }
            @Suppress("UNCHECKED_CAST")
            RikishiListRow(primary, rank, recordText, photoUrl, hasPhoto, isFavourite, onToggle,
                open as Function0<Unit>, tier.sanyaku, entry.side, kadoban,
                withInjuryBadge(entry.id, entry.storylines), composer, 0, 0, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
