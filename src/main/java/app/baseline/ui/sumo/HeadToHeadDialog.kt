/*
 * Shows a dialog with the career record between two competitors, identified by ids and display
 * names. The public composable loads a HeadToHeadDto from the shared repository into remembered
 * UiState and switches between a spinner, an error line and H2HContent. The internal overload
 * takes an H2HPair and closes the dialog before handing a profile id on. H2HContent draws the
 * score row, then either an empty-series message or the meeting count and up to six recent
 * meetings.
 */
package app.baseline.ui.sumo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.baseline.data.ServiceLocator
import app.baseline.data.dto.HeadToHeadDto
import app.baseline.ui.theme.Washi
import app.baseline.ui.theme.shipporiMincho
import app.baseline.ui.theme.tabularNums

/** The head-to-head dialog — career record plus the most recent meetings. */
@Composable
fun HeadToHeadDialog(
    aId: Int,
    aName: String,
    bId: Int,
    bName: String,
    onDismiss: () -> Unit,
    onOpenProfile: ((Int) -> Unit)? = null,
) {
    // The fetch reruns whenever aId or bId changes. Its result replaces the remembered state
    // through toUiState, so the text slot recomposes from Loading to Error or Ok.
    val repo = ServiceLocator.sumoRepository
    val state = remember { mutableStateOf<UiState<HeadToHeadDto>>(UiState.Loading) }
    LaunchedEffect(aId, bId) { state.value = repo.headToHead(aId, bId).toUiState() }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        // With somewhere to go, a second button opens the opponent's profile.
        dismissButton = onOpenProfile?.let { open ->
            {
                // The button always opens bId, the second competitor, and is left out entirely
                // when onOpenProfile is null.
                TextButton(onClick = { open(bId) }) { Text("Open $bName") }
            }
        },
        title = { Text("Career series") },
        text = {
            when (val s = state.value) {
                is UiState.Loading -> Box(
                    Modifier.fillMaxWidth().padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }
                is UiState.Error -> Text("Couldn't load the series.")
                is UiState.Ok -> H2HContent(s.data, aName, bName)
            }
        },
    )
}

/** The dialog for [pair]; opening a profile from it closes it first. */
@Composable
internal fun HeadToHeadDialog(pair: H2HPair, onDismiss: () -> Unit, onOpenProfile: (Int) -> Unit) {
    // The profile callback is wrapped so onDismiss runs before onOpenProfile gets the id, which
    // closes the dialog before the profile opens.
    HeadToHeadDialog(
        pair.aId,
        pair.aName,
        pair.bId,
        pair.bName,
        onDismiss = onDismiss,
        onOpenProfile = {
            onDismiss()
            onOpenProfile(it)
        },
    )
}

/**
 * Renders a loaded record, preferring names from the DTO and falling back to the caller's names
 * when the DTO has none.
 */
@Composable
private fun H2HContent(dto: HeadToHeadDto, aName: String, bName: String) {
    val c = Washi.colors
    val aLabel = dto.aName ?: aName
    val bLabel = dto.bName ?: bName
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The career balance, big and central.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The c.kin colour marks only a strict lead. At 7–3 the first name gets kin; at 5–5
            // both names stay c.ink.
            Text(
                aLabel,
                modifier = Modifier.weight(1f),
                fontFamily = shipporiMincho,
                fontWeight = FontWeight.Bold,
                color = if (dto.aWins > dto.bWins) c.kin else c.ink,
            )
            Text(
                "${dto.aWins}–${dto.bWins}",
                style = MaterialTheme.typography.titleLarge.merge(tabularNums),
                fontWeight = FontWeight.Bold,
            )
            Text(
                bLabel,
                modifier = Modifier.weight(1f),
                fontFamily = shipporiMincho,
                fontWeight = FontWeight.Bold,
                color = if (dto.bWins > dto.aWins) c.kin else c.ink,
                textAlign = TextAlign.End,
            )
        }
        // With no meetings, only the score row and this message are shown.
        if (dto.total == 0) {
            Text(
                "They haven't met in the top divisions.",
                color = c.inkMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Column's content lambda is inline, so this return exits H2HContent itself, skipping
            // the count and meeting list.
            return
        }
        // The noun follows the count, so a total of 1 gives "1 career meeting" and 4 gives "4
        // career meetings".
        Text(
            "${dto.total} career ${if (dto.total == 1) "meeting" else "meetings"}",
            style = MaterialTheme.typography.labelMedium,
            color = c.inkMuted,
        )
        // The most recent meetings, at most six.
        dto.recent.take(6).forEach { meeting ->
            val winner = if (meeting.winnerId == dto.aId) aLabel else bLabel
            // Missing parts are dropped before joining, so a meeting with no bashoId on day 5
            // yields just "Day 5".
            val meta = listOfNotNull(
                meeting.bashoId?.let(::bashoLabel),
                meeting.day?.let { "Day $it" },
            ).joinToString(" · ")
            // Any winnerId other than dto.aId is credited to bLabel. With meta "Day 5", a win by
            // the first competitor and kimarite K, the line reads "Day 5 — A by K"; with empty
            // meta the prefix is omitted.
            val detail = buildString {
                if (meta.isNotEmpty()) append("$meta — ")
                append(winner)
                meeting.kimarite?.let { append(" by $it") }
            }
            // The explicit 13.sp overrides the font size that bodySmall would give.
            Text(
                detail,
                style = MaterialTheme.typography.bodySmall,
                color = c.ink,
                fontSize = 13.sp,
            )
        }
    }
}
