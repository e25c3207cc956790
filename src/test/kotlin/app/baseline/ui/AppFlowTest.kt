package app.baseline.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.baseline.Backend
import app.baseline.waitForText
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start flow through MainActivity, as the manifest starts it, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppFlowTest {
    @get:Rule val compose = createEmptyComposeRule()
    @After fun stop() = Backend.stop()

    @Test
    fun createAnAccountLandOnOnboardingThenDoneOpensTheRikishiTab() {
        Backend.start()
        Backend.launch()
        compose.onNodeWithText("Username").performTextInput("oyakata")
        compose.onNodeWithText("Password").performTextInput("secret1")
        compose.onNodeWithText("Create account").performClick()
        compose.waitForText("Pick a few favourites")
        compose.waitForText("Takayama")
        compose.onNodeWithText("Maybe later").performClick()
        compose.waitForText("Search wrestler, heya, nickname…")
        compose.waitForText("Takayama")
    }
}
