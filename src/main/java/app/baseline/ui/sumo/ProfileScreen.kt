/*
 * Shows one rikishi's profile, loaded through the sumo repository and kept in SumoCache.profiles
 * so that a later visit draws at once. The top composable owns the load state, a reload counter
 * and the open head-to-head pair, and passes the loaded ProfileDto down to private helpers for
 * each section. Favourites, nicknames and revealed days arrive as parameters and leave through
 * callbacks, so this file reads them but never stores them. Every opponent line ends in the shared
 * openH2h, which sets the pair that HeadToHeadDialog shows over the screen. For the current basho,
 * hideDayFor picks the day whose result stays covered until onRevealDay.
 */
package app.baseline.ui.sumo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.baseline.data.AuthState
import app.baseline.data.ServiceLocator
import app.baseline.data.SumoCache
import app.baseline.data.dto.BoutDayDto
import app.baseline.data.dto.CurrentBashoPerfDto
import app.baseline.data.dto.ProfileDto
import app.baseline.ui.theme.Washi
import app.baseline.ui.theme.shipporiMincho
import app.baseline.ui.washi.HoshiStar
import app.baseline.ui.washi.RankSeal
import app.baseline.ui.washi.StorylineRow
import app.baseline.ui.washi.WashiPanel
import app.baseline.ui.washi.isSanyaku

import kotlinx.coroutines.launch

/** One rikishi: portrait, facts, this basho's record, career, kimarite and previous basho. */
@Composable
fun ProfileScreen(
    rikishiId: Int,
    favIds: Set<Int>,
    revealedDays: Set<String>,
    nicknames: Map<Int, String>,
    nicknamesPrimary: Boolean,
    onSetNickname: (Int, String) -> Unit,
    onRevealDay: (String, Int) -> Unit,
    onToggleFavourite: (Int) -> Unit,
    onOpenProfile: (Int) -> Unit,
    onOpenRankChart: (Int) -> Unit,
) {
    val repo = ServiceLocator.sumoRepository
    // Bumped by the retry passed to LoadBox, only to rerun the effect for the same rikishi.
    var reload by remember { mutableIntStateOf(0) }
    // A cached profile shows at once while the fresh one loads.
    var state by remember(rikishiId) {
        // Keyed on rikishiId, so opening another profile seeds the state again from the cache, or
        // with Loading when nothing is cached.
        val cached = SumoCache.profiles[rikishiId]
        mutableStateOf<UiState<ProfileDto>>(cached?.let { UiState.Ok(it) } ?: UiState.Loading)
    }
    // Non-null while the head-to-head dialog is open; set only through openH2h.
    var h2h by remember { mutableStateOf<H2HPair?>(null) }
    // Runs on entry and on each retry, fetching even when a cached profile is already shown.
    LaunchedEffect(rikishiId, reload) {
        val result = repo.profile(rikishiId).toUiState()
        // Only a success is cached, so a failed fetch never replaces a cached profile.
        if (result is UiState.Ok) SumoCache.profiles[rikishiId] = result.data
        // A failed refresh keeps the profile already on screen.
        if (result is UiState.Ok || state !is UiState.Ok) state = result
    }

    LoadBox(state, onRetry = { reload++ }) { p ->
        val name = rikishiName(p.shikonaEn, nicknames[p.id], nicknamesPrimary)
        // Takes an opponent id and name. A null id does nothing, so a line with no known opponent
        // opens no dialog. This rikishi's side always uses shikonaEn, not the nickname.
        val openH2h = { oppId: Int?, oppName: String? ->
            if (oppId != null) h2h = H2HPair(p.id, p.shikonaEn, oppId, oppName ?: "")
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.Top) {
                RikishiPortrait(p.photoUrl, p.hasPhoto, 96.dp)
                Spacer(Modifier.width(16.dp))
                // weight(1f) lets the text column take the width that the portrait and the star
                // button leave.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        name.primary,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                    )
                    // primary and secondary come from rikishiName, given the nickname and
                    // nicknamesPrimary. The second line is left out when secondary is null.
                    name.secondary?.let {
                        Text(
                            it,
                            style = MaterialTheme.typography.bodyMedium,
                            color = Washi.colors.inkMuted,
                        )
                    }
                    p.shikonaJp?.let {
                        Text(
                            it,
                            fontFamily = shipporiMincho,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                    // With no current rank there is no seal. Otherwise isSanyaku, given the rank
                    // and rankValue, decides whether the seal is filled.
                    p.currentRank?.let { RankSeal(it, filled = isSanyaku(it, p.rankValue)) }
                }
                // Read from favIds on each composition, so the star changes only once the caller
                // passes an updated set.
                val fav = p.id in favIds
                IconButton(onClick = { onToggleFavourite(p.id) }) {
                    Icon(
                        if (fav) Icons.Filled.Star else Icons.Filled.StarBorder,
                        contentDescription = if (fav) "Unpin" else "Pin",
                        tint = if (fav) Washi.colors.kin else Washi.colors.inkMuted,
                    )
                }
            }
            Facts(p)
            // With no saved nickname the field starts empty.
            NicknameEditor(p.id, nicknames[p.id].orEmpty(), onSetNickname)
            OutlinedButton(onClick = { onOpenRankChart(p.id) }) { Text("Rank chart") }
            // Only the owner posts and clears kyūjō notices.
            if (AuthState.isOwner) InjuredSwitch(p.id)
            // The whole panel is left out when the profile has no current basho.
            p.currentBasho?.let { cb ->
                CurrentBasho(p.id, cb, revealedDays, onRevealDay, openH2h)
            }
            p.stats?.let { s ->
                WashiPanel(title = "Career", kicker = "通算") {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Missing totals count as 0. For example, 10 wins with null losses and
                        // absences reads "10–0–0".
                        val w = s.totalWins ?: 0
                        val l = s.totalLosses ?: 0
                        val a = s.totalAbsences ?: 0
                        Text("${s.basho ?: 0} basho · $w–$l–$a")
                        Text("Yūshō ${s.yusho ?: 0}")
                        // Each sansho entry is split into award and count and shown on its own
                        // line.
                        s.sansho?.forEach { (award, n) -> Text("$award × $n") }
                    }
                }
            }
            // Only shown once there is at least one win to break down.
            p.kimariteBreakdown?.takeIf { it.total > 0 }?.let { k ->
                WashiPanel(title = "Winning techniques", kicker = "決まり手") {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        k.top.forEach { Text("${it.kimarite} × ${it.count}") }
                        // Without a style the line starts at "oshi", not at a stray " · ".
                        val share = (k.oshiShare * 100).toInt()
                        // toInt truncates, so an oshiShare of 0.456 reads 45%.
                        val line = "${k.style ?: ""} · oshi $share% of ${k.total} wins"
                        // For example, a null style gives " · oshi 45% of 20 wins", which is
                        // trimmed to "oshi 45% of 20 wins".
                        Text(line.trimStart(' ', '·'), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // An empty list is treated like null, so the panel is not drawn empty.
            p.previousBasho?.takeIf { it.isNotEmpty() }?.let { list ->
                WashiPanel(title = "Previous basho", kicker = "先場所") {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        list.forEach { b ->
                            // Withdrawals add a third number only when there were any.
                            val record = "${b.wins}–${b.losses}" +
                                if (b.withdrawals > 0) "–${b.withdrawals}" else ""
                            // Null parts drop out before joining. For example, rank "M3" with 9
                            // wins and 6 losses gives "<label> · M3 · 9–6"; with 2 withdrawals the
                            // record reads "9–6–2".
                            val line = listOfNotNull(bashoLabel(b.bashoId), b.rank, record)
                                .joinToString(" · ")
                            // The champion mark and each prize are added after the joined line,
                            // each with its own " · " separator.
                            Text(
                                line +
                                    (if (b.yusho) " · 優勝 champion" else "") +
                                    b.prizes.orEmpty().joinToString("") { " · $it" },
                                fontWeight = FontWeight.Bold,
                            )
                            // Playoff bouts, when there are any, follow the regular days in the
                            // same strip.
                            BoutStrip(b.days + b.playoff.orEmpty(), openH2h)
                        }
                    }
                }
            }
        }
    }
    // Drawn after LoadBox so the dialog shows over the profile. Dismissing it clears h2h.
    h2h?.let { pair -> HeadToHeadDialog(pair, onDismiss = { h2h = null }, onOpenProfile) }
}

/**
 * This basho's record with the hidden day left out, its reveal line, the storylines, then a line
 * a day, each opening the series with that day's opponent.
 */
@Composable
private fun CurrentBasho(
    id: Int,
    cb: CurrentBashoPerfDto,
    revealedDays: Set<String>,
    onRevealDay: (String, Int) -> Unit,
    openH2h: (Int?, String?) -> Unit,
) {
    // Every part below tests against hide: the tally, the stars, the reveal line and the day
    // lines. A null hide covers nothing.
    val hide = hideDayFor(cb.isLive, cb.latestDay, cb.bashoId, revealedDays)
    WashiPanel(title = "${bashoLabel(cb.bashoId)} basho", kicker = "今場所") {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // hide is passed to tally so the summary does not count the covered day.
            Text("Record ${tally(cb.record, hide).format()}", fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                // Sorted with RecordDaysByDay both here and for the day lines below, so the stars
                // and the lines keep the same order.
                cb.record.sortedWith(RecordDaysByDay()).forEach { d ->
                    val code = d.result.lowercase()
                    // The hidden day and an absence show as an empty star.
                    val won = when {
                        // Checked first, so the hidden day is covered whatever its result.
                        // Otherwise the lower-cased code is matched by substring: "absent" gives
                        // an empty star, a code containing "win" gives a win, and anything else
                        // gives a loss.
                        d.day == hide -> null
                        "absent" in code -> null
                        else -> "win" in code
                    }
                    // A code containing "fusen" draws a boxed star.
                    HoshiStar(won = won, boxed = "fusen" in code)
                }
            }
            // Shown only while a day is hidden. Tapping passes the basho and day to onRevealDay,
            // and the day stays covered until revealedDays comes back changed.
            if (hide != null) {
                Text(
                    "Day $hide result hidden · tap to reveal",
                    color = Washi.colors.murasaki,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { onRevealDay(cb.bashoId, hide) },
                )
            }
            // The storylines pass through withInjuryBadge with this rikishi's id, and each result
            // becomes a kind–label pair for the row.
            StorylineRow(withInjuryBadge(id, cb.storylines).map { it.kind to it.label })
            cb.record.sortedWith(RecordDaysByDay()).forEach { d ->
                val line = if (d.day == hide) {
                    "Day ${d.day} · hidden"
                } else {
                    "Day ${d.day} · ${d.result.replace('_', ' ')}" +
                        (d.opponentShikonaEn?.let { " vs $it" } ?: "") +
                        (d.kimarite?.let { " ($it)" } ?: "")
                }
                // The hidden day's series would tell its result, so that line opens nothing.
                Text(
                    line,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.clickable(enabled = d.day != hide) {
                        // A null opponent id makes openH2h do nothing.
                        openH2h(d.opponentID, d.opponentShikonaEn)
                    },
                )
            }
        }
    }
}

/** Day results (fusen boxed), each opponent opening the head-to-head. */
@Composable
private fun BoutStrip(days: List<BoutDayDto>, openH2h: (Int?, String?) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Every row can be tapped, even without an opponent id; openH2h ignores a null id.
        days.forEach { d ->
            Row(
                Modifier.clickable { openH2h(d.opponentId, d.opponentShikonaEn) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Unlike CurrentBasho, this takes the win and fusen flags straight from the DTO
                // and covers nothing.
                HoshiStar(won = d.win, boxed = d.fusen)
                // "PO " marks a playoff bout; a null opponent leaves the name empty.
                Text(
                    (if (d.day == PLAYOFF_DAY) "PO " else "") + (d.opponentShikonaEn ?: ""),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** The known facts as label–value rows; unknown ones are left out, kinboshi always shown. */
@Composable
private fun Facts(p: ProfileDto) {
    // Height and weight share a row; one of them missing shows as "?".
    val size = if (p.heightCm != null || p.weightKg != null) {
        "Height / weight" to "${p.heightCm ?: "?"} cm · ${p.weightKg ?: "?"} kg"
    } else {
        // When both are unknown there is no size row at all.
        null
    }
    // listOfNotNull drops each unknown fact, and the order here is the order on screen.
    val facts = listOfNotNull(
        p.heya?.let { "Heya" to it },
        p.shusshin?.let { "Shusshin" to it },
        size,
        p.birthDate?.let { "Born" to it },
        p.debut?.let { "Debut" to it },
        p.intai?.let { "Retired" to it },
        p.favedKimarite?.let { "Favourite kimarite" to it },
        "Kinboshi" to p.kinboshi.toString(),
    )
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        facts.forEach { (label, value) ->
            Row {
                // The fixed 140dp label width lines every value up in one column.
                Text(
                    label,
                    Modifier.width(140.dp),
                    color = Washi.colors.inkMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(value, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** A blank nickname clears it. */
@Composable
private fun NicknameEditor(id: Int, current: String, onSetNickname: (Int, String) -> Unit) {
    // Keyed on the saved nickname, so the field follows it once saved.
    var text by remember(id, current) { mutableStateOf(current) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            text,
            { text = it },
            label = { Text("Nickname") },
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(8.dp))
        // Sends the text exactly as typed, untrimmed. After a save changes current, the field is
        // seeded again from it.
        OutlinedButton(onClick = { onSetNickname(id, text) }) { Text("Save nickname") }
    }
}

/** Owner only: marks the rikishi injured (posting the notice) or clears it. */
@Composable
private fun InjuredSwitch(id: Int) {
    // The update runs in this composable's scope, so it is cancelled if the switch leaves
    // composition first.
    val scope = rememberCoroutineScope()
    // Read from SumoCache during composition, so the switch shows that set's state and holds no
    // local flag.
    val injured = id in SumoCache.injuredIds
    // The whole row toggles; the switch itself only shows the state.
    Row(
        Modifier.fillMaxWidth().toggleable(injured, role = Role.Switch) {
            // The current value is passed, not the requested one, together with the repository and
            // the id.
            scope.launch { updateInjuredNotice(injured, ServiceLocator.sumoRepository, id) }
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Injured (kyūjō notice)", Modifier.weight(1f))
        // A null onCheckedChange gives the switch no tap handling of its own, so taps go to the
        // row's toggleable.
        Switch(checked = injured, onCheckedChange = null)
    }
}
