/*
 * Shows one division's banzuke for the current or latest basho, plus a countdown card and a
 * summary of the last tournament. A LaunchedEffect keyed on the division and a reload counter puts
 * a cached roster on screen at once, then swaps in the repository result. Pull-to-refresh and
 * retry both only bump that counter. From the loaded roster the tab works out a status line, which
 * sub-tabs exist and which day stays hidden in watch mode. It then hands each sub-tab's content to
 * its own composable, and the private helpers below draw the highlights panel and the countdown.
 */
package app.baseline.ui.sumo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.baseline.data.ServiceLocator
import app.baseline.data.SumoCache
import app.baseline.data.dto.BashoLineDto
import app.baseline.data.dto.BashoSummaryDto
import app.baseline.data.dto.RosterDto
import app.baseline.ui.theme.Washi
import app.baseline.ui.theme.shipporiMincho
import app.baseline.ui.theme.tabularNums
import app.baseline.ui.washi.MakuCurtain
import app.baseline.ui.washi.WashiPanel
import app.baseline.util.ApiResult
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * The order of this list sets the order of the division buttons, and each button's index is passed
 * to itemShape so the outer corners round correctly.
 */
private val DIVISIONS = BROWSE_DIVISIONS

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BashoTab(
    favIds: Set<Int>,
    revealedDays: Set<String>,
    onRevealDay: (String, Int) -> Unit,
    nicknames: Map<Int, String>,
    nicknamesPrimary: Boolean,
    onToggleFavourite: (Int) -> Unit,
    onOpenProfile: (Int) -> Unit,
) {
    val repo = ServiceLocator.sumoRepository
    // The division and sub-tab survive configuration changes. The tab is kept as an index, not a
    // name, so it can point past the end of a shorter tab set after the division or basho state
    // changes.
    var division by rememberSaveable { mutableStateOf("Makuuchi") }
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // A bare counter whose only job is to restart the LaunchedEffect below. Incrementing it
    // reloads even when the division is unchanged.
    var reloadKey by remember { mutableIntStateOf(0) }
    // Set true by the pull gesture and cleared at the end of the effect on both success and error,
    // so the spinner stops either way.
    var refreshing by remember { mutableStateOf(false) }

    // The state is seeded from the cache so the first frame can show a cached roster with no
    // loading state. The remember has no key, so later division changes are handled by the effect,
    // not here.
    var state by remember {
        val cachedRoster = SumoCache.rosters[division]
        mutableStateOf<UiState<RosterDto>>(cachedRoster?.let { UiState.Ok(it) } ?: UiState.Loading)
    }

    // The effect re-runs whenever the division or reloadKey changes, and Compose cancels the
    // previous run.
    LaunchedEffect(division, reloadKey) {
        val cached = SumoCache.rosters[division]
        // Each run resets to the new division's cached roster or to Loading, so switching division
        // never leaves the previous division's roster on screen while fetching.
        state = if (cached != null) UiState.Ok(cached) else UiState.Loading
        // For example, with Juryo cached and the fetch failing, the cached Juryo roster stays and
        // no error shows. With nothing cached, the error state replaces Loading.
        when (val result = repo.roster(division)) {
            is ApiResult.Success -> {
                // The result is written to the cache so the next visit to this division starts
                // from it.
                SumoCache.rosters[division] = result.data
                state = UiState.Ok(result.data)
            }
            // A failed refresh keeps the data already on screen.
            is ApiResult.Error -> if (cached == null) state = UiState.Error(result.message)
        }
        refreshing = false
    }

    Column(Modifier.fillMaxSize()) {
        LoadBox(state, onRetry = { reloadKey++ }) { roster ->
            val hiddenDay = hideDayFor(roster.isLive, roster.latestDay, roster.bashoId, revealedDays)
            // Any non-empty record means bouts have been fought, which separates a finished basho
            // from one not yet started.
            val hasRecords = roster.rikishi.any { it.record.isNotEmpty() }

            // This is null when the roster has no start date, so neither the countdown nor
            // "Starting soon" can appear without one.
            val startEpoch = roster.startDate?.let(::parseIsoMillis)
            // This is re-evaluated only on recomposition, so it flips when the screen next
            // recomposes, not at the exact start instant.
            val beforeBasho = !roster.isLive && startEpoch != null && startEpoch > System.currentTimeMillis()

            // The cases are checked in order. A live basho always reads "Day n of BASHO_DAYS", and
            // a future start date wins over existing records.
            val status = when {
                roster.isLive -> "Day ${roster.latestDay} of $BASHO_DAYS"
                beforeBasho -> "Starting soon"
                hasRecords -> "Final results"
                else -> "Upcoming"
            }
            // A summary is ignored while live, so Highlights only appears once the basho is over.
            val hasSummary = roster.summary != null && !roster.isLive
            // For example, a finished basho with records and a summary gets Highlights, Leaders
            // and Matches with no Banzuke. A summary without records gets Highlights alone.
            val tabSet = when {
                roster.isLive -> listOf("Banzuke", "Leaders", "Matches")
                hasRecords && hasSummary -> listOf("Highlights", "Leaders", "Matches")
                hasRecords -> listOf("Banzuke", "Leaders", "Matches")
                hasSummary -> listOf("Highlights")
                else -> listOf("Banzuke")
            }
            // A stale index falls back to the first tab. For example, tab 2 against the
            // single-entry list ["Banzuke"] gives "Banzuke".
            val activeTab = tabSet.getOrNull(tab) ?: tabSet.first()
            // While live, day pickers stop at the latest day fought. Otherwise they span the full
            // basho.
            val maxDay = if (roster.isLive) roster.latestDay else BASHO_DAYS

            // Pulling sets refreshing and bumps reloadKey. The effect above clears refreshing when
            // the fetch returns.
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = { refreshing = true; reloadKey++ },
                modifier = Modifier.fillMaxSize(),
            ) {
                LazyColumn(Modifier.fillMaxSize()) {
                    item {
                        Column(Modifier.fillMaxWidth().padding(16.dp)) {
                            Text(
                                "${bashoLabel(roster.bashoId)} Basho",
                                style = MaterialTheme.typography.headlineSmall,
                                fontWeight = FontWeight.Bold,
                            )
                            Text(
                                status,
                                style = MaterialTheme.typography.titleMedium,
                                color = MaterialTheme.colorScheme.primary,
                            )
                        }
                        // No basho on: a live countdown to day 1.
                        if (beforeBasho && startEpoch != null) {
                            // This uses makuuchiStartMillis when it yields a time and otherwise
                            // the parsed start date. The non-null assertion holds because
                            // startEpoch can only be non-null when startDate is.
                            val eve = makuuchiStartMillis(roster.startDate!!) ?: startEpoch
                            CountdownCard(bashoLabel(roster.bashoId), eve)
                        }
                        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                            // Selecting a division only changes the saved key. The reload comes
                            // from the effect.
                            DIVISIONS.forEachIndexed { index, name ->
                                SegmentedButton(
                                    selected = division == name,
                                    onClick = { division = name },
                                    shape = SegmentedButtonDefaults.itemShape(index, DIVISIONS.size),
                                    icon = {},
                                ) { Text(divisionLabel(name), maxLines = 1) }
                            }
                        }
                        // With a single tab the row is omitted, and activeTab already resolves to
                        // that tab.
                        if (tabSet.size > 1) {
                            SingleChoiceSegmentedButtonRow(
                                Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 8.dp),
                            ) {
                                tabSet.forEachIndexed { index, name ->
                                    SegmentedButton(
                                        selected = tab.coerceIn(0, tabSet.lastIndex) == index,
                                        onClick = { tab = index },
                                        shape = SegmentedButtonDefaults.itemShape(index, tabSet.size),
                                    ) { Text(name) }
                                }
                            }
                        }
                        // Watch mode: results for the newest live day sit behind the washi
                        // curtain until the user has watched that day.
                        if (hiddenDay != null && activeTab != "Matches") {
                            MakuCurtain(
                                title = "Today's results are behind the curtain",
                                body = "Day $hiddenDay stays hidden so nothing's spoiled before you've watched. Scores below run through Day ${hiddenDay - 1}.",
                                liftLabel = "Lift to reveal Day $hiddenDay",
                                onReveal = { onRevealDay(roster.bashoId, hiddenDay) },
                            )
                        }
                    }
                    // Dispatch is on the tab's label string. The else branch covers "Banzuke", the
                    // only other label in tabSet.
                    when (activeTab) {
                        "Matches" -> item {
                            // The next day to be bouted, while a basho is live.
                            val upcoming = if (roster.isLive && roster.latestDay in 1 until BASHO_DAYS) roster.latestDay + 1 else null
                            // Matches is excluded from the curtain above and receives hiddenDay
                            // and onRevealDay itself.
                            MatchesView(
                                roster.bashoId,
                                division,
                                maxDay,
                                upcoming,
                                roster.hasPlayoff,
                                hiddenDay,
                                onRevealDay,
                                onOpenProfile,
                            )
                        }
                        "Leaders" ->
                            leaderGroups(roster.rikishi, hiddenDay).forEach { group ->
                                item(key = "hdr-${group.record}") { LeaderGroupHeader(group.record, group.entries.size) }
                                // LazyColumn keys must be unique. Entries are keyed by rikishi id
                                // and headers by a "hdr-" prefix on the record, so the two sets
                                // cannot clash.
                                items(group.entries, key = { it.id }) { entry ->
                                    LeaderEntryRow(
                                        entry, nicknames, nicknamesPrimary, favIds,
                                        onToggleFavourite, onOpenProfile, division,
                                    )
                                }
                            }
                        "Highlights" -> item {
                            // If the summary is null, the Highlights tab renders nothing. That
                            // case only arises through the index fallback, since tabSet requires a
                            // summary for Highlights.
                            roster.summary?.let { summary -> BashoHighlights(summary, onOpenProfile) }
                        }
                        else -> itemsIndexed(roster.rikishi, key = { _, rikishi -> rikishi.id }) { index, _ ->
                            RikishiRow(
                                roster.rikishi,
                                index,
                                roster,
                                hiddenDay,
                                nicknames,
                                nicknamesPrimary,
                                favIds,
                                onToggleFavourite,
                                onOpenProfile,
                                division,
                            )
                        }
                    }
                    // Bottom padding so the last row is not flush with the screen edge.
                    item { Spacer(Modifier.height(24.dp)) }
                }
            }
        }
    }
}

/**
 * A finished basho's summary: champion, runner-up, special prizes and the rikishi to watch next
 * basho. Names with an id open the profile.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BashoHighlights(dto: BashoSummaryDto, onOpenProfile: (Int) -> Unit) {
    val w = Washi.colors
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        WashiPanel(
            title = "Last tournament",
            kicker = "先場所",
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // trim drops the leading space when the basho name is empty.
                Text(
                    "${dto.bashoName} ${bashoLabel(dto.bashoId)}".trim(),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = w.ink,
                )
                // The venue line is skipped when blank rather than leaving an empty gap.
                if (dto.venue.isNotBlank()) {
                    Text(dto.venue, style = MaterialTheme.typography.bodySmall, color = w.inkMuted)
                }
                // Only the champion is drawn in the kin colour. The runner-up uses the normal ink.
                dto.champion?.let { HighlightLine("Champion", it, kin = true, onOpenProfile) }
                dto.runnerUp?.let { HighlightLine("Runner-up", it, kin = false, onOpenProfile) }
                if (dto.specialPrizes.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    Text("Special prizes", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = w.ink)
                    dto.specialPrizes.forEach { prize ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${prize.award} · ", style = MaterialTheme.typography.bodyMedium, color = w.ink)
                            // Each prize shows as "award · name", with the name linking to the
                            // profile when it has an id.
                            ClickableName(prize.shikonaEn, prize.id, onOpenProfile)
                        }
                    }
                }
                if (dto.storyNext.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    Text("To watch next basho", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = w.ink)
                    // Each entry gets its own FlowRow so a long note wraps under the pill and name
                    // instead of being cut off.
                    dto.storyNext.forEach { entry ->
                        FlowRow(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            StoryPill(entry.label, entry.tone)
                            ClickableName(entry.shikonaEn, entry.id, onOpenProfile)
                            Text(entry.note, style = MaterialTheme.typography.bodyMedium, color = w.ink)
                        }
                    }
                }
            }
        }
    }
}

/**
 * An id greater than zero is treated as a real profile. Other names are plain ink text with no
 * click handler, so they open nothing.
 */
@Composable
private fun ClickableName(name: String, id: Int, onOpenProfile: (Int) -> Unit) {
    val w = Washi.colors
    Text(
        name,
        modifier = if (id > 0) Modifier.clickable { onOpenProfile(id) } else Modifier,
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = FontWeight.Bold,
        color = if (id > 0) w.murasaki else w.ink,
    )
}

/**
 * "up" and "down" get their own colours, and any other tone, including empty, falls back to
 * murasaki.
 */
@Composable
private fun StoryPill(label: String, tone: String) {
    val w = Washi.colors
    val (bg, fg) = when (tone) {
        "up" -> w.matsu to Color.White
        "down" -> w.beniBg to w.onBeniBg
        else -> w.murasaki to w.onMurasaki
    }
    Box(
        Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(bg)
            .padding(horizontal = 7.dp, vertical = 2.dp),
    ) {
        Text(label, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold, color = fg)
    }
}

/**
 * The name is clickable only for an id greater than zero. kin colours both the name and the score,
 * which marks the champion.
 */
@Composable
private fun HighlightLine(label: String, dto: BashoLineDto, kin: Boolean, onOpenProfile: (Int) -> Unit) {
    val w = Washi.colors
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A fixed label width keeps the names in the Champion and Runner-up lines aligned with
        // each other.
        Text(label, style = MaterialTheme.typography.labelMedium, color = w.inkMuted, modifier = Modifier.width(76.dp))
        Column(Modifier.weight(1f)) {
            Text(
                dto.shikonaEn,
                modifier = if (dto.id > 0) Modifier.clickable { onOpenProfile(dto.id) } else Modifier,
                fontFamily = shipporiMincho,
                fontWeight = FontWeight.Bold,
                color = if (kin) w.kin else w.ink,
            )
            dto.rank?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = w.inkMuted) }
        }
        Text(
            "${dto.wins}–${dto.losses}",
            style = MaterialTheme.typography.titleMedium.merge(tabularNums),
            fontWeight = FontWeight.Bold,
            color = if (kin) w.kin else w.ink,
        )
    }
}

/**
 * Live countdown to the start of the next basho.
 */
@Composable
private fun CountdownCard(basho: String, startMillis: Long) {
    // The clock is held in state so each tick below triggers a recomposition and the figures
    // update every second.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The loop runs until the card leaves composition or startMillis changes, at which point
    // Compose cancels it.
    LaunchedEffect(startMillis) {
        while (true) {
            now.longValue = System.currentTimeMillis()
            delay(1000)
        }
    }
    // Clamped at zero, so once the start time passes the card shows 00:00:00 instead of negative
    // values. For example, 90,061,500 ms gives 90,061 s, which is 1 day, 1 hour, 1 minute and 1
    // second.
    val totalSeconds = ((startMillis - now.longValue).coerceAtLeast(0)) / 1000
    val days = totalSeconds / 86_400
    val hours = (totalSeconds % 86_400) / 3_600
    val minutes = (totalSeconds % 3_600) / 60
    val seconds = totalSeconds % 60
    Card(
        Modifier.fillMaxWidth().padding(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("No basho on right now", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text("The $basho Basho starts in", style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
            // The day line is dropped under 24 hours. The comparison uses 1L because days is a
            // Long.
            if (days > 0) {
                Text("$days ${if (days == 1L) "day" else "days"}", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            }
            Text(
                String.format(Locale.UK, "%02d:%02d:%02d", hours, minutes, seconds),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
