/*
 * Keeps the session's access and refresh tokens, display name and owner flag in an encrypted
 * preferences file, and wraps every read and write so that storage errors become null, false or a
 * silent no-op. At construction it tries to open the encrypted file. If that fails, it deletes
 * both the file and the master key and tries again. Only if the retry also fails does it fall back
 * to an unencrypted private file. Login state depends on the refresh token alone.
 */
package app.baseline.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.KeyStore

/**
 * Secure token storage backed by EncryptedSharedPreferences.
 */
class TokenStore(context: Context) {

    /**
     * Built once at construction from the application context, so the store never holds a
     * shorter-lived context.
     */
    private val prefs: SharedPreferences = buildPrefs(context.applicationContext)

    private fun buildPrefs(context: Context): SharedPreferences {
        // Try the secure store; if the master key/file is corrupted, wipe and
        // retry, and as a last resort use plain prefs rather than crashing.
        return try {
            createEncrypted(context)
        } catch (e: Exception) {
            Log.w(TAG, "Secure prefs unreadable — resetting and retrying", e)
            // Deletes the file as well as the key, so the retry starts from an empty store and
            // does not try to decrypt old data with a new key.
            resetSecureStorage(context)
            try {
                createEncrypted(context)
            } catch (e2: Exception) {
                Log.e(TAG, "Secure prefs still failing — using plain fallback", e2)
                // Values written here are stored unencrypted, and tokens saved earlier in the
                // encrypted file cannot be seen from this file.
                context.getSharedPreferences(FALLBACK_PREFS, Context.MODE_PRIVATE)
            }
        }
    }

    private fun createEncrypted(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            PREFS,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /** Delete the encrypted prefs file and the (now-stale) keystore master key. */
    private fun resetSecureStorage(context: Context) {
        // Each deletion has its own runCatching, so a failure to delete the file still lets the
        // key deletion run.
        runCatching { context.deleteSharedPreferences(PREFS) }
        runCatching {
            val ks = KeyStore.getInstance("AndroidKeyStore")
            ks.load(null)
            ks.deleteEntry("_androidx_security_master_key_")
        }
    }

    var accessToken: String?
        get() = read(KEY_ACCESS)
        set(v) = write(KEY_ACCESS, v)

    var refreshToken: String?
        get() = read(KEY_REFRESH)
        set(v) = write(KEY_REFRESH, v)

    var displayName: String?
        get() = read(KEY_NAME)
        set(v) = write(KEY_NAME, v)

    var isOwner: Boolean
        get() = try { prefs.getBoolean(KEY_IS_OWNER, false) } catch (e: Exception) { false }
        set(v) { runCatching { prefs.edit().putBoolean(KEY_IS_OWNER, v).apply() } }

    /**
     * A stored access token with a missing or blank refresh token still counts as logged out.
     */
    val isLoggedIn: Boolean get() = !refreshToken.isNullOrBlank()

    fun save(access: String, refresh: String) {
        // Both tokens go through one editor, so apply() commits them together rather than one at a
        // time.
        runCatching {
            prefs.edit()
                .putString(KEY_ACCESS, access)
                .putString(KEY_REFRESH, refresh)
                .apply()
        }
    }

    fun clear() {
        // Removes every key, including the display name and owner flag, but only from the file
        // that prefs currently points at.
        runCatching { prefs.edit().clear().apply() }
    }

    // Every prefs access is guarded: reading secure storage can throw if the
    // keystore key was invalidated, and that must never crash the app.
    private fun read(key: String): String? =
        try { prefs.getString(key, null) } catch (e: Exception) { null }

    private fun write(key: String, v: String?) {
        // A null value removes the key, so setting a property to null erases it.
        runCatching { prefs.edit().putString(key, v).apply() }
    }

    private companion object {
        const val TAG = "TokenStore"
        const val PREFS = "app_secure_prefs"
        const val FALLBACK_PREFS = "app_secure_prefs_fallback"
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_NAME = "display_name"
        const val KEY_IS_OWNER = "is_owner"
    }
}
