/*
 * Holds fixed spacing constants in one object; every step is a whole multiple of 4 dp.
 */
package app.baseline.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The 4/8/12/16/24 dp spacing ladder.
 */
public object WashiSpace {
    public val xs: Dp = 4.dp
    public val sm: Dp = 8.dp
    public val md: Dp = 12.dp
    public val lg: Dp = 16.dp
    /**
     * Largest step: 24 dp is six times xs.
     */
    public val xl: Dp = 24.dp
}
