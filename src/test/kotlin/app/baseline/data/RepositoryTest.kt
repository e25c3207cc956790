/*
 * Each test starts the StubServer through Backend, acts through ServiceLocator's auth and sumo
 * repositories and its token store, and stops the server afterwards. ok and error unwrap an
 * ApiResult and turn the wrong case into an assertion failure that shows the result. The server's
 * error messages reach the assertions through safeCall's reading of the error body.
 */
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
        // The first account registered on a fresh server is reported as the owner.
        assertTrue(ok(auth.register("oyakata", "secret1")).isOwner)
        auth.logout()
        assertFalse(auth.isLoggedIn())
        // A name that differs only in case is still refused as taken.
        assertEquals("That username is taken", error(auth.register("Oyakata", "secret2")))
        assertEquals("Wrong username or password", error(auth.login("oyakata", "wrong-pw")))
        ok(auth.login("oyakata", "secret1"))
        // The flag is cleared first, so the assertion below shows refreshMe setting it again from
        // the server's reply.
        AuthState.isOwner = false
        auth.refreshMe()
        assertTrue(AuthState.isOwner)
        assertEquals("oyakata", auth.getDisplayName())
        // The refresh token is kept here to prove after logout that the server no longer accepts
        // it.
        val refresh = tokens.refreshToken!!
        auth.logout()
        assertNull(tokens.refreshToken)
        // The server ended the session: its refresh token no longer works.
        assertTrue(runCatching { ServiceLocator.refreshApi.refresh(RefreshRequest(refresh)) }.isFailure)
    }

    @Test
    fun aRejectedAccessTokenIsRefreshedAndTheCallRetried() = runBlocking<Unit> {
        Backend.start()
        ok(auth.register("oyakata", "secret1"))
        val before = tokens.refreshToken!!
        // An access token the server doesn't know, beside the real refresh token.
        tokens.save("bogus", before)
        assertEquals("202611", ok(sumo.currentBasho()).bashoId)
        // A successful refresh hands out a new refresh token, and the session is not marked
        // expired.
        assertTrue(tokens.refreshToken != before)
        assertFalse(AuthState.sessionExpired)
    }

    @Test
    fun favouritesAddListRemove() = runBlocking<Unit> {
        Backend.start()
        ok(auth.register("oyakata", "secret1"))
        ok(sumo.addFavourite(4)); ok(sumo.addFavourite(13))
        assertEquals(listOf(4, 13), ok(sumo.favourites()).map { it.id })
        ok(sumo.removeFavourite(4))
        assertEquals(listOf(13), ok(sumo.favourites()).map { it.id })
    }

    @Test
    fun anUnreachableServerGivesTheNetworkMessage() = runBlocking<Unit> {
        Backend.start()
        // Stopping right after the start leaves nothing listening on the port, so the call takes
        // safeCall's IOException path.
        Backend.stop()
        assertTrue(error(auth.login("oyakata", "secret1")).startsWith("Can't reach the server"))
    }
}
