/*
 * Builds and draws the leaders list. leaderGroups drops rikishi with an empty record and buckets
 * the rest by the formatted tally of their record, which is computed with hideDay. Each bucket
 * takes its wins from its first member's tally and lists members by rankValue, with null treated
 * as 9999 so unranked rikishi sort last. Buckets are ordered by wins, highest first, then by
 * record text. LeaderGroupHeader draws one band for a bucket.
 */
package app.baseline.ui.sumo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.baseline.data.dto.RosterEntryDto
import app.baseline.ui.theme.Washi
import app.baseline.ui.theme.shipporiMincho
import app.baseline.ui.theme.tabularNums

/**
 * Groups the rikishi that have results by their tallied record, most wins first (ties by record
 * text). Within a group rikishi are ordered by rank value, unranked ones last.
 */
internal fun leaderGroups(
    rikishi: List<RosterEntryDto>,
    hideDay: Int?,
): List<LeaderGroup> =
    rikishi
        .filter { it.record.isNotEmpty() }
        .groupBy { tally(it.record, hideDay).format() }
        .map { (record, members) ->
            LeaderGroup(
                record = record,
                wins = tally(members.first().record, hideDay).wins,
                entries = members.sortedBy { entry -> entry.rankValue ?: 9999 },
            )
        }.sortedWith(compareByDescending<LeaderGroup> { it.wins }.thenBy { it.record })

/** A band introducing one record in the leaders list, with the number of rikishi holding it. */
@Composable
internal fun LeaderGroupHeader(
    record: String,
    count: Int,
    modifier: Modifier = Modifier,
) {
    val colors = Washi.colors
    // Background is applied before padding, so the panel colour also fills the padded area.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .background(colors.panel)
                .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The explicit fontSize, fontWeight and fontFamily override the matching values of the
        // merged titleMedium and tabularNums style.
        Text(
            text = record,
            color = colors.ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = shipporiMincho,
            style = MaterialTheme.typography.titleMedium.merge(tabularNums),
        )
        // A count of 1 gives "1 rikishi" and 4 gives "4 rikishi".
        Text(
            text = if (count == 1) "1 rikishi" else "$count rikishi",
            color = colors.inkMuted,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
