package app.baseline.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.dp

import app.baseline.R

/**
 * Composables read washi custom color tokens via Washi.colors,
 * taken from LocalWashiColors in the current composition.
 */
object Washi {
    /**
     * Composable getter, so reads recompose when the provided colors change.
     */
    val colors: WashiColors @Composable get() = LocalWashiColors.current
}

/** Duration in milliseconds of the maku lift motion. */
const val MakuLiftMillis = 480

// Fonts: Shippori Mincho serif, bundled in res/font; the Medium weight reuses the regular file.
val shipporiMincho = FontFamily(
    Font(R.font.shippori_mincho_regular, FontWeight.Normal),
    Font(R.font.shippori_mincho_regular, FontWeight.Medium),
    Font(R.font.shippori_mincho_bold, FontWeight.Bold),
)

/**
 * Body/label family hook: body/label styles use the platform sans stack;
 * headlines/titles stay on shipporiMincho below.
 */
val BodySans: GenericFontFamily = FontFamily.SansSerif

/** Light theme: warm cream paper. */
val LightWashiColors = WashiColors(
    paper = WashiPalette.washi,
    panel = WashiPalette.washi2,
    edge = WashiPalette.edge,
    ink = WashiPalette.sumi,
    inkMuted = WashiPalette.ink2,
    murasaki = WashiPalette.murasaki,
    murasakiDeep = WashiPalette.murasakiDeep,
    onMurasaki = Color(0xFFF3ECDD),
    kin = WashiPalette.kin,
    kinBg = WashiPalette.kinBg,
    onKinBg = Color(0xFF3A2E00),
    beni = WashiPalette.beni,
    beniBg = WashiPalette.beniBg,
    onBeniBg = Color(0xFF4A130A),
    matsu = WashiPalette.matsu,
    hoshiWin = WashiPalette.sumi,
    hoshiLoss = Color(0xFFA79A78),
)

/** Dark theme: warm near-black paper with light text. */
val DarkWashiColors = WashiColors(
    paper = Color(0xFF1A1611),
    panel = Color(0xFF2A2318),
    edge = Color(0xFF3E3524),
    ink = Color(0xFFEFE6D2),
    inkMuted = Color(0xFFB7AC8E),
    murasaki = Color(0xFFC9AEF0),
    murasakiDeep = Color(0xFFE7DEF3),
    onMurasaki = Color(0xFF241243),
    kin = Color(0xFFE0C070),
    kinBg = Color(0xFF5A4416),
    onKinBg = Color(0xFFF3E4B4),
    beni = Color(0xFFE8A08C),
    beniBg = Color(0xFF5A2016),
    onBeniBg = Color(0xFFF6D9CF),
    matsu = Color(0xFF86C2A2),
    hoshiWin = Color(0xFFEFE6D2),
    hoshiLoss = Color(0xFF7E7458),
)

/**
 * Static local: changing the provided palette recomposes the whole provided subtree rather than
 * tracking readers, which suits a rarely switched theme. Content with no provider gets the light
 * palette.
 */
val LocalWashiColors = staticCompositionLocalOf { LightWashiColors }

/** Small corner radii, from 2dp to 12dp. */
val WashiShapes = Shapes(
    extraSmall = RoundedCornerShape(2.dp),
    small = RoundedCornerShape(4.dp),
    medium = RoundedCornerShape(6.dp),
    large = RoundedCornerShape(8.dp),
    extraLarge = RoundedCornerShape(12.dp),
)

/**
 * Material 3 defaults. Size, line height and letter spacing come from here, and only family and
 * weight are replaced below.
 */
private val base = Typography()

/**
 * Typography: mincho for headlines/titles, system sans for body and labels.
 */
val WashiTypography = Typography(
    displayLarge = base.displayLarge.serif(FontWeight.Bold),
    displayMedium = base.displayMedium.serif(FontWeight.Bold),
    displaySmall = base.displaySmall.serif(FontWeight.Bold),
    headlineLarge = base.headlineLarge.serif(FontWeight.Bold),
    headlineMedium = base.headlineMedium.serif(FontWeight.Bold),
    headlineSmall = base.headlineSmall.serif(FontWeight.Bold),
    titleLarge = base.titleLarge.serif(FontWeight.Bold),
    titleMedium = base.titleMedium.serif(FontWeight.Bold),
    titleSmall = base.titleSmall.serif(FontWeight.Medium),
    bodyLarge = base.bodyLarge.sans(),
    bodyMedium = base.bodyMedium.sans(),
    bodySmall = base.bodySmall.sans(),
    labelLarge = base.labelLarge.sans(),
    labelMedium = base.labelMedium.sans(),
    labelSmall = base.labelSmall.sans(),
)

/** Tabular figures via the "tnum" font feature. */
val tabularNums = TextStyle(fontFeatureSettings = "tnum")

/**
 * copy keeps every other attribute of the base style. A Medium request resolves to the regular
 * Mincho file, so titleSmall shows the same glyphs as a Normal weight would.
 */
private fun TextStyle.serif(weight: FontWeight = FontWeight.Normal) =
    copy(fontFamily = shipporiMincho, fontWeight = weight)

/**
 * Leaves the base weight untouched, unlike serif, which always sets one.
 */
private fun TextStyle.sans() = copy(fontFamily = BodySans)
