package app.baseline.ui.sumo

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.baseline.data.dto.RosterDto

/**
 * Captures the tab's state and callbacks so the roster row can be passed as a composable taking a
 * roster. Each call forwards everything unchanged to bashoTabRosterRow.
 */
class BashoTabRosterLambda(
    val ids: Set<*>,
    val intState: MutableIntState,
    val state: MutableState<*>,
    val otherIntState: MutableIntState,
    val otherState: MutableState<*>,
    val onAction: Function2<*, *, *>,
    val onSelect: Function1<*, *>,
    val nicknames: Map<*, *>,
    val nicknamesPrimary: Boolean,
    val favouriteIds: Set<*>,
    val onToggle: Function1<*, *>,
) : Function3<RosterDto, Composer, Int, Any?> {

    override fun invoke(roster: RosterDto, composer: Composer, changed: Int): Any? {
        return bashoTabRosterRow(ids, intState, state, otherIntState, otherState, onAction, onSelect, nicknames,
            nicknamesPrimary, favouriteIds, onToggle, roster, composer, changed)
    }
}
