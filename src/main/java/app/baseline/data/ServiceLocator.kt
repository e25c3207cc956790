package app.baseline.data

import android.content.Context

import app.baseline.BuildConfig
import app.baseline.data.dto.ErrorEnvelope
import app.baseline.data.dto.RefreshRequest

import coil.ImageLoader

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import kotlinx.coroutines.runBlocking

import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Tiny manual DI so the app doesn't need a framework.
 */
object ServiceLocator {
    private lateinit var appContext: Context

    val tokenStore: TokenStore by lazy { TokenStore(appContext) }
    val prefs: LocalPrefs by lazy { LocalPrefs(appContext) }

    // Moshi turns JSON ↔ our DTO data classes with no codegen (Kotlin reflection adapter).
    private val moshi: Moshi by lazy {
        Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
    }

    val errorAdapter: JsonAdapter<ErrorEnvelope> by lazy { moshi.adapter(ErrorEnvelope::class.java) }

    // The backend base URL. Trailing slash required by Retrofit. The system property
    // "torikumi.api" points the app at another server (such as the stand-in in stubs/).
    private val baseUrl = System.getProperty("torikumi.api") ?: BuildConfig.API_BASE_URL

    // A bare Retrofit with NO auth headers, used ONLY to call /auth/refresh. If it went through the
    // authed client, an expired access token would make the refresh call itself 401 → loop. Keeping it
    // separate (+ OkHttpClient() without our interceptor/authenticator) breaks that cycle.
    internal val refreshApi: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .client(OkHttpClient())
            .build()
            .create(ApiService::class.java)
    }

    // Adds "Authorization: Bearer <token>" to every request when we're signed in.
    private val authInterceptor = Interceptor { chain ->
        val original = chain.request()
        val token = tokenStore.accessToken
        val request = if (token != null) {
            original.newBuilder().header("Authorization", "Bearer $token").build()
        } else original
        chain.proceed(request)
    }

    // Guards the refresh so only one request refreshes at a time, and a retry that finds the token
    // already rotated uses it instead of spending another refresh token.
    private val refreshLock = Any()

    // On a 401 (expired/invalid access token): swap it for a fresh one using the refresh token and
    // retry the original once. Returning null (no refresh token, or the refresh failed) lets the 401
    // propagate normally. If the refresh fails we wipe the session so the app falls back to sign-in.
    private val authenticator = Authenticator { _, response ->
        // Cap to one refresh attempt - if the retry also 401s, give up rather than loop.
        if (responseCount(response) >= 2) return@Authenticator null

        val rejected = response.request.header("Authorization")?.removePrefix("Bearer ")
        synchronized(refreshLock) {
            val current = tokenStore.accessToken
            // Another in-flight 401 already refreshed while we waited: just use the current token.
            if (!current.isNullOrBlank() && current != rejected) {
                return@Authenticator response.request.newBuilder()
                    .header("Authorization", "Bearer $current").build()
            }
            val refresh = tokenStore.refreshToken ?: return@Authenticator null
            val newTokens = try {
                runBlocking { refreshApi.refresh(RefreshRequest(refresh)) }
            } catch (e: Exception) {
                tokenStore.clear()
                AuthState.sessionExpired = true
                return@Authenticator null
            }
            tokenStore.save(newTokens.accessToken, newTokens.refreshToken)
            response.request.newBuilder()
                .header("Authorization", "Bearer ${newTokens.accessToken}").build()
        }
    }

    private fun responseCount(response: Response): Int {
        var r: Response? = response
        var count = 0
        while (r != null) { count++; r = r.priorResponse }
        return count
    }

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .authenticator(authenticator)
            .build()
    }

    val api: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .client(client)
            .build()
            .create(ApiService::class.java)
    }

    val authRepository: AuthRepository by lazy {
        AuthRepository(api, tokenStore, errorAdapter)
    }

    val sumoRepository: SumoRepository by lazy {
        SumoRepository(api, errorAdapter)
    }

    /** Coil image loader sharing our OkHttp client so server-supplied illustrations load behind auth. */
    val imageLoader: ImageLoader by lazy {
        ImageLoader.Builder(appContext).okHttpClient(client).build()
    }

    /** Full URL for a server path. Leading slash ok. */
    fun absoluteUrl(path: String): String = baseUrl.trimEnd('/') + "/" + path.trimStart('/')

    /** Call once before using anything that needs the app context. */
    fun init(context: Context) {
        appContext = context.applicationContext
    }
}
