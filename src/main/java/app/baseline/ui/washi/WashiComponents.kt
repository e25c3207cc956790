package app.baseline.ui.washi

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.baseline.ui.theme.MakuLiftMillis
import app.baseline.ui.theme.Washi
import app.baseline.ui.theme.shipporiMincho

import kotlinx.coroutines.delay

/*
 * Washi component library: shared panels, tier bands, seals, star marks,
 * nameplates, the maku curtain and storyline badges.
 */

/**
 * The shared surface of an app screen: a bordered panel with a CAPITAL
 * letterspaced [title] and an optional kanji [kicker] in murasaki. Use
 * [trailing] for any small control that belongs on the title line.
 */
@Composable
fun WashiPanel(
    title: String,
    modifier: Modifier = Modifier,
    kicker: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val w = Washi.colors
    // The frame is clipped at the border radius so the title band's fill
    // doesn't spill square past the bordered edge.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .border(1.dp, w.edge, RoundedCornerShape(6.dp))
            .background(w.paper)
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(w.panel)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only null drops the kicker. An empty string still adds the 8dp spacer.
            if (kicker != null) {
                Text(kicker, color = w.murasaki, fontSize = 18.sp,
                    fontWeight = FontWeight.Bold, fontFamily = shipporiMincho)
                Spacer(Modifier.width(8.dp))
            }
            // weight(1f) makes the title take all the leftover width, which pushes trailing to the
            // end of the row.
            Text(
                title.uppercase(),
                modifier = Modifier.weight(1f),
                color = w.inkMuted,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.5.sp,
            )
            trailing?.invoke()
        }
        HorizontalDivider(color = w.edge)
        Column(
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            content()
        }
    }
}

/** A tier band (十両 / 幕内): kanji + romaji on a panel fill, with a gold rule when selected. */
@Composable
fun TierBand(
    kanji: String,
    romaji: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
) {
    val w = Washi.colors
    // The panel fill covers the divider row as well as the text row.
    Column(modifier.fillMaxWidth().background(w.panel)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                kanji,
                color = if (selected) w.murasaki else w.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = shipporiMincho,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                romaji.uppercase(),
                color = w.inkMuted,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.5.sp,
            )
        }
        // The rule goes from 1dp to 2dp when selected, so a selected band is 1dp taller than an
        // unselected one.
        HorizontalDivider(
            thickness = if (selected) 2.dp else 1.dp,
            color = if (selected) w.kin else w.edge,
        )
    }
}

/** Inline rank seal: the rank text on a filled or outlined rounded box. */
@Composable
fun RankSeal(rank: String, filled: Boolean, modifier: Modifier = Modifier) {
    val w = Washi.colors
    val shape = RoundedCornerShape(4.dp)
    Box(
        modifier
            .clip(shape)
            .then(
                if (filled) Modifier.background(w.murasaki, shape)
                else Modifier.background(w.panel, shape)
                    .border(1.dp, w.murasaki.copy(alpha = 0.5f), shape)
            )
            .padding(horizontal = 8.dp, vertical = 3.dp),
    ) {
        Text(
            rank,
            color = if (filled) w.onMurasaki else w.murasaki,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = shipporiMincho,
        )
    }
}

/**
 * A ledger star mark for a single bout result.
 * `won` null → dot. A [boxed] result is a square: gold for a win, beni for a
 * loss. Otherwise ● = win (gold when [gold]), ○ = loss in beni.
 */
@Composable
fun HoshiStar(
    won: Boolean?,
    boxed: Boolean = false,
    gold: Boolean = false,
    fontSize: TextUnit = 16.sp,
    modifier: Modifier = Modifier,
) {
    val w = Washi.colors
    // Branch order matters. A null result is checked first, so it gives a dot even when boxed.
    // Boxed wins are checked before plain boxed, and gold only affects an unboxed win.
    val (symbol, color) = when {
        won == null -> "·" to w.hoshiLoss
        boxed && won -> "□" to w.kin     // boxed win: gold square
        boxed -> "□" to w.beni    // boxed loss: red square
        won -> (if (gold) "●" to w.kin else "●" to w.hoshiWin)
        else -> "○" to w.beni
    }
    Text(symbol, color = color, fontSize = fontSize,
        fontWeight = FontWeight.Bold, modifier = modifier)
}

/** How a name is set on its plate: the plate's [modifier] and the [ink] of the name on it. */
data class Nameplate(val modifier: Modifier, val ink: Color)

/** Gold kachi-koshi nameplate style. */
@Composable
fun kachiNameplate(): Nameplate {
    val w = Washi.colors
    return Nameplate(
        Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(w.kinBg)
            .padding(horizontal = 6.dp, vertical = 1.dp),
        w.onKinBg,
    )
}

/** Beni make-koshi nameplate style. */
@Composable
fun makeNameplate(): Nameplate {
    val w = Washi.colors
    return Nameplate(
        Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(w.beniBg)
            .padding(horizontal = 6.dp, vertical = 1.dp),
        w.onBeniBg,
    )
}

/**
 * The maku curtain reveal. A tap lifts and fades the curtain; [onReveal]
 * fires once the lift has finished.
 */
@Composable
fun MakuCurtain(
    title: String,
    body: String,
    liftLabel: String,
    onReveal: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val w = Washi.colors
    // Plain remember: the curtain comes back down if this composable leaves composition and
    // returns.
    var lifting by remember { mutableStateOf(false) }
    val rise by animateDpAsState(
        targetValue = if (lifting) (-36).dp else 0.dp,
        animationSpec = tween(MakuLiftMillis),
        label = "makuRise",
    )
    // The curtain fades as it lifts.
    val fade by animateFloatAsState(
        if (lifting) 0f else 1f,
        tween(MakuLiftMillis),
        label = "makuFade",
    )
    // Reveal after the lift completes.
    LaunchedEffect(lifting) {
        if (lifting) {
            // The delay is as long as the tweens above, so that onReveal runs just as the rise and
            // fade finish. If the curtain leaves composition first, the effect is cancelled and
            // onReveal never runs.
            delay(MakuLiftMillis.toLong())
            onReveal()
        }
    }
    val sealShape =
        RoundedCornerShape(8.dp)
    // Order matters. The outer 16dp padding sits outside clickable, so that margin isn't tappable.
    // Offset and alpha come before clip, so the whole sealed box rises and fades as one.
    Column(
        modifier
            .fillMaxWidth()
            .padding(16.dp)
            .offset(y = rise)
            .alpha(fade)
            .clip(sealShape)
            .background(w.murasaki)
            .border(1.dp, w.kin, sealShape)
            .clickable { lifting = true }
            .padding(horizontal = 20.dp, vertical = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Brass hanging rod.
        Box(
            Modifier
                .width(44.dp)
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(w.kin)
        )
        Text(
            title,
            color = w.onMurasaki,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = shipporiMincho,
            textAlign = TextAlign.Center,
        )
        Text(
            body,
            color = w.onMurasaki.copy(alpha = 0.85f),
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        Text(
            "↑  " + liftLabel,
            color = w.kin,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp,
        )
    }
}

/**
 * Storyline badge: a small chip annotating a row with a storyline [kind] and
 * its [label].
 *   - kadoban / demotion / kyūjō          → **beni**
 *   - kinboshi / Ōzeki run / Ōzeki return → **kin**
 *   - Yokozuna bid / yūshō race           → murasaki
 *   - secured                             → matsu-green
 * An unknown `kind` degrades to a neutral outlined chip — never a throw.
 * The glyph and label always accompany the colour.
 */
@Composable
fun StorylineBadge(
    kind: String,
    label: String,
    modifier: Modifier = Modifier,
) {
    val w = Washi.colors
    // (container, content, mark) per storyline kind.
    val (container, content, mark) = when (kind) {
        "kinboshi" -> Triple(w.kinBg, w.onKinBg, "★ ")
        "kyujo" -> Triple(w.beniBg, w.onBeniBg, "🩹 ")
        "demoted" -> Triple(w.beniBg, w.onBeniBg, "▼ ")
        "ozeki_return" -> Triple(w.kinBg, w.onKinBg, "▲ ")
        "ozeki_run" -> Triple(w.kinBg, w.onKinBg, "▲ ")
        "kadoban" -> Triple(w.beniBg, w.onBeniBg, "⚑ ")
        // Yokozuna bid = ⛩ (torii); yūshō race = ◆.
        "yokozuna_bid" -> Triple(w.murasaki, w.onMurasaki, "⛩ ")
        "yusho_race" -> Triple(w.murasaki, w.onMurasaki, "◆ ")
        "secured" -> Triple(w.matsu, Color.White, "✓ ")
        else -> Triple(w.panel, w.ink, "")          // neutral outlined chip
    }
    val badgeShape =
        RoundedCornerShape(4.dp)
    Box(
        modifier
            .clip(badgeShape)
            .background(container)
            .border(1.dp, content.copy(alpha = 0.25f), badgeShape)
            .padding(horizontal = 7.dp, vertical = 2.dp),
    ) {
        Text(
            mark + label,
            color = content,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.3.sp,
        )
    }
}

/**
 * A row of [StorylineBadge]s, rendered only when the list is non-empty.
 * Takes plain (kind, label) pairs.
 */
@Composable
fun StorylineRow(storylines: List<Pair<String, String>>, modifier: Modifier = Modifier) {
    // Returning early emits nothing, so an empty list leaves no FlowRow and no stray spacing in
    // the parent.
    if (storylines.isEmpty()) return
    @OptIn(ExperimentalLayoutApi::class)
    FlowRow(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Badges keep list order. Duplicate pairs render as duplicate chips.
        storylines.forEach { (kind, label) -> StorylineBadge(kind, label) }
    }
}

/**
 * The sanyaku test: true when [rank] starts with yokozuna, ozeki, sekiwake or
 * komusubi (case-insensitive), or when [rankValue] is below 500.
 */
fun isSanyaku(rank: String?, rankValue: Int?): Boolean {
    // A null rank becomes "", which matches no prefix and falls through to rankValue. Kotlin's
    // lowercase() is locale-invariant, so "Ozeki 1 East" matches in any locale.
    val name = rank?.lowercase() ?: ""
    if (name.startsWith("yokozuna") || name.startsWith("ozeki") ||
        name.startsWith("sekiwake") || name.startsWith("komusubi")
    ) return true
    // Otherwise fall back to the numeric rank band.
    return rankValue != null && rankValue < 500
}
