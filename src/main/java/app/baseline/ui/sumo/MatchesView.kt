/*
 * Shows the bouts of one division on a chosen day, loaded through the sumo repository, with a row
 * of chips to switch days. The day, the load state, the set of revealed bout keys, an open
 * head-to-head pair and a reload counter all live in this composable. A change to bashoId,
 * division, day or reload restarts the load. Results are covered only when the chosen day equals
 * hiddenDay, and then a bout shows its result only if its key is in the revealed set read from
 * prefs. BoutRow draws each bout and Side draws each wrestler; tapping a bout whose result may
 * show opens HeadToHeadDialog.
 */
package app.baseline.ui.sumo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.baseline.data.ServiceLocator
import app.baseline.data.dto.BoutRowDto
import app.baseline.data.dto.TorikumiDto
import app.baseline.ui.theme.Washi

/**
 * A day's bouts for one division, with a day picker. On the hidden day the results stay behind
 * the curtain until the whole day, or one bout, is revealed. Sits inside a LazyColumn: no scroll.
 */
@Composable
fun MatchesView(
    bashoId: String,
    division: String,
    maxDay: Int,
    upcoming: Int?,
    hasPlayoff: Boolean,
    hiddenDay: Int?,
    onReveal: (String, Int) -> Unit,
    onOpenProfile: (Int) -> Unit,
) {
    // Stores the per-bout reveal keys. Each reveal writes here, and the set is read back from
    // prefs rather than edited locally.
    val prefs = ServiceLocator.prefs
    // The fought days, then the upcoming day's pairings, then the playoff when there was one.
    val days = (1..maxDay).toList() +
        listOfNotNull(upcoming) +
        (if (hasPlayoff) listOf(PLAYOFF_DAY) else emptyList())
    // Opens on the upcoming day while there is one, else on the last fought day.
    var day by rememberSaveable(bashoId) { mutableIntStateOf(upcoming ?: maxDay) }
    // Keyed on nothing, so it outlives day changes. The effect below resets it to Loading before
    // each load.
    var state by remember { mutableStateOf<UiState<TorikumiDto>>(UiState.Loading) }
    // A copy of the stored keys, read when the view is first composed. It is read again after each
    // reveal made from a row here.
    var revealedBouts by remember { mutableStateOf(prefs.revealedBouts()) }
    // Non-null while the head-to-head dialog is open. A bout row sets it and the dialog's dismiss
    // clears it.
    var h2h by remember { mutableStateOf<H2HPair?>(null) }
    // Bumped by Retry only to change the effect's key, which reruns the load with the same basho,
    // division and day.
    var reload by remember { mutableIntStateOf(0) }
    // When any key changes, the running load is cancelled and a new one starts. A slow reply for
    // an earlier day therefore cannot overwrite the newer one. The chosen day resets only when
    // bashoId changes, not when the division changes.
    LaunchedEffect(bashoId, division, day, reload) {
        // Reset first, so a retry or a day switch shows the spinner instead of the previous day's
        // bouts.
        state = UiState.Loading
        state = ServiceLocator.sumoRepository.torikumi(bashoId, division, day).toUiState()
    }

    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        // The chip row scrolls sideways by itself, because the column it sits in does not scroll.
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Chips follow the order of days. For example, maxDay 5, upcoming 6 and a playoff give
            // Day 1 to Day 6 and then Playoff; the chip equal to day is shown selected.
            days.forEach { d ->
                FilterChip(
                    selected = d == day,
                    onClick = { day = d },
                    label = { Text(if (d == PLAYOFF_DAY) "Playoff" else "Day $d") },
                )
            }
        }
        // s is a fixed copy of state, so the smart casts to Error and Ok hold inside each branch.
        when (val s = state) {
            is UiState.Loading -> CircularProgressIndicator(
                Modifier.padding(24.dp).align(Alignment.CenterHorizontally),
            )
            is UiState.Error -> Column(Modifier.padding(16.dp)) {
                Text(s.message)
                TextButton(onClick = { reload++ }) { Text("Retry") }
            }
            is UiState.Ok -> {
                // Results are covered only when the chosen day is exactly hiddenDay. A null
                // hiddenDay covers nothing, and the playoff is covered only if hiddenDay equals
                // PLAYOFF_DAY.
                val hidden = day == hiddenDay
                // On the hidden day the whole day can be revealed at once.
                if (hidden) {
                    // Only the caller can uncover the whole day: hidden is recomputed from the
                    // hiddenDay it passes in.
                    OutlinedButton(
                        onClick = { onReveal(bashoId, day) },
                        modifier = Modifier.padding(horizontal = 16.dp),
                    ) {
                        Text("Reveal all of Day $day")
                    }
                }
                // On an empty hidden day, this note shows below the reveal button.
                if (s.data.bouts.isEmpty()) {
                    Text("No bouts for this day yet.", Modifier.padding(16.dp))
                }
                s.data.bouts.forEach { bout ->
                    // One bout revealed on its own stays revealed, keyed down to its match number.
                    val key = "$bashoId:$division:$day:${bout.matchNo}"
                    // showResult is true on any day but the hidden one. On the hidden day it needs
                    // this bout's key: for example, bout 3 of day 5 needs
                    // "<bashoId>:<division>:5:3", so the same match number in another division
                    // stays covered.
                    BoutRow(
                        bout,
                        showResult = !hidden || key in revealedBouts,
                        onRevealBout = {
                            prefs.addRevealedBout(key)
                            revealedBouts = prefs.revealedBouts()
                        },
                        onOpenProfile = onOpenProfile,
                        onOpenSeries = {
                            // A bout with a side missing has no series to show.
                            if (bout.eastId != null && bout.westId != null) {
                                // Both ids were checked above and pick the series. A missing
                                // shikona is passed as an empty string.
                                h2h = H2HPair(
                                    bout.eastId,
                                    bout.eastShikona.orEmpty(),
                                    bout.westId,
                                    bout.westShikona.orEmpty(),
                                )
                            }
                        },
                    )
                }
            }
        }
    }
    // Drawn after the column so the dialog shows over whichever day is on screen. Dismissing it
    // clears h2h.
    h2h?.let { pair -> HeadToHeadDialog(pair, onDismiss = { h2h = null }, onOpenProfile) }
}

/** One bout: both sides, then its result, "Not fought yet", or the reveal button. */
@Composable
private fun BoutRow(
    bout: BoutRowDto,
    showResult: Boolean,
    onRevealBout: () -> Unit,
    onOpenProfile: (Int) -> Unit,
    onOpenSeries: () -> Unit,
) {
    val w = Washi.colors
    // A result still behind the curtain would show in the series, so its row opens nothing.
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = showResult, onClick = onOpenSeries)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        // Both sides take weight 1f, so they split the width equally around the fixed "vs" label,
        // whatever the name lengths.
        Row(verticalAlignment = Alignment.Top) {
            // The winner's name turns gold only once the result may show.
            Side(
                bout.eastId,
                bout.eastShikona,
                bout.eastRank,
                bout.eastStake,
                winner = showResult && bout.winnerId == bout.eastId,
                modifier = Modifier.weight(1f),
                align = TextAlign.Start,
                onOpenProfile = onOpenProfile,
            )
            Text("vs", Modifier.padding(horizontal = 8.dp), color = w.inkMuted)
            Side(
                bout.westId,
                bout.westShikona,
                bout.westRank,
                bout.westStake,
                winner = showResult && bout.winnerId == bout.westId,
                modifier = Modifier.weight(1f),
                align = TextAlign.End,
                onOpenProfile = onOpenProfile,
            )
        }
        when {
            // A null winnerId means the bout is not fought, and this check comes before
            // showResult. An unfought bout on the hidden day therefore shows no reveal button.
            bout.winnerId == null -> Text(
                "Not fought yet",
                style = MaterialTheme.typography.bodySmall,
                color = w.inkMuted,
            )
            // For example, winnerEn "X" with kimarite "yorikiri" reads "X wins by yorikiri"; a
            // null kimarite drops the " by" part.
            showResult -> Text(
                "${bout.winnerEn} wins" + (bout.kimarite?.let { " by $it" } ?: ""),
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Bold,
                color = w.matsu,
            )
            else -> TextButton(onClick = onRevealBout) { Text("Reveal result") }
        }
    }
    // The divider sits outside the clickable column, so it does not respond to taps.
    HorizontalDivider(color = w.edge)
}

/** One side of a bout: the name (opening the profile), rank and stake, aligned to its edge. */
@Composable
private fun Side(
    id: Int?,
    name: String?,
    rank: String?,
    stake: String?,
    winner: Boolean,
    modifier: Modifier,
    align: TextAlign,
    onOpenProfile: (Int) -> Unit,
) {
    val w = Washi.colors
    Column(modifier) {
        // A null name shows as a dash. The name can be tapped only when id is set, and then opens
        // that profile.
        Text(
            name ?: "—",
            Modifier.fillMaxWidth().clickable(enabled = id != null) { id?.let(onOpenProfile) },
            fontWeight = FontWeight.Bold,
            color = if (winner) w.kin else w.ink,
            textAlign = align,
        )
        // Rank and stake lines are left out when null, so the two sides can differ in height; the
        // row aligns them to the top.
        rank?.let {
            Text(
                it,
                Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodySmall,
                color = w.inkMuted,
                textAlign = align,
            )
        }
        stake?.let {
            Text(
                it,
                Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.labelSmall,
                color = w.murasaki,
                textAlign = align,
            )
        }
    }
}
