/*
 * Checks the pure sumo helpers directly, with no UI or server. It feeds them hand-built records,
 * rosters and favourites and compares exact results. The builders number record days from 1 and
 * leave every other day field null, so only the result strings matter. One test changes the global
 * SumoCache.injuredIds and restores it in a finally block, so tests that run later see it empty.
 */
package app.baseline.ui.sumo

import app.baseline.data.SumoCache
import app.baseline.data.dto.FavouriteStatusDto
import app.baseline.data.dto.RecordDayDto
import app.baseline.data.dto.RosterEntryDto
import app.baseline.data.dto.StorylineDto
import app.baseline.ui.washi.isSanyaku
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.ZoneId
import java.time.ZonedDateTime

/** The first commit's sumo rules, one test per rule family. */
class SumoRulesTest {
    /**
     * Builds a day from only its number and result. The three remaining fields are null.
     */
    private fun day(d: Int, result: String) = RecordDayDto(d, result, null, null, null)
    private fun record(vararg results: String) = results.mapIndexed { i, r -> day(i + 1, r) }

    @Test
    fun tallyCountsWinsLossesAbsencesAndSkipsTheHiddenDay() {
        val rec = record("win", "LOSS", "fusen_win", "absent", "win", "draw?")
        // The expectation counts win and fusen_win as wins, uppercase LOSS as a loss and absent as
        // an absence. The unknown draw? counts as nothing, which gives 3 wins, 1 loss and 1
        // absence.
        assertEquals(WinLoss(3, 1, 1), tally(rec, null))
        // The hidden day (5) is left out; an absence on the hidden day still counts.
        assertEquals(WinLoss(2, 1, 1), tally(rec, 5))
        assertEquals(WinLoss(3, 1, 1), tally(rec, 4))
    }

    @Test
    fun hideDayForHidesOnlyTheUnrevealedLiveDay() {
        // Only a live basho hides its day, and only until its "basho:day" key is in the revealed
        // set. A key for another basho doesn't count, and neither PLAYOFF_DAY nor day 0 is ever
        // hidden.
        assertEquals(7, hideDayFor(true, 7, "202511", emptySet()))
        assertNull(hideDayFor(false, 7, "202511", emptySet()))
        assertNull(hideDayFor(true, 7, "202511", setOf("202511:7")))
        assertEquals(7, hideDayFor(true, 7, "202511", setOf("202509:7")))
        assertNull(hideDayFor(true, PLAYOFF_DAY, "202511", emptySet()))
        assertNull(hideDayFor(true, 0, "202511", emptySet()))
    }

    @Test
    fun kachiMakeNeedsAMajority() {
        // A majority is more than half the days. 8 of 15 is above 7.5, 7–7 gives neither, 4 of 7
        // is above 3.5, and 0 days gives NONE.
        assertEquals(Kadoban.KACHI, kachiMake(8, 2, 15))
        assertEquals(Kadoban.NONE, kachiMake(7, 7, 15))
        assertEquals(Kadoban.MAKE, kachiMake(3, 8, 15))
        assertEquals(Kadoban.KACHI, kachiMake(4, 0, 7))
        assertEquals(Kadoban.NONE, kachiMake(0, 0, 0))
    }

    @Test
    fun winLossFormat() {
        // Absences appear as a third number only when they are not zero. An empty record shows a
        // dash.
        assertEquals("—", WinLoss(0, 0, 0).format())
        assertEquals("8–7", WinLoss(8, 7, 0).format())
        assertEquals("8–5–2", WinLoss(8, 5, 2).format())
    }

    @Test
    fun tierOfReadsTheRankBeforeTheDivision() {
        // The rank's first word decides the tier, in any letter case. The division counts only
        // when there is no rank, and an unknown one such as Sandanme falls back to Makuuchi.
        assertEquals("Yokozuna", tierOf("Yokozuna 1 East", "Makuuchi").romaji)
        assertTrue(tierOf("komusubi 1 West", "Makuuchi").sanyaku)
        assertEquals("Maegashira", tierOf("Maegashira 17 East", "Juryo").romaji)
        assertFalse(tierOf("Maegashira 1 East", "Makuuchi").sanyaku)
        assertEquals("Juryo", tierOf(null, "Juryo").romaji)
        assertEquals("Makushita", tierOf("Makushita 3 East", "Makuuchi").romaji)
        assertEquals("Makuuchi", tierOf(null, "Sandanme").romaji)
    }

    @Test
    fun rikishiNamePutsTheNicknameFirstOnlyWhenAsked() {
        assertEquals(RikishiName("Hoshiryu", "Big Star"), rikishiName("Hoshiryu", "Big Star", false))
        assertEquals(RikishiName("Big Star", "Hoshiryu"), rikishiName("Hoshiryu", "Big Star", true))
        // A blank nickname counts as none, even when nickname-first is asked for.
        assertEquals(RikishiName("Hoshiryu", null), rikishiName("Hoshiryu", "  ", true))
    }

    @Test
    fun withInjuryBadgeLeadsWithKyujoAndDropsTheYushoRace() {
        val base = listOf(StorylineDto("yusho_race", "Yūshō race"), StorylineDto("secured", "Kachi-koshi"))
        SumoCache.injuredIds = setOf(5)
        try {
            // For an injured id, the yusho_race storyline is dropped and a kyujo one leads. Any
            // other id gets the list back unchanged.
            assertEquals(listOf("kyujo", "secured"), withInjuryBadge(5, base).map { it.kind })
            assertEquals(base, withInjuryBadge(6, base))
        } finally {
            SumoCache.injuredIds = emptySet()
        }
    }

    @Test
    fun makuuchiStartIsFourPmInTokyoOnTheStartDate() {
        val tokyo = ZoneId.of("Asia/Tokyo")
        // 23:00 UTC is already the next day in Tokyo.
        assertEquals(
            ZonedDateTime.of(2026, 11, 9, 16, 0, 0, 0, tokyo).toInstant().toEpochMilli(),
            makuuchiStartMillis("2026-11-08T23:00:00Z"),
        )
        // Text that isn't an ISO instant gives null.
        assertNull(makuuchiStartMillis("8 November"))
    }

    @Test
    fun isSanyakuByRankNameOrValue() {
        assertTrue(isSanyaku("Ozeki 1 East", 900))
        // Either a sanyaku rank name or a rank value in the sanyaku band counts. Here 401 is in,
        // 501 is out, and both values null count as no.
        assertTrue(isSanyaku(null, 401))
        assertFalse(isSanyaku("Maegashira 1 East", 501))
        assertFalse(isSanyaku(null, null))
    }

    /**
     * The rank name is "Maegashira" followed by the rank value, and null when the entry is
     * unranked.
     */
    private fun entry(id: Int, rankValue: Int?, vararg results: String) = RosterEntryDto(
        id, "R$id", null, "East", rankValue?.let { "Maegashira $it" }, rankValue, "Makuuchi", null,
        false, "", null, null, null, null, record(*results),
    )

    @Test
    fun leaderGroupsGroupByTalliedRecordMostWinsFirstInRankOrder() {
        val roster = listOf(
            entry(1, 510, "win", "loss", "win"),
            entry(2, null, "win", "win", "loss"),
            entry(3, 502, "win", "loss", "win"),
            entry(4, 501, "win", "win", "win"),
            entry(5, 520),
        )
        // Ids 1 to 3 stand at 2–1 and id 4 at 3–0. Id 5 has no results and appears in no group.
        // Inside 2–1 the order follows rank value, 502 then 510, with the unranked id 2 last.
        val groups = leaderGroups(roster, null)
        assertEquals(listOf("3–0", "2–1"), groups.map { it.record })
        assertEquals(listOf(3, 1, 2), groups[1].entries.map { it.id })
        // Hiding day 3 leaves rikishi 4 and 2 on 2–0 (unranked last) and 3 and 1 on 1–1.
        val hidden = leaderGroups(roster, 3)
        assertEquals(listOf("2–0", "1–1"), hidden.map { it.record })
        assertEquals(listOf(listOf(4, 2), listOf(3, 1)), hidden.map { g -> g.entries.map { it.id } })
    }

    private fun fav(id: Int, rankValue: Int?, vararg results: String) = FavouriteStatusDto(
        id, "R$id", null, rankValue, "Makuuchi", false, "", null, record(*results),
    )

    @Test
    fun favouritesOrderByRankUnrankedLastAndByRecordTiesInRankOrder() {
        val favs = listOf(fav(1, null, "win", "win"), fav(2, 520, "win", "loss"), fav(3, 101, "loss", "loss"), fav(4, 505, "win", "loss"))
        // By rank the order is 101, 505, 520, then unranked id 1. By wins, id 1 has two, ids 4 and
        // 2 have one each and keep rank order, and id 3 has none.
        assertEquals(listOf(3, 4, 2, 1), favs.sortedWith(FavouritesByRank()).map { it.id })
        assertEquals(
            listOf(1, 4, 2, 3),
            favs.sortedWith(FavouritesThenByRank(FavouritesByWinsDescending(null))).map { it.id },
        )
        // With day 2 hidden, 1, 2 and 4 all have one win and fall back to rank order.
        assertEquals(
            listOf(4, 2, 1, 3),
            favs.sortedWith(FavouritesThenByRank(FavouritesByWinsDescending(2))).map { it.id },
        )
    }
}
