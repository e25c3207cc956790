/*
 * Lets the user star wrestlers from a division roster and then leave through either bottom button.
 * The saved favourites are loaded once into favIds. The roster is fetched again whenever the
 * selected division or the reload counter changes, and the result is turned into a UiState that
 * LoadBox renders. Each tap flips the id in favIds straight away and then calls the repository to
 * add or remove it. Both Skip and the main button only call onDone.
 */
package app.baseline.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.baseline.data.ServiceLocator
import app.baseline.data.dto.RosterDto
import app.baseline.ui.sumo.LoadBox
import app.baseline.ui.sumo.RikishiListRow
import app.baseline.ui.sumo.SEKITORI_DIVISIONS
import app.baseline.ui.sumo.UiState
import app.baseline.ui.sumo.divisionLabel
import app.baseline.ui.sumo.tierOf
import app.baseline.ui.sumo.toUiState
import app.baseline.ui.theme.shipporiMincho
import app.baseline.util.ApiResult

import kotlinx.coroutines.launch

private val DIVISIONS = SEKITORI_DIVISIONS

@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    val repo = ServiceLocator.sumoRepository
    val scope = rememberCoroutineScope()
    // Only the division survives recreation through rememberSaveable; the roster state and favIds
    // use plain remember, so they are fetched again. The starting value must equal an entry of
    // DIVISIONS, or no segment shows as selected.
    var division by rememberSaveable { mutableStateOf("Makuuchi") }
    // This counter exists only to re-key the roster effect below. Bumping it from 0 to 1 refetches
    // the same division.
    var reload by remember { mutableIntStateOf(0) }
    var state by remember { mutableStateOf<UiState<RosterDto>>(UiState.Loading) }
    var favIds by remember { mutableStateOf<Set<Int>>(emptySet()) }

    // Keyed on Unit, so it runs once while the screen stays in composition. A failed result leaves
    // favIds as the empty set.
    LaunchedEffect(Unit) {
        val r = repo.favourites()
        if (r is ApiResult.Success) favIds = r.data.map { it.id }.toSet()
    }
    // State is not set back to Loading here, so the previous roster stays on screen until the new
    // result arrives. Changing the key cancels a fetch that is still running.
    LaunchedEffect(division, reload) { state = repo.roster(division).toUiState() }

    // Updates the local set optimistically, then syncs the change with the repository.
    val toggle = remember(scope, repo) { { id: Int ->
        scope.launch {
            if (id !in favIds) { favIds = favIds + id; repo.addFavourite(id) }
            else { favIds = favIds - id; repo.removeFavourite(id) }
        }
    }}

    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        Column(Modifier.fillMaxWidth().padding(start = 20.dp, top = 28.dp, end = 20.dp, bottom = 12.dp)) {
            Text("取組", color = MaterialTheme.colorScheme.primary,
                fontFamily = shipporiMincho, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text("Pick a few favourites", style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold)
            Text("Star the rikishi you want to follow. They'll get their own dashboard — records, " +
                    "storylines and who they face next. You can change this any time.",
                style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
            DIVISIONS.forEachIndexed { i, d ->
                SegmentedButton(selected = division == d, onClick = { division = d },
                    shape = SegmentedButtonDefaults.itemShape(index = i, count = DIVISIONS.size)) {
                    Text(divisionLabel(d))
                }
            }
        }

        // Retry bumps reload, which restarts the roster effect for the current division.
        LoadBox(state, onRetry = { reload++ }) { r ->
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                // Rows are keyed by id so they keep their identity when favourites change.
                // LazyColumn rejects duplicate keys, so ids must be unique within a roster.
                items(r.rikishi, key = { it.id }) { rk ->
                    val tier = tierOf(rk.rank, division)
                    RikishiListRow(
                        rk.shikonaEn, rk.rank, null, rk.photoUrl, rk.hasPhoto, rk.id in favIds,
                        onToggleFavourite = { toggle(rk.id) }, onClick = { toggle(rk.id) },
                        highlighted = tier.sanyaku, side = rk.side, storylines = rk.storylines)
                }
            }
        }

        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Each change was already sent to the repository when it was tapped, so finishing
            // saves nothing itself.
            TextButton(onClick = onDone) { Text("Skip") }
            Button(onClick = onDone, modifier = Modifier.weight(1f)) {
                // With three ids in favIds this reads "Done · 3 pinned".
                Text(if (favIds.isEmpty()) "Maybe later" else "Done · ${favIds.size} pinned")
            }
        }
    }
}
