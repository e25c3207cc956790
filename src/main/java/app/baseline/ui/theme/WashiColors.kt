package app.baseline.ui.theme

import androidx.compose.ui.graphics.Color

/** The semantic palette switched wholesale between light and dark themes. */
data class WashiColors(
    val paper: Color,        // page background
    val panel: Color,        // raised card background
    val edge: Color,         // hairline border
    val ink: Color,          // primary text
    val inkMuted: Color,     // secondary text
    val murasaki: Color,     // brand ink accent
    val murasakiDeep: Color, // deeper ink accent
    val onMurasaki: Color,   // text sitting on a murasaki fill
    val kin: Color,          // gilt accent
    val kinBg: Color,        // gilt wash
    val onKinBg: Color,      // text sitting on the gilt wash
    val beni: Color,         // red accent
    val beniBg: Color,       // red wash
    val onBeniBg: Color,     // text sitting on the red wash
    val matsu: Color,        // green accent
    val hoshiWin: Color,     // "win" star segment colour
    val hoshiLoss: Color,    // "loss" star segment colour
)
