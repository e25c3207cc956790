package app.baseline.ui.sumo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.baseline.data.dto.RosterDto
import app.baseline.data.dto.RosterEntryDto
import app.baseline.data.dto.StorylineDto
import app.baseline.ui.theme.Washi
import app.baseline.ui.theme.shipporiMincho
import app.baseline.ui.theme.tabularNums
import app.baseline.ui.washi.TierBand
import app.baseline.ui.washi.kachiNameplate
import app.baseline.ui.washi.makeNameplate

/** A compact roster row: a headshot, the name (bold when highlighted or on a
 *  kadoban line, styled by its nameplate), an optional side mark + subtitle
 *  line, an optional storyline row, an optional record and a pin toggle. */
@Composable
fun RikishiListRow(
    name: String,
    subtitle: String?,
    record: String?,
    photoUrl: String,
    hasPhoto: Boolean,
    isFavourite: Boolean,
    onToggleFavourite: () -> Unit,
    onClick: () -> Unit,
    highlighted: Boolean = false,
    /** "East" / "West" / null/unknown — just for display. */
    side: String? = null,
    /** Live basho kadoban line, if any. */
    kadoban: Kadoban = Kadoban.NONE,
    /** Storylines to show under the name, if any. */
    storylines: List<StorylineDto> = emptyList(),
) {
    val w = Washi.colors

    // IntrinsicSize.Min gives the row a finite height equal to its tallest child, so the stripe's
    // fillMaxHeight matches the content instead of growing to the incoming maximum height.
    Row(
        Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Kin stripe on the leading edge when the row is highlighted.
        Spacer(
            Modifier
                .width(3.dp)
                .fillMaxHeight()
                .background(if (highlighted) w.kin else Color.Transparent)
        )

        Row(
            Modifier
                .weight(1f)
                .padding(start = 13.dp, end = 16.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 48dp round headshot, the silhouette when there is no photo.
            RikishiPhoto(photoUrl = photoUrl, hasPhoto = hasPhoto, size = 48.dp)
            Spacer(Modifier.width(12.dp))

            // weight(1f) gives the name column all leftover width, keeping the record and pin at
            // the trailing edge.
            Column(Modifier.weight(1f)) {
                // Kadoban nameplate styling for the name, if any.
                val plate = when (kadoban) {
                    Kadoban.KACHI -> kachiNameplate()
                    Kadoban.MAKE -> makeNameplate()
                    Kadoban.NONE -> null
                }
                Text(
                    name,
                    modifier = plate?.modifier ?: Modifier,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = if (highlighted || kadoban != Kadoban.NONE) FontWeight.Bold else FontWeight.Normal,
                    color = plate?.ink ?: w.ink,
                )
                if (subtitle != null) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        sideMark(side)
                        Text(
                            subtitle,
                            style = MaterialTheme.typography.bodySmall,
                            color = w.inkMuted,
                        )
                    }
                }
                // Storylines as (kind, label) pairs.
                if (storylines.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    app.baseline.ui.washi.StorylineRow(
                        storylines.map { it.kind to it.label })
                }
            }

            // Optional record, bold with tabular digits.
            if (record != null) {
                Text(
                    record,
                    style = MaterialTheme.typography.titleMedium.merge(tabularNums),
                    fontWeight = FontWeight.Bold,
                    color = w.ink,
                )
                Spacer(Modifier.width(4.dp))
            }

            IconButton(onClick = onToggleFavourite) {
                Icon(
                    imageVector = if (isFavourite) Icons.Filled.Star else Icons.Filled.StarBorder,
                    contentDescription = if (isFavourite) "Unpin" else "Pin",
                    tint = if (isFavourite) w.kin else w.inkMuted,
                )
            }
        }
    }
    // The divider sits outside the clickable row, so taps on it don't trigger onClick, and it
    // spans the stripe as well.
    HorizontalDivider(color = w.edge)
}

/** 東/西 glyph for the side; draws nothing for any other value. */
@Composable
private fun sideMark(wrestlerSide: String?) {
    // Matching is case-insensitive, so "EAST" and "east" both map. Null or any other value returns
    // before emitting anything, so the subtitle row's spacedBy adds no gap for it.
    val glyph = when (wrestlerSide?.lowercase()) {
        "east" -> "東"
        "west" -> "西"
        else -> return
    }
    val w = Washi.colors
    Text(
        glyph, style = MaterialTheme.typography.bodySmall,
        color = w.matsu, fontFamily = shipporiMincho, fontWeight = FontWeight.Bold,
    )
}

/**
 * Derives the tier from the `rank` string, falling back to `division` for
 * juryo and makushita; anything else is Makuuchi.
 */
fun tierOf(rank: String?, division: String): Tier {
    // A null rank becomes "", which matches no prefix and leaves only the division clauses. For
    // example, rank null with division "Sandanme" yields Makuuchi.
    val r = rank?.lowercase().orEmpty()
    // Rank prefixes are checked before the division fallbacks, so a rank starting "maegashira"
    // yields Maegashira even when division is "Juryo". The division test is exact and
    // case-sensitive, unlike the rank test.
    return when {
        r.startsWith("yokozuna") -> Tier("横綱", "Yokozuna", true)
        r.startsWith("ozeki") -> Tier("大関", "Ozeki", true)
        r.startsWith("sekiwake") -> Tier("関脇", "Sekiwake", true)
        r.startsWith("komusubi") -> Tier("小結", "Komusubi", true)
        r.startsWith("maegashira") -> Tier("前頭", "Maegashira", false)
        r.startsWith("juryo") || division == "Juryo" -> Tier("十両", "Juryo", false)
        r.startsWith("makushita") || division == "Makushita" -> Tier("幕下", "Makushita", false)
        else -> Tier("幕内", "Makuuchi", false)
    }
}

/**
 * One banzuke row of [items] at [index]: a tier band when the tier changes from the row above,
 * then the rikishi with their record (the hidden day left out) and kachi/make-koshi nameplate.
 */
@Composable
fun RikishiRow(
    items: List<RosterEntryDto>,
    index: Int,
    roster: RosterDto,
    hideDay: Int?,
    nicknames: Map<Int, String>,
    nicknamesPrimary: Boolean,
    favouriteIds: Set<Int>,
    onToggleFavourite: (Int) -> Unit,
    onOpenProfile: (Int) -> Unit,
    division: String,
) {
    val entry = items[index]
    val tier = tierOf(entry.rank, division)
    // A tier band heads each run of entries sharing the same tier.
    val previous = roster.rikishi.getOrNull(index - 1)
    if (previous == null || tierOf(previous.rank, division) != tier) {
        TierBand(tier.kanji, tier.romaji, tier.sanyaku)
    }
    val winLoss = tally(entry.record, hideDay)
    // An empty record yields no kadoban and no record text, rather than a zero tally.
    val kadoban = if (entry.record.isNotEmpty()) {
        kachiMake(winLoss.wins, winLoss.losses, BASHO_DAYS)
    } else {
        Kadoban.NONE
    }
    RikishiListRow(
        rikishiName(entry.shikonaEn, nicknames[entry.id], nicknamesPrimary).primary,
        entry.rank,
        if (entry.record.isNotEmpty()) winLoss.format() else null,
        entry.photoUrl,
        entry.hasPhoto,
        entry.id in favouriteIds,
        { onToggleFavourite(entry.id) },
        { onOpenProfile(entry.id) },
        tier.sanyaku,
        entry.side,
        kadoban,
        withInjuryBadge(entry.id, entry.storylines),
    )
}

/** One leaders-list row: the rikishi with "rank · heya" under the name, no record or kadoban. */
@Composable
fun LeaderEntryRow(
    entry: RosterEntryDto,
    nicknames: Map<Int, String>,
    nicknamesPrimary: Boolean,
    favouriteIds: Set<Int>,
    onToggleFavourite: (Int) -> Unit,
    onOpenProfile: (Int) -> Unit,
    division: String,
) {
    // Null parts are dropped: rank "M3" with no heya gives "M3"; both null gives "".
    val subtitle = listOfNotNull(entry.rank, entry.heya).joinToString(" \u00b7 ")
    RikishiListRow(
        rikishiName(entry.shikonaEn, nicknames[entry.id], nicknamesPrimary).primary,
        subtitle,
        null,
        entry.photoUrl,
        entry.hasPhoto,
        entry.id in favouriteIds,
        { onToggleFavourite(entry.id) },
        { onOpenProfile(entry.id) },
        tierOf(entry.rank, division).sanyaku,
        entry.side,
        storylines = withInjuryBadge(entry.id, entry.storylines),
    )
}
