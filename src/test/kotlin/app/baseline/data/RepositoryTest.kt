package app.baseline.data

import app.baseline.Backend
import app.baseline.data.dto.RefreshRequest
import app.baseline.util.ApiResult
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data layer through ServiceLocator's own Retrofit/OkHttp stack against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val auth get() = ServiceLocator.authRepository
    private val sumo get() = ServiceLocator.sumoRepository
    private val tokens get() = ServiceLocator.tokenStore

    @After fun stop() = Backend.stop()

    private fun <T> ok(r: ApiResult<T>): T = (r as? ApiResult.Success)?.data ?: throw AssertionError("expected success, got $r")
    private fun error(r: ApiResult<*>): String = (r as? ApiResult.Error)?.message ?: throw AssertionError("expected error, got $r")

    @Test
    fun registerLoginMeLogout() = runBlocking<Unit> {
        Backend.start()
        assertTrue(ok(auth.register("oyakata", "secret1")).isOwner)
        auth.logout()
        assertFalse(auth.isLoggedIn())
        assertEquals("That username is taken", error(auth.register("Oyakata", "secret2")))
        assertEquals("Wrong username or password", error(auth.login("oyakata", "wrong-pw")))
        ok(auth.login("oyakata", "secret1"))
        AuthState.isOwner = false
        auth.refreshMe()
        assertTrue(AuthState.isOwner)
        assertEquals("oyakata", auth.getDisplayName())
        val refresh = tokens.refreshToken!!
        auth.logout()
        assertNull(tokens.refreshToken)
        // The server ended the session: its refresh token no longer works.
        assertTrue(runCatching { ServiceLocator.refreshApi.refresh(RefreshRequest(refresh)) }.isFailure)
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedAndTheCallRetried() = runBlocking<Unit> {
        Backend.start(app.baseline.stub.StubSettings(today = Backend.LIVE, accessTokenSeconds = 1))
        ok(auth.register("oyakata", "secret1"))
        val before = tokens.refreshToken
        Thread.sleep(1200)
        assertEquals("202611", ok(sumo.currentBasho()).bashoId)
        assertTrue(tokens.refreshToken != before)
        assertFalse(AuthState.sessionExpired)
    }

    @Test
    fun aFailedRefreshClearsTheSessionAndMarksItExpired() = runBlocking<Unit> {
        Backend.start()
        tokens.save("stale-access", "stale-refresh")
        assertTrue(error(sumo.currentBasho()).contains("Sign in"))
        assertTrue(AuthState.sessionExpired)
        assertFalse(auth.isLoggedIn())
    }

    @Test
    fun changePasswordChecksTheCurrentOneAndEndsOtherSessions() = runBlocking<Unit> {
        Backend.start()
        ok(auth.register("oyakata", "secret1"))
        val otherRefresh = tokens.refreshToken!!
        ok(auth.login("oyakata", "secret1"))
        assertEquals("The current password is wrong", error(auth.changePassword("nope", "secret2")))
        ok(auth.changePassword("secret1", "secret2"))
        assertTrue(runCatching { ServiceLocator.refreshApi.refresh(RefreshRequest(otherRefresh)) }.isFailure)
        ok(sumo.currentBasho())
        error(auth.login("oyakata", "secret1"))
        ok(auth.login("oyakata", "secret2"))
    }

    @Test
    fun onlyTheOwnerListsUsersAndResetsPasswords() = runBlocking<Unit> {
        Backend.start()
        ok(auth.register("oyakata", "secret1"))
        ok(auth.register("deshi", "secret1"))
        assertEquals("Only the owner can do that", error(auth.adminListUsers()))
        assertEquals("Only the owner can do that", error(auth.adminResetPassword("oyakata", "hacked1")))
        ok(auth.login("oyakata", "secret1"))
        assertEquals(listOf("oyakata" to true, "deshi" to false), ok(auth.adminListUsers()).map { it.username to it.isOwner })
        val reset = ok(auth.adminResetPassword("deshi", "fresh-pw"))
        assertEquals(1, reset.revokedSessions)
        ok(auth.login("deshi", "fresh-pw"))
    }

    @Test
    fun favouritesAddListStatusRemove() = runBlocking<Unit> {
        Backend.start()
        ok(auth.register("oyakata", "secret1"))
        ok(sumo.addFavourite(4)); ok(sumo.addFavourite(13))
        assertEquals(listOf(4, 13), ok(sumo.favourites()).map { it.id })
        val status = ok(sumo.favouritesStatus())
        assertEquals(true, status.isLive)
        val ozeki = status.favourites.first { it.id == 4 }
        assertEquals(7, ozeki.record.size)
        // Day 8's opponent, and the series between them so far.
        assertEquals(12, ozeki.nextOpponent?.id)
        assertEquals(1, ozeki.nextOpponent?.seriesFavWins)
        assertEquals(listOf("T"), ozeki.lastBasho?.prizes)
        ok(sumo.removeFavourite(4))
        assertEquals(listOf(13), ok(sumo.favourites()).map { it.id })
    }

    @Test
    fun noticesArePostedAndDeletedByTheOwnerAndReadByAll() = runBlocking<Unit> {
        Backend.start()
        ok(auth.register("oyakata", "secret1"))
        val notice = ok(sumo.postNotice(13, "Knee"))
        assertEquals("Kairyu", notice.shikonaEn)
        ok(auth.register("deshi", "secret1"))
        assertEquals(listOf(13), ok(sumo.notices()).map { it.rikishiId })
        error(sumo.deleteNotice(13))
        ok(auth.login("oyakata", "secret1"))
        ok(sumo.deleteNotice(13))
        assertEquals(emptyList<Int>(), ok(sumo.notices()).map { it.rikishiId })
    }

    @Test
    fun sumoReadsComputeFromTheData() = runBlocking<Unit> {
        Backend.start()
        ok(auth.register("oyakata", "secret1"))
        val current = ok(sumo.currentBasho())
        assertEquals(listOf(true, 7), listOf(current.isLive, current.latestDay))
        val roster = ok(sumo.roster("Makuuchi"))
        assertEquals(16, roster.rikishi.size)
        assertTrue(roster.rikishi.all { it.record.size == 7 })
        // Aki 2026 ended in a shared top record: a playoff, won by the Yokozuna.
        val aki = ok(sumo.banzuke("202609", "Makuuchi"))
        assertTrue(aki.hasPlayoff)
        assertEquals(1, aki.summary?.champion?.id)
        val playoff = ok(sumo.torikumi("202609", "Makuuchi", 16)).bouts.single()
        assertEquals(1, playoff.winnerId)
        // Day 8 is not fought yet: pairings without winners; day 9 has none.
        assertTrue(ok(sumo.torikumi("202611", "Makuuchi", 8)).bouts.all { it.winnerId == null })
        assertEquals(0, ok(sumo.torikumi("202611", "Makuuchi", 9)).bouts.size)
        val profile = ok(sumo.profile(13))
        assertEquals(listOf("202609", "202611", "202701"), profile.rankHistory?.map { it.bashoId })
        // Kairyu withdrew on day 10 of Aki: a fusen loss, then five absences.
        assertEquals(5, profile.stats?.totalAbsences)
        val h2h = ok(sumo.headToHead(1, 4))
        assertEquals(h2h.total, h2h.aWins + h2h.bWins)
        assertEquals(h2h.total, h2h.recent.size)
    }

    @Test
    fun anUnreachableServerGivesTheNetworkMessage() = runBlocking<Unit> {
        Backend.start()
        Backend.stop()
        assertTrue(error(auth.login("oyakata", "secret1")).startsWith("Can't reach the server"))
    }
}
