/*
 * Shows a searchable list of wrestlers for one division. A process-wide roster cache is used when
 * it has data, and a repository fetch refreshes it. The division and a retry counter key one
 * effect: it shows any cached roster, fetches a fresh one, stores it back in the cache and
 * publishes it. A failed fetch replaces the screen only when nothing was cached. A changed
 * reloadToken resets the search, the stable filter and the division, and scrolls to the top. Query
 * text and a stable choice narrow the rows, and tier bands appear only while neither is active.
 */
package app.baseline.ui.sumo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.baseline.data.ServiceLocator
import app.baseline.data.SumoCache
import app.baseline.data.dto.RosterDto
import app.baseline.util.ApiResult
import app.baseline.ui.washi.TierBand

import java.util.Locale

/** Rikishi tab: search by name, stable or nickname, division chips, stable filter. */
@Composable
fun RikishiTab(
    favIds: Set<Int>,
    revealedDays: Set<String>,
    nicknames: Map<Int, String>,
    nicknamesPrimary: Boolean,
    reloadToken: Int,
    onToggleFavourite: (Int) -> Unit,
    onOpenProfile: (Int) -> Unit,
) {
    val sumo = ServiceLocator.sumoRepository
    // Saved across recreation. "Makuuchi" is both the default and the value the reload reset
    // returns to.
    var division by rememberSaveable { mutableStateOf("Makuuchi") }
    // Bumping this reruns the fetch effect even when the division has not changed. Both the error
    // retry and pull-to-refresh increment it.
    var retryKey by remember { mutableIntStateOf(0) }
    var query    by rememberSaveable { mutableStateOf("") }
    var stable   by rememberSaveable { mutableStateOf<String?>(null) }
    // Set by the pull gesture and cleared at the end of the fetch effect, whether the fetch
    // succeeded or failed.
    var refreshing by remember { mutableStateOf(false) }

    // The initial value comes from the cache so the first frame can show rows without a loading
    // state. It is remembered without a key, so a division change does not recreate it; the fetch
    // effect overwrites it instead.
    var state by remember {
        val instant = SumoCache.rosters[division]
        mutableStateOf<UiState<RosterDto>>(
            if (instant != null) UiState.Ok(instant) else UiState.Loading,
        )
    }

    val rowList = rememberLazyListState()
    // Saved across recreation so a restored screen doesn't treat an unchanged reloadToken as a new
    // request. On first entry it equals reloadToken, so nothing resets.
    var homeAck by rememberSaveable { mutableStateOf(reloadToken) }
    LaunchedEffect(reloadToken) {
        // Example: the token moves from 0 to 1 while homeAck is 0, so the fields reset and homeAck
        // becomes 1. A recomposition with token 1 then does nothing. Resetting the division
        // restarts the fetch effect only if another division was selected.
        if (reloadToken != homeAck) {
            homeAck = reloadToken
            query = ""; stable = null; division = "Makuuchi"
            rowList.scrollToItem(0)
        }
    }

    // A change to either key cancels the running fetch and starts a new one for the current
    // division.
    LaunchedEffect(division, retryKey) {
        // Instant frame from the singleton cache if we have this division.
        val cached = SumoCache.rosters[division]
        state = if (cached != null) UiState.Ok(cached) else UiState.Loading
        // Always refresh in background.
        when (val res = sumo.roster(division)) {
            is ApiResult.Success -> {
                SumoCache.rosters[division] = res.data
                state = UiState.Ok(res.data)
            }
            is ApiResult.Error -> if (cached == null) {
                state = UiState.Error(res.message)
            }
        }
        // A run cancelled by a key change never reaches this line, but the run that replaces it
        // does.
        refreshing = false
    }

    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = { Text("Search wrestler, heya, nickname…") },
            leadingIcon = { Icon(Icons.Filled.Search, null) },
            trailingIcon = {
                if (query.isNotEmpty()) {
                    IconButton(onClick = { query = "" }) {
                        Icon(Icons.Filled.Close, contentDescription = "Clear")
                    }
                }
            },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
        ) {
            // Selecting a chip also clears the stable, because the stable options are built from
            // the newly chosen division's roster.
            BROWSE_DIVISIONS.forEach { d ->
                FilterChip(
                    selected = division == d,
                    onClick = { division = d; stable = null },
                    label = { Text(divisionLabel(d)) },
                    modifier = Modifier.padding(end = 8.dp),
                )
            }
        }

        LoadBox(state = state, onRetry = { retryKey++ }) { dto ->
            val hideLive = hideDayFor(dto.isLive, dto.latestDay, dto.bashoId, revealedDays)
            // Wrestlers without a heya add no option. Duplicates collapse, and the options are
            // sorted alphabetically.
            val stables = dto.rikishi.mapNotNull { it.heya }.distinct().sorted()

            StableFilter(options = stables, selected = stable, onSelect = { stable = it })

            // Match the trimmed query against shikona, heya or nickname, within the chosen stable.
            val needle = query.trim().lowercase(Locale.ROOT)
            // Example: the query "  Ter " becomes "ter" and keeps a wrestler whose shikona, heya
            // or nickname contains it, ignoring case. A blank needle keeps everyone in the chosen
            // stable, or everyone when no stable is chosen.
            val visible = dto.rikishi.filter { r ->
                (stable == null || r.heya == stable) &&
                    (needle.isBlank() ||
                        r.shikonaEn.lowercase(Locale.ROOT).contains(needle) ||
                        r.heya?.lowercase(Locale.ROOT)?.contains(needle) == true ||
                        nicknames[r.id]?.lowercase(Locale.ROOT)?.contains(needle) == true)
            }

            // While this is true, no tier bands are drawn and the rows appear as a flat filtered
            // list.
            val searching = query.isNotBlank() || stable != null
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = { refreshing = true; retryKey++ },
                modifier = Modifier.fillMaxSize(),
            ) {
                LazyColumn(modifier = Modifier.fillMaxSize(), state = rowList) {
                    itemsIndexed(visible, key = { _, r -> r.id }) { i, r ->
                        val tier = tierOf(r.rank, division)
                        if (!searching) {
                            // A band goes above the first row and above each row whose tier
                            // differs from the row before it. A tier that reappears after another
                            // tier therefore gets a second band.
                            val prev = visible.getOrNull(i - 1)
                            if (prev == null || tierOf(prev.rank, division) != tier) {
                                TierBand(tier.kanji, tier.romaji, tier.sanyaku)
                            }
                        }
                        // The win-loss tally uses hideLive, which is derived from the roster's
                        // live flag, latest day, basho id and the days the user has revealed.
                        val winLoss = tally(r.record, hideLive)
                        val nameLine = rikishiName(
                            real = r.shikonaEn,
                            nickname = nicknames[r.id],
                            nicknamesPrimary = nicknamesPrimary,
                        )
                        // The record text is shown only when the wrestler has any bouts recorded;
                        // otherwise null is passed.
                        RikishiListRow(
                            name = nameLine.primary,
                            subtitle = r.rank,
                            record = if (r.record.isNotEmpty()) winLoss.format() else null,
                            photoUrl = r.photoUrl,
                            hasPhoto = r.hasPhoto,
                            isFavourite = r.id in favIds,
                            onToggleFavourite = { onToggleFavourite(r.id) },
                            onClick = { onOpenProfile(r.id) },
                            highlighted = tier.sanyaku,
                            side = r.side,
                            storylines = withInjuryBadge(r.id, r.storylines),
                        )
                    }
                }
            }
        }
    }
}

/**
 * A dropdown of stable names. Choosing "All stables" passes null, which clears the filter. Its
 * open state is remembered but not saved, so it closes after recreation.
 */
@Composable
private fun StableFilter(
    options: List<String>,
    selected: String?,
    onSelect: (String?) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = Modifier.padding(horizontal = 12.dp)) {
        TextButton(onClick = { expanded = true }) {
            Text(selected ?: "All stables")
            Icon(Icons.Filled.ArrowDropDown, contentDescription = "Filter by stable")
        }
        DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(
                text = { Text("All stables") },
                onClick = { onSelect(null); expanded = false },
            )
            // Each option reports its stable to onSelect and closes the menu.
            options.forEach { h ->
                DropdownMenuItem(text = { Text(h) }, onClick = { onSelect(h); expanded = false })
            }
        }
    }
}
