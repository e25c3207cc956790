package app.baseline.ui.theme

import androidx.compose.runtime.Composable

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
