package app.baseline.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Theme-invariant base colours; theme-dependent ones are derived via [WashiColors].
 */
object WashiPalette {
    /**
     * Only the light theme reads these. The dark theme uses its own literals, so editing a value
     * here leaves dark mode unchanged.
     */
    val washi = Color(0xFFF0E7D4)          // cream paper
    val washi2 = Color(0xFFE7DABB)         // softer paper
    val edge = Color(0xFFD6C7A0)           // hairline / washi edge
    val sumi = Color(0xFF221C14)           // warm near-black
    val ink2 = Color(0xFF6C6350)           // medium ink
    val murasaki = Color(0xFF5A3B8C)
    val murasakiDeep = Color(0xFF3C2662)
    val kin = Color(0xFFA8791F)
    val kinBg = Color(0xFFEAD08A)
    val beni = Color(0xFF9E3320)
    val beniBg = Color(0xFFE7B7A8)
    val matsu = Color(0xFF2E5A44)
}
