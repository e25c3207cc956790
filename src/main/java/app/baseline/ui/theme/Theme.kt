/*
 * Builds the app's Material 3 theme from two fixed color schemes, one light and one dark, that map
 * washi palette tokens onto Material color roles. AppTheme reads the system dark-mode setting and
 * uses that single flag for two choices: which WashiColors set goes into LocalWashiColors, and
 * which ColorScheme MaterialTheme receives. Because both choices come from the same flag,
 * Washi.colors and MaterialTheme.colorScheme always agree on the mode for the wrapped content.
 * Typography and shapes are the same in both modes.
 */
package app.baseline.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/**
 * Several literal colors here repeat LightWashiColors values: onPrimary equals onMurasaki,
 * onTertiaryContainer equals onKinBg and onErrorContainer equals onBeniBg, so Material and washi
 * components paint the same pairs and each change must be made in both places.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary                 = WashiPalette.murasaki,
    onPrimary               = Color(0xFFF3ECDD),
    primaryContainer        = Color(0xFFE4D9F2),
    onPrimaryContainer      = WashiPalette.murasakiDeep,
    secondary               = WashiPalette.matsu,
    onSecondary             = Color(0xFFF3ECDD),
    secondaryContainer      = Color(0xFFCFE0D4),
    onSecondaryContainer    = Color(0xFF123524),
    tertiary                = WashiPalette.kin,
    onTertiary              = Color(0xFF241900),
    tertiaryContainer       = WashiPalette.kinBg,
    onTertiaryContainer     = Color(0xFF3A2E00),
    background              = WashiPalette.washi,
    onBackground            = WashiPalette.sumi,
    surface                 = WashiPalette.washi,
    onSurface               = WashiPalette.sumi,
    surfaceVariant          = WashiPalette.washi2,
    onSurfaceVariant        = WashiPalette.ink2,
    error                   = WashiPalette.beni,
    onError                 = Color(0xFFF3ECDD),
    errorContainer          = WashiPalette.beniBg,
    onErrorContainer        = Color(0xFF4A130A),
    outline                 = Color(0xFFA99B78),
    outlineVariant          = WashiPalette.edge,
    scrim                   = Color(0xFF000000),
    surfaceContainer        = WashiPalette.washi2,
    surfaceContainerHigh    = Color(0xFFE1D3B0),
    surfaceContainerHighest = Color(0xFFDBCBA4),
    surfaceContainerLow     = Color(0xFFF4ECDA),
    surfaceContainerLowest  = Color(0xFFFBF5E8),
)

/**
 * As in the light scheme, the tertiary and error container pairs repeat DarkWashiColors
 * kinBg/onKinBg and beniBg/onBeniBg, and onPrimaryContainer equals its murasakiDeep, so edits must
 * be mirrored there.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary                 = DarkWashiColors.murasaki,
    onPrimary               = DarkWashiColors.onMurasaki,
    primaryContainer        = Color(0xFF4A2E7A),
    onPrimaryContainer      = Color(0xFFE7DEF3),
    secondary               = DarkWashiColors.matsu,
    onSecondary             = Color(0xFF0C2A1C),
    secondaryContainer      = Color(0xFF234A38),
    onSecondaryContainer    = Color(0xFFCFE0D4),
    tertiary                = DarkWashiColors.kin,
    onTertiary              = Color(0xFF3A2A00),
    tertiaryContainer       = Color(0xFF5A4416),
    onTertiaryContainer     = Color(0xFFF3E4B4),
    background              = DarkWashiColors.paper,
    onBackground            = DarkWashiColors.ink,
    surface                 = DarkWashiColors.paper,
    onSurface               = DarkWashiColors.ink,
    surfaceVariant          = DarkWashiColors.panel,
    onSurfaceVariant        = DarkWashiColors.inkMuted,
    error                   = DarkWashiColors.beni,
    onError                 = Color(0xFF3A0F08),
    errorContainer          = DarkWashiColors.beniBg,
    onErrorContainer        = Color(0xFFF6D9CF),
    outline                 = Color(0xFF8A7E60),
    outlineVariant          = DarkWashiColors.edge,
    scrim                   = Color(0xFF000000),
    surfaceContainer        = DarkWashiColors.panel,
    surfaceContainerHigh    = Color(0xFF342B1E),
    surfaceContainerHighest = Color(0xFF3F3425),
    surfaceContainerLow     = Color(0xFF201A12),
    surfaceContainerLowest  = Color(0xFF130F0A),
)

/**
 * App-wide theme host.
 *
 * Selects LightColors vs DarkColors from isSystemInDarkTheme(); exposes the
 * corresponding WashiColors via LocalWashiColors.provides; wraps content in
 * MaterialTheme with WashiTypography + WashiShapes.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Read during composition, so toggling system dark mode recomposes AppTheme and swaps both
    // color sets together.
    val isDark = isSystemInDarkTheme()
    // LocalWashiColors is a static local, so a new value recomposes all content beneath it;
    // content composed outside AppTheme falls back to LightWashiColors.
    CompositionLocalProvider(
        LocalWashiColors provides if (isDark) DarkWashiColors else LightWashiColors,
    ) {
        // Content is passed straight through, so it sees both the washi tokens and the Material
        // theme.
        MaterialTheme(
            colorScheme = if (isDark) DarkColors else LightColors,
            typography  = WashiTypography,
            shapes      = WashiShapes,
            content     = content,
        )
    }
}
