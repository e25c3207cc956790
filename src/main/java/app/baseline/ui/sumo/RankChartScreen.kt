/*
 * Shows one rikishi's rank history as a line chart, with a back button and a title that carries
 * the shikona once the profile is known. The screen starts from the cached profile when there is
 * one; otherwise a LaunchedEffect loads it through the repository, and LoadBox shows loading,
 * error and retry around the content. Each history entry with both a basho id and a rank value
 * becomes one point, spaced evenly across the width and placed vertically between the best and
 * worst rank value. Under the chart, a row of labels gives each point's basho and rank text in the
 * same order.
 */
package app.baseline.ui.sumo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.baseline.data.ServiceLocator
import app.baseline.data.SumoCache
import app.baseline.data.dto.ProfileDto
import app.baseline.ui.theme.Washi

/** The rank history as a line over the basho, a better rank higher; its own back control. */
@Composable
fun RankChartScreen(rikishiId: Int, onBack: () -> Unit) {
    val repo = ServiceLocator.sumoRepository
    // Both this counter and rikishiId are keys of the LaunchedEffect, so LoadBox's retry, which
    // increments it, reruns the load for the same rikishi.
    var reload by remember { mutableIntStateOf(0) }
    // The profile is usually cached already, as the chart opens from it.
    var state by remember {
        val cached = SumoCache.profiles[rikishiId]
        mutableStateOf<UiState<ProfileDto>>(cached?.let { UiState.Ok(it) } ?: UiState.Loading)
    }
    LaunchedEffect(rikishiId, reload) {
        // The guard skips the request when the cached profile was used. From Loading or Error, the
        // repository's reply is turned into the new state.
        if (state !is UiState.Ok) state = repo.profile(rikishiId).toUiState()
    }
    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
            }
            // While loading, on error, or when the name is null, the title falls back to the plain
            // "Rank history".
            val name = (state as? UiState.Ok)?.data?.shikonaEn
            Text(
                name?.let { "$it · rank history" } ?: "Rank history",
                style = MaterialTheme.typography.titleLarge,
            )
        }
        LoadBox(state, onRetry = { reload++ }) { p ->
            // Only basho with both an id and a rank value can be placed on the chart.
            val points = p.rankHistory.orEmpty().filter {
                it.rankValue != null && it.bashoId != null
            }
            // Two points are the minimum because the x position divides by points.size - 1, which
            // is zero for a single point. The return ends only this LoadBox content, so the top
            // bar stays.
            if (points.size < 2) {
                Text("Not enough basho yet to draw a rank chart.", Modifier.padding(24.dp))
                return@LoadBox
            }
            // The !! cannot fail here because the filter above dropped every null rank value.
            val values = points.map { it.rankValue!!.toFloat() }
            val best = values.min()
            val worst = values.max()
            val colors = Washi.colors
            Canvas(Modifier.fillMaxWidth().height(220.dp).padding(24.dp)) {
                // A lower rank value is a better rank, so it sits higher; a flat history still
                // divides by one.
                val span = (worst - best).takeIf { it > 0f } ?: 1f
                // Canvas y grows downward, so the best (smallest) value maps to the top. Example:
                // values 1, 3 and 5 on a 300 × 200 drawing area give best 1 and span 4, and points
                // at (0, 0), (150, 100) and (300, 200). The area is the 220 dp box less the 24 dp
                // padding on each side.
                val at = { i: Int ->
                    Offset(
                        size.width * i / (points.size - 1),
                        size.height * (values[i] - best) / span,
                    )
                }
                // Segments are drawn first and the dots after them, so each dot sits on top of the
                // lines that meet there.
                for (i in 1 until points.size) {
                    drawLine(colors.murasaki, at(i - 1), at(i), strokeWidth = 6f)
                }
                points.indices.forEach { drawCircle(colors.kin, 10f, at(it)) }
            }
            // SpaceBetween puts the first and last label columns at the row's edges, with one
            // column per point in chart order.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                points.forEach { h ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The !! holds because the filter kept only entries with a basho id.
                        Text(
                            bashoLabel(h.bashoId!!),
                            style = MaterialTheme.typography.labelSmall,
                            textAlign = TextAlign.Center,
                        )
                        // A missing rank text shows as an empty line, which keeps the two-line
                        // columns even.
                        Text(
                            h.rank.orEmpty(),
                            style = MaterialTheme.typography.labelSmall,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}
