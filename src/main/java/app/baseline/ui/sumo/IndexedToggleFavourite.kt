/*
 * Calls onToggleFavourite with the captured entry's id each time this no-argument function is
 * invoked.
 */
package app.baseline.ui.sumo

import app.baseline.data.dto.RosterEntryDto

internal class IndexedToggleFavourite(
    val onToggleFavourite: (Int) -> Unit,
    val entry: RosterEntryDto,
) : Function0<Unit> {

    override fun invoke() {
        onToggleFavourite.invoke(entry.id)
    }
}
