/*
 * Shows the favourites dashboard: it loads one status snapshot for the pinned rikishi, then
 * renders either an empty-state message or a pull-to-refresh list with a header, summary pills, an
 * optional sort toggle and one card per rikishi. Data moves from the repository through a
 * LaunchedEffect into a UiState that LoadBox unwraps, and both pull-to-refresh and retry reload it
 * by bumping one counter. A single hidden day is worked out from revealedDays on each composition.
 * It is passed to the summary, the record comparator and every card, so they all tally with the
 * same day held back.
 */
package app.baseline.ui.sumo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.unit.sp

import app.baseline.data.ServiceLocator
import app.baseline.data.SumoCache
import app.baseline.data.dto.FavouriteStatusDto
import app.baseline.data.dto.FavouritesStatusDto
import app.baseline.data.dto.LastBashoDto
import app.baseline.data.dto.RecordDayDto
import app.baseline.ui.theme.Washi
import app.baseline.ui.theme.tabularNums
import app.baseline.ui.washi.HoshiStar
import app.baseline.ui.washi.StorylineRow
import app.baseline.ui.washi.kachiNameplate
import app.baseline.ui.washi.makeNameplate

import java.util.Locale

import kotlinx.coroutines.delay

/** Favourites: the user's pinned rikishi. */
@Composable
fun FavouritesTab(
    favIds: Set<Int>,
    /** Keys of hidden days the user has revealed. */
    revealedDays: Set<String>,
    /** Reveals one hidden day. */
    onRevealDay: (key: String, day: Int) -> Unit,
    /** Display-name overrides by rikishi id. */
    nicknames: Map<Int, String>,
    nicknamesPrimary: Boolean,
    onToggleFavourite: (Int) -> Unit,
    onOpenProfile: (Int) -> Unit,
) {
    val repo = ServiceLocator.sumoRepository
    // Only a trigger: incrementing it re-keys the LaunchedEffect below, and its value is never
    // read anywhere else.
    var refreshCount by remember { mutableIntStateOf(0) }
    // Only the pull gesture sets this to true, so a retry from LoadBox reloads without showing the
    // refresh indicator.
    var refreshing by remember { mutableStateOf(false) }
    // Kept as a saveable MutableState object rather than a delegate, so the sort choice survives
    // configuration changes and the segmented buttons can write to it.
    val byRecord = rememberSaveable { mutableStateOf(false) }
    // Starts as Loading but is never reset to Loading on a refresh. The previous result stays on
    // screen until the new one replaces it.
    var state by remember { mutableStateOf<UiState<FavouritesStatusDto>>(UiState.Loading) }

    // A change to the favourite set or to refreshCount cancels any load still running and starts a
    // fresh one.
    LaunchedEffect(favIds, refreshCount) {
        state = repo.favouritesStatus().toUiState()
        // Cleared after every load, including loads the pull gesture did not start.
        refreshing = false
    }

    // Retry reuses the same counter as pull-to-refresh, so both paths run the one effect above.
    LoadBox(state, onRetry = { refreshCount++ }) { dto ->
        if (dto.favourites.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("No favourites yet", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Tap the star on any rikishi to pin them here — then this becomes your basho dashboard.",
                        style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        } else {
            // Day whose result stays hidden, if any.
            val hideDay = dto.bashoId?.let { hideDayFor(dto.isLive, dto.latestDay, it, revealedDays) }
            // Ranked by the same tally the cards show, which takes the hidden day into account.
            // Ties fall back to rank order, and "By rank" puts unranked rikishi last.
            val sorted = if (byRecord.value) {
                val byTally = FavouritesByWinsDescending(hideDay)
                dto.favourites.sortedWith(FavouritesThenByRank(byTally))
            } else {
                dto.favourites.sortedWith(FavouritesByRank())
            }
            // True once any favourite has at least one recorded day. It gates both the sort toggle
            // and the "Final results" subtitle.
            val showStatus = dto.favourites.any { it.record.isNotEmpty() }

            // onRefresh sets refreshing before bumping the counter, so the indicator stays up
            // until the effect clears it.
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = { refreshing = true; refreshCount++ },
                modifier = Modifier.fillMaxSize(),
            ) {
                LazyColumn(Modifier.fillMaxSize()) {
                    item {
                        Column(Modifier.fillMaxWidth().padding(16.dp)) {
                            // Uses the basho label plus " Basho" when the snapshot names a basho,
                            // otherwise the plain title "Favourites".
                            Text(
                                dto.bashoId?.let(::bashoLabel)?.let { "$it Basho" } ?: "Favourites",
                                style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold,
                            )
                            // The live check comes first, so a live basho shows the day line even
                            // before any favourite has a record.
                            Text(
                                when {
                                    dto.isLive -> "Day ${dto.latestDay} of $BASHO_DAYS · how your favourites stand"
                                    showStatus -> "Final results"
                                    else -> "Your pinned rikishi"
                                },
                                style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary,
                            )
                            Spacer(Modifier.height(10.dp))
                            FavouritesSummary(dto, hideDay)
                        }
                        if (showStatus) {
                            val options = listOf("By rank", "By record")
                            SingleChoiceSegmentedButtonRow(
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                            ) {
                                // Each button is selected when its meaning matches byRecord. With
                                // byRecord false, "By rank" is selected because false == false.
                                options.forEachIndexed { i, label ->
                                    SegmentedButton(
                                        selected = byRecord.value == (label == "By record"),
                                        onClick = { byRecord.value = label == "By record" },
                                        shape = SegmentedButtonDefaults.itemShape(index = i, count = options.size),
                                        label = { Text(label) },
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                    // Keys are rikishi ids, which must be unique in the list because LazyColumn
                    // rejects duplicate keys. Each card gets the basho id as its reveal key.
                    items(sorted.size, key = { sorted[it].id }) { index ->
                        FavouritesTabItemContent(
                            index, sorted, nicknames, nicknamesPrimary, hideDay, dto,
                            onReveal = onRevealDay,
                            onOpenProfile = onOpenProfile
                        )
                    }
                    item { Spacer(Modifier.height(80.dp)) }
                }
            }
        }
    }
}

/**
 * Shows the header summary in one of two modes. During a live basho it shows pills for the pinned
 * count, kachi-koshi and make-koshi counts, and the current leader, all using tallies that respect
 * hideDay. Off-basho it shows an optional countdown to the next start and a pinned count broken
 * down by division.
 */
@Composable
private fun FavouritesSummary(dto: FavouritesStatusDto, hideDay: Int?) {
    val w = Washi.colors
    val list = dto.favourites

    if (dto.isLive) {
        // Only rikishi with recorded days are counted, and each is paired once with its tally so
        // the counts and the leader share the same numbers.
        val rows = list.filter { it.record.any() }.map { it to tally(it.record, hideDay) }
        // A rikishi who is neither clinched winning nor clinched losing over BASHO_DAYS falls into
        // neither count, so the two pills together can total fewer than the pinned count.
        val kachi = rows.count { kachiMake(it.second.wins, it.second.losses, BASHO_DAYS) == Kadoban.KACHI }
        val make = rows.count { kachiMake(it.second.wins, it.second.losses, BASHO_DAYS) == Kadoban.MAKE }
        // Injured rikishi are excluded from the leader.
        val leader = rows
            .filterNot { it.first.id in SumoCache.injuredIds }
            .maxByOrNull { it.second.wins }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            StatPill("${list.size} pinned", w.panel, w.ink)
            if (kachi > 0) StatPill("$kachi kachi-koshi", w.kinBg, w.onKinBg)
            if (make > 0) StatPill("$make make-koshi", w.beniBg, w.onBeniBg)
            leader?.let { (fav, l) ->
                StatPill("Leading: ${fav.shikonaEn} ${l.format()}", w.murasaki, w.onMurasaki)
            }
        }
    } else {
        // Off-basho: a countdown to the next basho if it is still ahead, then a
        // summary of the pinned rikishi by division.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val start = dto.startDate
            // A missing or unparseable start date gives null, which suppresses the countdown.
            val startMillis = start?.let(::parseIsoMillis)
            // Only a future start gets a live countdown.
            if (startMillis != null && startMillis > System.currentTimeMillis()) {
                val name = bashoLabel(dto.bashoId ?: "")
                // start cannot be null here because startMillis was derived from it. If
                // makuuchiStartMillis gives null, the countdown falls back to the parsed start.
                CountdownLine(name, makuuchiStartMillis(start!!) ?: startMillis)
            }
            // Counts favourites per division string, for example {"Makuuchi"=2, "Juryo"=1}.
            val byDivision = list.groupingBy { it.division }.eachCount()
            // Only these three divisions get a clause, in this fixed order. Favourites in any
            // other division still count toward "pinned" but are not broken out.
            val divClause = listOf("Makuuchi", "Juryo", "Makushita")
                .filter { it in byDivision }
                .joinToString(" · ") { "${byDivision[it]} ${divisionLabel(it)}" }
            Text(
                buildString {
                    append("${list.size} pinned")
                    if (divClause.isNotEmpty()) append(" · $divClause")
                },
                style = MaterialTheme.typography.bodySmall, color = w.inkMuted,
            )
        }
    }
}

/** A ticking countdown to a future basho, with tabular digits. */
@Composable
private fun CountdownLine(name: String, targetMillis: Long) {
    // Ticks once a second while composed.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on the target, so a new target restarts the loop. The loop runs until the composable
    // leaves composition and does not stop at zero, since remaining is clamped instead.
    LaunchedEffect(targetMillis) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }
    val remaining = (targetMillis - now).coerceAtLeast(0L)
    // Example: 90,061,000 ms remaining gives 1 day, and then 25 % 24 = 1 hour, 1501 % 60 = 1
    // minute and 90061 % 60 = 1 second, which displays as "1d 01:01:01".
    val days = remaining / 86_400_000L
    // Locale.UK fixes the digit characters no matter what the device's default locale is.
    val hms = "%02d:%02d:%02d".format(
        Locale.UK,
        remaining / 3_600_000L % 24, remaining / 60_000L % 60, remaining / 1_000L % 60,
    )
    Text(
        text = "$name Basho starts in ${if (days > 0) "${days}d " else ""}$hms",
        style = MaterialTheme.typography.titleSmall.merge(tabularNums),
        fontWeight = FontWeight.Bold, color = Washi.colors.murasaki,
    )
}

/**
 * Draws a small rounded label. The clip comes before the background so the fill is rounded, and
 * the padding comes after it so the fill reaches the pill's edges.
 */
@Composable
private fun StatPill(s: String, background: Color, ink: Color) {
    Box(
        Modifier.clip(RoundedCornerShape(4.dp)).background(background)
            .padding(horizontal = 9.dp, vertical = 3.dp)
    ) {
        Text(s, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold, color = ink)
    }
}

/**
 * Draws one favourite as a tappable card that opens the profile. It shows the tally coloured by
 * kachi/make status, then the hoshi strip, or the last basho when there is no record yet. After
 * that come any storylines, the next opponent with the series edge, and a reveal link for the
 * hidden day. Every part uses the same hideDay, so the score and the strip agree.
 */
@Composable
internal fun FavouriteCard(
    dto: FavouriteStatusDto, displayName: String, hideDay: Int?, revealKey: String?,
    onReveal: (key: String, day: Int) -> Unit, onOpenProfile: (Int) -> Unit,
) {
    val w = Washi.colors
    val winLoss = tally(dto.record, hideDay)
    val kadoban =
        if (dto.record.any()) kachiMake(winLoss.wins, winLoss.losses, BASHO_DAYS) else Kadoban.NONE
    // Shared nameplate styling for kachi-koshi and make-koshi.
    val nameplate = when (kadoban) {
        Kadoban.KACHI -> kachiNameplate()
        Kadoban.MAKE -> makeNameplate()
        Kadoban.NONE -> null
    }
    // Non-null only when this rikishi actually has a bout on the hidden day, so rikishi who did
    // not fight that day get no reveal link.
    val hiddenDay = hideDay?.takeIf { d -> dto.record.any { it.day == d } }

    // The clip and border come before the background and the click handler, so the fill and the
    // ripple stay inside the rounded outline. The final padding is the card's inner spacing.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(6.dp)).border(1.dp, w.edge, RoundedCornerShape(6.dp))
            .background(w.paper).clickable { onOpenProfile(dto.id) }
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RikishiPhoto(dto.photoUrl, dto.hasPhoto, 48.dp, Modifier, true)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    displayName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
                    color = nameplate?.ink ?: w.ink,
                    modifier = nameplate?.modifier ?: Modifier,
                )
                dto.rank?.let {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text(it, style = MaterialTheme.typography.bodySmall, color = w.inkMuted)
                        RankMoveArrow(dto.rankMove)
                    }
                }
            }
            // The score is drawn only when there is a record. Otherwise the right side of the row
            // stays empty.
            if (dto.record.any()) {
                Text(
                    winLoss.format(),
                    style = MaterialTheme.typography.titleLarge.merge(tabularNums), fontWeight = FontWeight.Bold,
                    color = when (kadoban) { Kadoban.KACHI -> w.kin; Kadoban.MAKE -> w.beni; else -> w.ink },
                )
            }
        }

        if (dto.record.any()) {
            Spacer(Modifier.height(8.dp))
            HoshiStrip(dto.record, hideDay)
        } else {
            // No record this basho: show how the previous one went.
            dto.lastBasho?.let {
                Spacer(Modifier.height(8.dp))
                LastBashoLine(it)
            }
        }

        // The storyline row is drawn only when the combined list, injury badge included, is
        // non-empty.
        withInjuryBadge(dto.id, dto.storylines).takeIf { it.isNotEmpty() }?.let { storylines ->
            Spacer(Modifier.height(8.dp))
            StorylineRow(storylines.map { it.kind to it.label })
        }

        dto.nextOpponent?.let { opp ->
            Spacer(Modifier.height(8.dp))
            // Null for unmet or unknown pairings, in which case the "Next:" line carries only the
            // opponent's name.
            val h2h = h2hEdge(opp.seriesFavWins, opp.seriesOppWins)
            Text(
                "Next: ${opp.shikonaEn}" + (h2h?.let { " · $it" } ?: ""),
                style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, color = w.matsu,
            )
        }

        // The link needs both a day that applies to this rikishi and a key to reveal it under.
        if (hiddenDay != null && revealKey != null) {
            Spacer(Modifier.height(8.dp))
            // The text has its own click handler nested inside the card's, so tapping it reveals
            // the day instead of opening the profile.
            Text(
                "Day $hiddenDay result hidden · tap to reveal",
                style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold, color = w.murasaki,
                modifier = Modifier.clickable { onReveal(revealKey, hiddenDay) },
            )
        }
    }
}

/**
 * Matches only the exact strings "up" and "down". Any other value, including null, draws nothing.
 */
@Composable
private fun RankMoveArrow(rankMove: String?) {
    val c = Washi.colors
    when (rankMove) {
        "up" -> Text("▲", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = c.matsu)
        "down" -> Text("▼", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = c.beni)
        else -> {}
    }
}

/** One star per recorded day in day order; the hidden day shows as a dot. */
@Composable
private fun HoshiStrip(days: List<RecordDayDto>, hideDay: Int?) {
    // Days are drawn from a sorted copy, so the order of the incoming record does not matter.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        days.sortedBy { it.day }.forEach { d ->
            if (d.day == hideDay) {
                Text("·", color = Washi.colors.inkMuted, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            } else {
                // Matched by lowercase substring, with "win" tested before "loss". Fusen is
                // flagged separately, so "fusen_win" gives won = true and boxed = true. A result
                // with neither word gives won = null.
                val code = d.result.lowercase()
                HoshiStar(
                    won = when {
                        "win" in code -> true
                        "loss" in code -> false
                        else -> null
                    },
                    boxed = "fusen" in code,
                    fontSize = 15.sp,
                )
            }
        }
    }
}

/** The rikishi's most recent finished basho on one compact line. */
@Composable
private fun LastBashoLine(lb: LastBashoDto) {
    val w = Washi.colors
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The last-basho score uses an en dash and tabular digits, matching the live tally style.
        Text(
            "Last: ${lb.bashoName} ${lb.wins}–${lb.losses}",
            style = MaterialTheme.typography.bodySmall.merge(tabularNums), color = w.ink,
        )
        // A champion pill, then one pill per prize code in the order received, with codes expanded
        // by prizeLabel case-insensitively, so "f" becomes "Fighting Spirit".
        if (lb.yusho) StatPill("優 champion", w.kinBg, w.onKinBg)
        lb.prizes.forEach { code ->
            StatPill(prizeLabel(code), w.panel, w.murasaki)
        }
    }
}

/** Expands a single-letter prize code ("F"/"O"/"T") to its name; other codes pass through. */
private fun prizeLabel(code: String) = when (code.uppercase()) {
    "F" -> "Fighting Spirit"
    "O" -> "Outstanding"
    "T" -> "Technique"
    else -> code
}

/** Series record from the favourite's side, or null when they have not met. */
private fun h2hEdge(favWins: Int?, oppWins: Int?): String? {
    // Either count being unknown means no series line at all.
    if (favWins == null || oppWins == null) return null
    // A 0–0 record is treated the same as never having met.
    if (favWins == 0 && oppWins == 0) return null
    // Example: favWins 3 and oppWins 5 give "trails series 3–5", and 4–4 gives "series even 4–4".
    return when {
        favWins > oppWins -> "leads series $favWins–$oppWins"
        oppWins > favWins -> "trails series $favWins–$oppWins"
        else -> "series even $favWins–$oppWins"
    }
}
