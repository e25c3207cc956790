// Stand-in backend (not the real server): a small in-memory replacement of the app's REST API,
// for tests and for running the app here. Accounts, tokens, favourites and notices live in memory;
// the sumo data is computed by SumoData from sumo-data.json.
package app.baseline.stub

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** The stand-in's settings; [today] decides which basho is current, live, and its latest day. */
data class StubSettings(
    val port: Int = 8080,
    val today: LocalDate = LocalDate.now(),
    val accessTokenSeconds: Long = 900,
    val versionCode: Int = 32,
    val downloadUrl: String = "https://downloads.invalid/torikumi.apk",
    val basePath: String = "/torikumi/",
)

class HttpError(val status: Int, message: String) : Exception(message)

private class Account(val id: String, val username: String, var salt: ByteArray, var hash: ByteArray, val isOwner: Boolean, val createdAt: Instant)
private class Grant(val session: String, val expiresAt: Long)

class StubServer(val settings: StubSettings = StubSettings()) {
    private val json = Moshi.Builder().build().adapter(Any::class.java).serializeNulls()
    val sumo = SumoData(javaClass.getResource("/sumo-data.json")!!.readText(), settings.today)
    private val random = SecureRandom()
    private val lock = Any()
    private val accounts = mutableListOf<Account>()
    private val sessions = mutableMapOf<String, String>()          // session id → account id
    private val refreshTokens = mutableMapOf<String, String>()     // refresh token → session id
    private val accessTokens = mutableMapOf<String, Grant>()
    private val favourites = mutableMapOf<String, LinkedHashSet<Int>>()
    private val notices = linkedMapOf<Int, Json>()                 // rikishi id → notice
    private var server: HttpServer? = null

    /** The paths asked for, in order, each noted before its reply goes out. */
    val served: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val baseUrl get() = "http://127.0.0.1:${server!!.address.port}${settings.basePath}"

    fun start(): StubServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", settings.port), 0)
        s.createContext(settings.basePath) { ex -> handle(ex) }
        s.executor = Executors.newFixedThreadPool(4)
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        (server?.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
    }

    private class Call(val method: String, val path: String, val query: Map<String, String>, val body: Json, val account: Account?)

    private fun handle(ex: HttpExchange) {
        val result: Pair<Int, Any> = try {
            val path = ex.requestURI.rawPath.removePrefix(settings.basePath).split('/').map { java.net.URLDecoder.decode(it, "UTF-8") }.joinToString("/")
            served += path
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val text = ex.requestBody.readBytes().decodeToString()
            @Suppress("UNCHECKED_CAST")
            val body = if (text.isBlank()) emptyMap() else (runCatching { json.fromJson(text) }.getOrNull() as? Json
                ?: throw HttpError(400, "Malformed JSON"))
            val photo = Regex("api/sumo/rikishi/(\\d+)/photo").matchEntire(path)
            if (photo != null && ex.requestMethod == "GET") {
                val r = sumo.rikishi(photo.groupValues[1].toInt())
                if (r == null || !r.hasPhoto) throw HttpError(404, "No photo")
                val png = javaClass.getResource("/photo.png")!!.readBytes()
                ex.responseHeaders.add("Content-Type", "image/png")
                ex.sendResponseHeaders(200, png.size.toLong())
                ex.responseBody.use { it.write(png) }
                return
            }
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val account = synchronized(lock) { token?.let { accountFor(it) } }
            200 to route(Call(ex.requestMethod, path, query, body, account))
        } catch (e: HttpError) {
            e.status to obj("error" to e.message)
        } catch (e: Exception) {
            500 to obj("error" to (e.message ?: e.toString()))
        }
        val bytes = json.toJson(result.second).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(result.first, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun accountFor(token: String): Account? {
        val grant = accessTokens[token] ?: return null
        if (grant.expiresAt < System.currentTimeMillis()) { accessTokens.remove(token); return null }
        return accounts.find { it.id == sessions[grant.session] }
    }

    private fun Call.user(): Account = account ?: throw HttpError(401, "Sign in first (missing, bad or expired token)")
    private fun Call.owner(): Account = user().also { if (!it.isOwner) throw HttpError(403, "Only the owner can do that") }
    private fun Call.str(key: String): String = (body[key] as? String) ?: throw HttpError(400, "Missing $key")
    private fun Call.division(): String = query["division"]?.takeIf { it in listOf("Makuuchi", "Juryo", "Makushita") }
        ?: throw HttpError(400, "Unknown division")

    private fun route(c: Call): Any = synchronized(lock) {
        val p = c.path.split('/')
        fun match(method: String, pattern: String): Boolean {
            val q = pattern.split('/')
            return c.method == method && q.size == p.size && q.indices.all { q[it] == "*" || q[it] == p[it] }
        }
        fun basho() = sumo.basho(p[3]) ?: throw HttpError(404, "Unknown basho")
        fun id(i: Int) = p[i].toIntOrNull()?.takeIf { sumo.rikishi(it) != null } ?: throw HttpError(404, "Unknown rikishi")
        when {
            match("POST", "api/auth/register") -> register(c.str("username").trim(), c.str("password"))
            match("POST", "api/auth/login") -> login(c.str("username").trim(), c.str("password"))
            match("POST", "api/auth/refresh") -> refresh(c.str("refreshToken"))
            match("POST", "api/auth/logout") -> {
                (c.body["refreshToken"] as? String)?.let { t -> refreshTokens[t]?.let { endSession(it) } }
                obj("ok" to true)
            }
            match("GET", "api/auth/me") -> obj("user" to userJson(c.user()))
            match("POST", "api/auth/change-password") -> {
                val a = c.user()
                if (!matches(a, c.str("currentPassword"))) throw HttpError(400, "The current password is wrong")
                setPassword(a, checkPassword(c.str("newPassword")))
                sessions.filterValues { it == a.id }.keys.toList().forEach { endSession(it) }
                auth(a)
            }
            match("GET", "api/app/version") -> obj("versionCode" to settings.versionCode, "downloadUrl" to settings.downloadUrl)
            match("GET", "api/admin/users") -> {
                c.owner()
                obj("users" to accounts.map { userJson(it) + ("createdAt" to it.createdAt.toString()) })
            }
            match("POST", "api/admin/users/*/reset") -> {
                c.owner()
                val a = accounts.find { it.username == p[3] } ?: throw HttpError(404, "No such user")
                setPassword(a, checkPassword(c.str("newPassword")))
                val ended = sessions.filterValues { it == a.id }.keys.toList().onEach { endSession(it) }
                obj("ok" to true, "username" to a.username, "revokedSessions" to ended.size)
            }
            match("GET", "api/favourites") -> obj("favourites" to favs(c.user()).mapNotNull { sumo.favourite(it) })
            match("GET", "api/favourites/status") -> sumo.favouritesStatus(favs(c.user()).toList())
            match("POST", "api/favourites/*") -> { favs(c.user()).add(id(2)); obj("ok" to true) }
            match("DELETE", "api/favourites/*") -> { favs(c.user()).remove(id(2)); obj("ok" to true) }
            match("GET", "api/sumo/notices") -> { c.user(); obj("notices" to notices.values.toList()) }
            match("POST", "api/sumo/notices") -> {
                c.owner()
                val rid = (c.body["rikishiId"] as? Number)?.toInt() ?: throw HttpError(400, "Missing rikishiId")
                val r = sumo.rikishi(rid) ?: throw HttpError(404, "Unknown rikishi")
                notices.remove(rid)
                obj("id" to UUID.randomUUID().toString(), "rikishiId" to rid, "shikonaEn" to r.shikonaEn,
                    "note" to c.body["note"], "createdAt" to Instant.now().toString()).also { notices[rid] = it }
            }
            match("DELETE", "api/sumo/notices/*") -> {
                c.owner()
                notices.remove(p[3].toIntOrNull()) ?: throw HttpError(404, "No notice for that rikishi")
                obj("ok" to true)
            }
            match("GET", "api/sumo/basho/current") -> { c.user(); sumo.bashoCurrent() }
            match("GET", "api/sumo/basho/*/torikumi") -> {
                c.user()
                sumo.torikumi(basho(), c.division(), c.query["day"]?.toIntOrNull() ?: throw HttpError(400, "Missing day"))
            }
            match("GET", "api/sumo/basho/*/banzuke") -> { c.user(); sumo.roster(basho(), c.division()) }
            match("GET", "api/sumo/rikishi") -> { c.user(); sumo.roster(sumo.current(), c.division()) }
            match("GET", "api/sumo/rikishi/*") -> { c.user(); sumo.profile(id(3))!! }
            match("GET", "api/sumo/rikishi/*/versus/*") -> { c.user(); sumo.headToHead(id(3), id(5)) }
            else -> throw HttpError(404, "Not found: ${c.method} ${c.path}")
        }
    }

    private fun favs(a: Account) = favourites.getOrPut(a.id) { LinkedHashSet() }

    private fun userJson(a: Account): Json = obj("id" to a.id, "username" to a.username, "displayName" to a.username, "isOwner" to a.isOwner)

    private fun checkPassword(pw: String): String {
        if (pw.length < 6) throw HttpError(400, "The password needs at least 6 characters")
        return pw
    }

    private fun register(username: String, password: String): Json {
        if (!Regex("[A-Za-z0-9_.-]{3,32}").matches(username)) throw HttpError(400, "Usernames are 3–32 letters, digits, '.', '_' or '-'")
        if (accounts.any { it.username.equals(username, ignoreCase = true) }) throw HttpError(409, "That username is taken")
        checkPassword(password)
        // The first account registered is the owner.
        val a = Account(UUID.randomUUID().toString(), username, ByteArray(0), ByteArray(0), accounts.isEmpty(), Instant.now())
        setPassword(a, password)
        accounts += a
        return auth(a)
    }

    private fun login(username: String, password: String): Json {
        val a = accounts.find { it.username.equals(username, ignoreCase = true) }
        if (a == null || !matches(a, password)) throw HttpError(401, "Wrong username or password")
        return auth(a)
    }

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    private fun setPassword(a: Account, password: String) {
        a.salt = ByteArray(16).also { random.nextBytes(it) }
        a.hash = hash(password, a.salt)
    }

    private fun matches(a: Account, password: String) = java.security.MessageDigest.isEqual(hash(password, a.salt), a.hash)

    private fun newToken() = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun tokens(session: String): Pair<String, String> {
        val access = newToken(); val refresh = newToken()
        accessTokens[access] = Grant(session, System.currentTimeMillis() + settings.accessTokenSeconds * 1000)
        refreshTokens[refresh] = session
        return access to refresh
    }

    private fun auth(a: Account): Json {
        val session = UUID.randomUUID().toString()
        sessions[session] = a.id
        val (access, refresh) = tokens(session)
        return obj("accessToken" to access, "refreshToken" to refresh, "user" to userJson(a))
    }

    /** Rotates: the old refresh token dies and a new pair is issued for the same session. */
    private fun refresh(token: String): Json {
        val session = refreshTokens.remove(token) ?: throw HttpError(401, "Session expired, sign in again")
        val (access, refresh) = tokens(session)
        return obj("accessToken" to access, "refreshToken" to refresh)
    }

    private fun endSession(session: String) {
        sessions.remove(session)
        refreshTokens.values.removeAll { it == session }
        accessTokens.values.removeAll { it.session == session }
    }
}

/** `java … app.baseline.stub.StubServerKt [--port N] [--today YYYY-MM-DD] [--access-ttl S] [--version-code N] [--download-url U]` */
fun main(args: Array<String>) {
    val opts = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val d = StubSettings()
    val server = StubServer(StubSettings(
        port = opts["port"]?.toInt() ?: d.port,
        today = opts["today"]?.let(LocalDate::parse) ?: d.today,
        accessTokenSeconds = opts["access-ttl"]?.toLong() ?: d.accessTokenSeconds,
        versionCode = opts["version-code"]?.toInt() ?: d.versionCode,
        downloadUrl = opts["download-url"] ?: d.downloadUrl,
    )).start()
    println("Stand-in backend on ${server.baseUrl} (today ${server.settings.today})")
}
