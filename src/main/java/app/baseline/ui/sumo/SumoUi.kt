package app.baseline.ui.sumo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.baseline.data.ServiceLocator
import app.baseline.data.dto.RecordDayDto
import app.baseline.data.dto.StorylineDto
import app.baseline.util.ApiResult

import coil.compose.AsyncImage

const val BASHO_DAYS = 15

/**
 * One past the last regular day, so `1 until PLAYOFF_DAY` covers exactly days 1 through 15.
 */
const val PLAYOFF_DAY = 16

/** All browsable divisions, in display order. The sekitori divisions lead. */
val BROWSE_DIVISIONS: List<String> = listOf("Makuuchi", "Juryo", "Makushita")

/** The sekitori divisions. */
val SEKITORI_DIVISIONS: List<String> = listOf("Makuuchi", "Juryo")

/**
 * This mapping never produces Loading. Only Success and Error map across.
 */
fun <T> ApiResult<out T>.toUiState(): UiState<T> = when (this) {
    is ApiResult.Success -> UiState.Ok(data)
    is ApiResult.Error -> UiState.Error(message)
}

/** Renders [state] as loading / error+retry / content. */
@Composable
fun <T> LoadBox(state: UiState<out T>, onRetry: () -> Unit, content: @Composable (T) -> Unit) {
    when (state) {
        is UiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        is UiState.Error -> Box(
            Modifier.fillMaxSize().padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(state.message, textAlign = TextAlign.Center)
                Button(onClick = onRetry) { Text("Retry") }
            }
        }
        is UiState.Ok -> content(state.data)
    }
}

/**
 * Circular rikishi portrait ([size] dp). Shows the real photo when [hasPhoto]; otherwise the
 * bundled silhouette icon, drawn through a graphicsLayer scale.
 *
 * With [enableViewer], a photo opens a pinch-zoom full-size viewer on tap.
 */
@Composable
fun RikishiPhoto(photoUrl: String, hasPhoto: Boolean, size: Dp, modifier: Modifier = Modifier, enableViewer: Boolean = false) {
    var showViewer by remember { mutableStateOf(false) }
    // The clip comes before the background so the fill is circular.
    val base = modifier.size(size).clip(androidx.compose.foundation.shape.CircleShape)
        .background(MaterialTheme.colorScheme.surfaceVariant)
    // Only a real photo with the viewer enabled is clickable, so the silhouette never opens the
    // viewer.
    val clickModifier = if (enableViewer && hasPhoto) Modifier.clickable { showViewer = true } else Modifier
    Box(modifier = base.then(clickModifier), contentAlignment = Alignment.Center) {
        if (hasPhoto) {
            AsyncImage(
                model = ServiceLocator.absoluteUrl(photoUrl),
                contentDescription = null,
                imageLoader = ServiceLocator.imageLoader,
                modifier = Modifier.fillMaxSize(),
                alignment = Alignment.TopCenter,
                contentScale = ContentScale.Crop,
            )
        } else {
            // Silhouette at the full circle size, shrunk slightly so it sits inside the frame.
            Icon(
                painter = painterResource(id = app.baseline.R.drawable.ic_rikishi_silhouette),
                contentDescription = null,
                modifier = Modifier.size(size).graphicsLayer(scaleX = 0.78f, scaleY = 0.78f),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
    if (showViewer) {
        ImageViewer(
            url = ServiceLocator.absoluteUrl(photoUrl),
            onDismiss = { showViewer = false },
        )
    }
}

/**
 * Pinch-zoom image viewer: the photo on a dim backdrop, pinch to zoom (1×–5×), pan while zoomed,
 * double-tap on the image to toggle between 1× and 2.5×, tap on the backdrop to dismiss.
 */
@Composable
fun ImageViewer(url: String, onDismiss: () -> Unit) {
    // Without the platform default width, the dim backdrop can cover the whole window.
    androidx.compose.ui.window.Dialog(onDismissRequest = onDismiss, properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false)) {
        var scale by remember { mutableFloatStateOf(1f) }
        var offset by remember { mutableStateOf(androidx.compose.ui.geometry.Offset.Zero) }
        val transformState = androidx.compose.foundation.gestures.rememberTransformableState { zoomChange, panChange, _ ->
            scale = (scale * zoomChange).coerceIn(1f, 5f)
            // Pan only applies while zoomed. Back at 1× the offset resets, so the image recentres.
            offset = if (scale > 1f) offset + panChange else androidx.compose.ui.geometry.Offset.Zero
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.85f))
                .pointerInput(Unit) { detectTapGestures(onTap = { onDismiss() }) },
            contentAlignment = Alignment.Center,
        ) {
            AsyncImage(
                model = url,
                contentDescription = null,
                imageLoader = ServiceLocator.imageLoader,
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .graphicsLayer(
                        scaleX = scale,
                        scaleY = scale,
                        translationX = offset.x,
                        translationY = offset.y,
                    )
                    .transformable(state = transformState)
                    .pointerInput(Unit) {
                        detectTapGestures(onDoubleTap = {
                            if (scale > 1f) {
                                scale = 1f
                                offset = androidx.compose.ui.geometry.Offset.Zero
                            } else {
                                // The offset is already zero at 1×, because both the gesture and
                                // the double-tap reset it, so zooming in starts centred.
                                scale = 2.5f
                            }
                        })
                    },
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/**
 * Full-body rikishi portrait with a ~0.5696 (narrower than tall) aspect ratio, so unlike the
 * circular [RikishiPhoto] this keeps the whole figure: [width] dp wide by about `width·1.756`
 * tall. Shows the photo when [hasPhoto], else the silhouette icon sized to [width].
 */
@Composable
fun RikishiPortrait(photoUrl: String, hasPhoto: Boolean, width: Dp, modifier: Modifier = Modifier) {
    val base = modifier.width(width).aspectRatio(0.56962025f).clip(androidx.compose.foundation.shape.RoundedCornerShape(16.dp))
        .background(MaterialTheme.colorScheme.surfaceVariant)
    Box(modifier = base, contentAlignment = Alignment.Center) {
        if (hasPhoto) {
            AsyncImage(
                model = ServiceLocator.absoluteUrl(photoUrl),
                contentDescription = null,
                imageLoader = ServiceLocator.imageLoader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Silhouette at the frame width, shrunk to 0.62 so it fits inside the narrow frame.
            Icon(
                painter = painterResource(id = app.baseline.R.drawable.ic_rikishi_silhouette),
                contentDescription = null,
                modifier = Modifier.size(width).graphicsLayer(scaleX = 0.62f, scaleY = 0.62f),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Tallies a day-ordered `record`, optionally hiding one day (a not-yet-revealed live bout). */
fun tally(record: List<RecordDayDto>, hideDay: Int?): WinLoss {
    var w = 0
    var l = 0
    var a = 0
    record.forEach { day ->
        val r = day.result.lowercase()
        // The live day is skipped only when its result is not an absence, so an absence on that
        // day is still counted. Results match case-insensitively by substring, and "absent" is
        // tested first, so a result naming both counts as an absence.
        if (hideDay != null && day.day == hideDay && !r.contains("absent")) return@forEach
        when {
            r.contains("absent") -> a++
            r.contains("win") -> w++
            r.contains("loss") -> l++
        }
    }
    // Results that contain none of the three words are counted nowhere, so w + l + a can be
    // smaller than the record size.
    return WinLoss(w, l, a)
}

/**
 * The latest, still-live day to hide — or null when nothing is pending (not live, the
 * playoff day, or the current day is already revealed).
 */
fun hideDayFor(isLive: Boolean, latestDay: Int, bashoId: String, revealedDays: Set<String>): Int? {
    // Only days 1 through 15 can be hidden, because `until` excludes the playoff day, and 0 or
    // negative days are never hidden.
    if (!isLive || latestDay !in 1 until PLAYOFF_DAY) return null
    // Reveal keys have the form "bashoId:day", so a reveal applies to one day of one basho.
    return if (!revealedDays.contains("$bashoId:$latestDay")) latestDay else null
}

/**
 * Resolves the primary/secondary name from the two forms + the nickname-first toggle: with
 * nickname-first the nickname is primary and the real name secondary; otherwise the real name
 * is primary and the nickname secondary. No secondary when there's no nickname.
 */
internal fun rikishiName(real: String, nickname: String?, nicknamesPrimary: Boolean): RikishiName {
    // A blank nickname counts as none, so the real name is always shown.
    return if (nickname.isNullOrBlank()) RikishiName(real, null)
    else if (nicknamesPrimary) RikishiName(nickname, real) else RikishiName(real, nickname)
}

/** Kachi-koshi / make-koshi once wins or losses reach a majority of [total] bouts; NONE otherwise. */
fun kachiMake(wins: Int, losses: Int, total: Int): Kadoban {
    // Majority is integer half plus one: 15 bouts need 8, 7 bouts need 4, and 14 bouts need 8.
    // With 0 bouts it is 1, so the result is NONE.
    val majority = total / 2 + 1
    return if (wins >= majority) Kadoban.KACHI else if (losses >= majority) Kadoban.MAKE else Kadoban.NONE
}

/**
 * Display label for a division code. The code "Juryo" is shown with its long vowels as
 * "Jūryō"; anything else passes through unchanged.
 */
fun divisionLabel(division: String): String = when (division) {
    "Juryo" -> "Jūryō"
    else -> division
}

/** A "YYYYMM" basho id as month and year, e.g. "202505" → "May 2025"; anything else as it is. */
fun bashoLabel(bashoId: String): String {
    val month = bashoId.takeIf { it.length == 6 && it.all(Char::isDigit) }?.substring(4)?.toInt()
    // Not a month: an id in another form is shown unchanged rather than failing.
    if (month == null || month !in 1..12) return bashoId
    val name = java.time.Month.of(month)
        .getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.ENGLISH)
    return name + " " + bashoId.substring(0, 4)
}

private const val MAKUUCHI_START_JST_HOUR = 16

fun withInjuryBadge(id: Int, base: List<StorylineDto>): List<StorylineDto> =
    if (id in app.baseline.data.SumoCache.injuredIds) {
        // Injured rikishi get the kyujo storyline first and lose every yusho_race entry. Other
        // storylines keep their order.
        listOf(StorylineDto("kyujo", "Kyūjō")) + base.filterNot { it.kind == "yusho_race" }
    } else {
        base
    }

/**
 * Instant.parse needs an ISO-8601 instant with a zone designator such as "Z". Anything else gives
 * null instead of throwing.
 */
fun parseIsoMillis(iso: String): Long? = try {
    java.time.Instant.parse(iso).toEpochMilli()
} catch (_: Exception) {
    null
}

fun makuuchiStartMillis(startIso: String): Long? = try {
    val tokyo = java.time.ZoneId.of("Asia/Tokyo")
    // The calendar date is taken in Tokyo time, so an instant at 23:00 UTC belongs to the next
    // day's 16:00 JST start.
    val day = java.time.Instant.parse(startIso).atZone(tokyo).toLocalDate()
    day.atTime(MAKUUCHI_START_JST_HOUR, 0).atZone(tokyo).toInstant().toEpochMilli()
} catch (_: Exception) {
    parseIsoMillis(startIso)
}
