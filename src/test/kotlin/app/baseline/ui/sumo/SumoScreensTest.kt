/*
 * Runs the sumo screens end to end under Robolectric. A shared start helper sets the backend's
 * date, registers one user, pins favourites and sets the nickname preference before launch, then
 * waits for the rikishi list to load. Tests then move by tapping visible texts or content
 * descriptions, and they check exact node counts and on-screen positions. The hidden live day
 * shows up here as "hidden" labels and reveal buttons, which must keep a result out of view until
 * it is asked for. The single registered account is the backend's first and therefore the owner,
 * which the injured-switch test depends on.
 */
package app.baseline.ui.sumo

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.baseline.Backend
import app.baseline.MainThreadDispatcher
import app.baseline.data.ServiceLocator
import app.baseline.data.SumoCache
import app.baseline.stub.StubSettings
import app.baseline.util.ApiResult
import app.baseline.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.LocalDate

/** Basho, profile, rank chart, matches and head-to-head through MainActivity against the stand-in (day 7 live). */
@RunWith(RobolectricTestRunner::class)
class SumoScreensTest {
    @OptIn(ExperimentalTestApi::class) @get:Rule val compose = createEmptyComposeRule(MainThreadDispatcher())
    @After fun stop() = Backend.stop()

    private fun start(
        nicknameFirst: Boolean = false,
        today: LocalDate = Backend.LIVE,
        pinned: List<Int> = emptyList(),
    ) {
        Backend.start(StubSettings(today = today))
        Backend.signUp("oyakata")
        // Pins and the nickname preference are set before Backend.launch, so the first screen is
        // composed with them.
        runBlocking { pinned.forEach { ServiceLocator.sumoRepository.addFavourite(it) } }
        ServiceLocator.prefs.nicknamesPrimary = nicknameFirst
        Backend.launch()
        compose.waitForText("Takayama")
    }

    /**
     * Counts nodes whose text equals [text] exactly. A count of 0 is how these tests assert that
     * something is absent.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    /** Clicks the [index]-th node whose text or content description is [text], once it shows. */
    private fun tapWhenShown(text: String, index: Int = 0) {
        // Content descriptions match too, so icon buttons such as Back can be reached by their
        // label.
        val matcher = hasText(text) or hasContentDescription(text)
        // Waits until at least index + 1 matches exist, and fails after 15 seconds.
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().size > index }
        val node = compose.onAllNodes(matcher)[index]
        // performScrollTo fails on a node with no scrollable ancestor. Ignoring that failure lets
        // one helper tap both list rows and fixed buttons.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    @Test
    @Config(qualifiers = "w411dp-h2600dp")
    fun banzukeShowsATierBandOnlyWhereTheTierChanges() {
        start()
        tapWhenShown("Basho")
        compose.waitForText("Kirinami")
        // Two of each sanyaku rank, then the maegashira: one band above each run.
        listOf("YOKOZUNA", "OZEKI", "SEKIWAKE", "KOMUSUBI", "MAEGASHIRA").forEach { assertEquals(it, 1, count(it)) }
    }

    /** The top of the first node showing [text]. */
    private fun top(text: String) =
        compose.onAllNodesWithText(text).fetchSemanticsNodes().first().positionInRoot.y

    @Test
    fun theRikishiSearchMatchesNameOrHeyaWithinTheChosenStable() {
        start()
        // The surrounding spaces and the upper case check that the query is trimmed and matched
        // without regard to case.
        compose.onNode(hasSetTextAction()).performTextInput(" HOSHI ")
        // Takayama by his heya, Hoshino-beya; Wakanami not at all.
        compose.waitUntil(5_000) { count("Wakanami") == 0 }
        assertEquals(1, count("Takayama"))
        // The query stays in place while the stable filter narrows the list, so the rows left must
        // match both.
        tapWhenShown("Filter by stable")
        tapWhenShown("Kawabe-beya")
        compose.waitUntil(5_000) { count("Takayama") == 0 }
        assertEquals(listOf(1, 1, 0), listOf("Hoshizakura", "Hoshinami", "Wakanami").map(::count))
    }

    @Test
    @Config(qualifiers = "w411dp-h1200dp")
    fun favouritesShowThePinnedByRankOrRecordAndRevealTheHiddenDay() {
        // A Yokozuna at 3–3 with a higher id than an Ozeki at 2–4, and a Maegashira at 4–2, with
        // day 7 hidden. By rank is not id order.
        start(pinned = listOf(2, 3, 12))
        tapWhenShown("Favourites")
        compose.waitForText("3 pinned")
        assertTrue(top("Wakayama") < top("Wakanami") && top("Wakanami") < top("Kirinami"))
        tapWhenShown("By record")
        // waitUntil polls until the re-sort by record puts the Maegashira above the Ozeki.
        compose.waitUntil(5_000) { top("Kirinami") < top("Wakanami") }
        tapWhenShown("Day 7 result hidden · tap to reveal")
        // Revealing adds day 7 to each record, so the 4–2 record becomes 5–2.
        compose.waitForText("5–2")
        assertEquals(0, count("Day 7 result hidden · tap to reveal"))
        // Both Wakanami and Wakayama lost on day 7.
        assertEquals(2, count("3–4"))
    }

    @Test
    fun aFinishedBashoShowsItsChampionAndPrizes() {
        // A date after this basho ends makes the backend treat it as finished, so the page shows
        // final results instead of a live day.
        start(today = LocalDate.parse("2026-12-17"))
        tapWhenShown("Basho")
        compose.waitForText("Kyushu November 2026")
        listOf("Final results", "Champion", "Takayama", "Fighting Spirit · ", "Tsuruhana")
            .forEach { assertEquals(it, 1, count(it)) }
    }

    @Test
    fun aProfileFromTheRikishiTabShowsRecordStatsAndHistory() {
        start()
        tapWhenShown("Takayama")
        compose.waitForText("Hoshino-beya")
        // With day 7 hidden, the record covers only days 1 to 6.
        compose.waitForText("Record 6–0")
        // These scrolls also assert that the lines exist, because onNodeWithText fails when
        // nothing matches.
        compose.onNodeWithText("Yūshō 1").performScrollTo()
        compose.onNodeWithText("September 2026 · Yokozuna 1 East · 11–4 · 優勝 champion").performScrollTo()
    }

    @Test
    fun aNicknameIsSetAndClearedAndShowsInTheList() {
        // With nickname-first set, a saved nickname becomes the primary name in the list, which
        // the checks below rely on.
        start(nicknameFirst = true)
        tapWhenShown("Takayama")
        compose.waitForText("Hoshino-beya")
        // Saved trimmed.
        compose.onNodeWithText("Nickname").performTextReplacement("  Big Star ")
        compose.onNodeWithText("Save nickname").performClick()
        tapWhenShown("Back")
        compose.waitForText("Big Star")
        tapWhenShown("Big Star")
        compose.waitForText("Hoshino-beya")
        // Two nodes now show the nickname, and index 1 is expected to be the nickname field.
        // Saving a blank value clears it.
        compose.onAllNodesWithText("Big Star")[1].performTextReplacement(" ")
        compose.onNodeWithText("Save nickname").performClick()
        tapWhenShown("Back")
        compose.waitForText("Takayama")
        assertEquals(0, count("Big Star"))
    }

    @Test
    fun theHiddenDayIsRevealedOnTheProfile() {
        start()
        tapWhenShown("Takayama")
        // The hidden day's line doesn't open the series, which would tell its result.
        tapWhenShown("Day 7 · hidden")
        // waitForIdle gives a wrongly opened series time to appear before its absence is checked.
        compose.waitForIdle()
        assertEquals(0, count("Career series"))
        tapWhenShown("Day 7 result hidden · tap to reveal")
        // The record goes from 6–0 to 6–1, so the revealed day 7 is a loss.
        compose.waitForText("Record 6–1")
        assertEquals(0, count("Day 7 result hidden · tap to reveal"))
    }

    @Test
    fun theRankChartOpensAndComesBack() {
        start()
        tapWhenShown("Takayama")
        tapWhenShown("Rank chart")
        compose.waitForText("Takayama · rank history")
        compose.waitForText("January 2027")
        tapWhenShown("Back")
        compose.waitForText("Hoshino-beya")
    }

    @Test
    fun matchesChangeDayRevealOneBoutThenTheDayAndOpenAProfile() {
        start()
        tapWhenShown("Basho")
        tapWhenShown("Matches")
        // The upcoming day 8 comes first: pairings only.
        compose.waitForText("Not fought yet")
        // Day 7 is the live, hidden day, so its bouts start with their results hidden.
        tapWhenShown("Day 7")
        compose.waitForText("Reveal all of Day 7")
        assertEquals(0, count("Kirinami wins by yorikiri"))
        // The first Reveal result uncovers only its own bout. The other bout's result must stay
        // hidden until the whole day is revealed.
        tapWhenShown("Reveal result")
        compose.waitForText("Kirinami wins by yorikiri")
        assertEquals(0, count("Kairyu wins by shitatenage"))
        tapWhenShown("Reveal all of Day 7")
        compose.waitForText("Kairyu wins by shitatenage")
        tapWhenShown("Kairyu")
        // The Rank chart button marks the profile screen, which shows that tapping the rikishi
        // opened his profile.
        compose.waitForText("Rank chart")
        compose.waitForText("海竜")
    }

    @Test
    fun aHiddenBoutOpensItsSeriesOnlyOnceRevealed() {
        start()
        tapWhenShown("Basho")
        tapWhenShown("Matches")
        tapWhenShown("Day 7")
        // Tapping vs on a bout that is still hidden must not open the series.
        tapWhenShown("vs")
        compose.waitForIdle()
        assertEquals(0, count("Career series"))
        tapWhenShown("Reveal result")
        // After the reveal, the same tap opens the series, with that day's line in it.
        tapWhenShown("vs")
        compose.waitForText("November 2026 · Day 7 — Kirinami by yorikiri")
    }

    @Test
    fun theSavedInjuredSetShowsItsBadgeOnAFreshStart() {
        Backend.start()
        Backend.signUp("oyakata")
        // This test posts no notice, so the badge can only come from the saved map.
        ServiceLocator.prefs.knownInjured = mapOf(1 to "Takayama")
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Backend.launch()
        compose.waitForText("🩹 Kyūjō")
    }

    @Test
    fun headToHeadShowsTheSeriesOrThatTheyHaventMet() {
        start()
        tapWhenShown("Basho")
        tapWhenShown("Matches")
        // Day 8: Hoshizakura and Wakanami met once; Tsuruhana and Asayama never.
        tapWhenShown("Not fought yet", 0)
        compose.waitForText("1 career meeting")
        compose.waitForText(" — Wakanami by ", substring = true)
        tapWhenShown("Close")
        tapWhenShown("Not fought yet", 7)
        compose.waitForText("They haven't met in the top divisions.")
        tapWhenShown("Open Asayama")
        compose.waitForText("Rank chart")
    }

    @Test
    fun theOwnersInjuredSwitchPostsAndClearsTheNotice() {
        // The only registered account is the first, and therefore the owner, which the server
        // requires before it will post or delete notices.
        start()
        tapWhenShown("Takayama")
        tapWhenShown("Injured (kyūjō notice)")
        compose.waitForText("🩹 Kyūjō")
        // The server's notice list must hold exactly one notice, for rikishi 1.
        val notices = runBlocking { ServiceLocator.sumoRepository.notices() } as ApiResult.Success
        assertEquals(listOf(1), notices.data.map { it.rikishiId })
        tapWhenShown("Injured (kyūjō notice)")
        // Switching the notice off deletes it. waitUntil polls until no badge is left, and then
        // the shared injured set must no longer hold rikishi 1.
        compose.waitUntil(10_000) { count("🩹 Kyūjō") == 0 }
        assertTrue(1 !in SumoCache.injuredIds)
    }
}
