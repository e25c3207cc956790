package app.baseline.ui.sumo

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.baseline.data.dto.RosterDto

/**
 * Holds all inputs the box content needs so it can run inside a BoxScope. Captured values go
 * first, then scope, composer and change flags, in this fixed order.
 */
class BashoTabBoxContentLambda(
    val roster: RosterDto,
    val text: String?,
    val flag: Boolean,
    val longValue: Long?,
    val state: MutableState<*>,
    val list: List<*>,
    val intState: MutableIntState,
    val hideDay: Int?,
    val secondText: String?,
    val onAction: Function2<*, *, *>,
    val onSelect: Function1<*, *>,
    val intValue: Int,
    val nicknames: Map<*, *>,
    val nicknamesPrimary: Boolean,
    val favouriteIds: Set<*>,
    val onToggle: Function1<*, *>,
) : Function3<BoxScope, Composer, Int, Any?> {

    override fun invoke(scope: BoxScope, composer: Composer, changed: Int): Any? {
        return bashoTabBoxContent(roster, text, flag, longValue, state, list, intState, hideDay, secondText, onAction,
            onSelect, intValue, nicknames, nicknamesPrimary, favouriteIds, onToggle, scope, composer, changed)
    }
}
