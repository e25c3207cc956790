/*
 * Calls onOpenProfile with the captured entry's id whenever this no-argument function is invoked.
 */
package app.baseline.ui.sumo

import app.baseline.data.dto.RosterEntryDto

internal class IndexedOpenProfile(
    val onOpenProfile: (Int) -> Unit,
    val entry: RosterEntryDto,
) : Function0<Unit> {

    override fun invoke() {
        onOpenProfile.invoke(entry.id)
    }
}
