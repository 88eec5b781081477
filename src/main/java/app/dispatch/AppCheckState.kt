/*
 * Models App Check token state: a token with its expiry, the two stored token kinds, a log tag,
 * and a holder for storage plus the cached token. A DEFAULT token round-trips through JSON with
 * the keys token and expireTimeMillis. fromRawToken keeps only the raw string and sets the expiry
 * to 0.
 */
package app.dispatch

import org.json.JSONException
import org.json.JSONObject

/** An App Check token and when it expires (epoch milliseconds; 0 when unknown). */
class AppCheckToken(val token: String, val expireTimeMillis: Long) {
    companion object {
        /** Rebuilds a DEFAULT token from its stored JSON; null when that JSON cannot be read. */
        @JvmStatic
        fun deserialize(value: String): AppCheckToken? = try {
            // getString and getLong throw JSONException when a key is missing or cannot be read as
            // that type, and the catch below turns this into null.
            JSONObject(value).let { AppCheckToken(it.getString("token"), it.getLong("expireTimeMillis")) }
        } catch (e: JSONException) {
            null
        }

        /** Wraps a raw token of unknown type; its expiry is unknown, so it counts as expired. */
        @JvmStatic
        fun fromRawToken(value: String) = AppCheckToken(value, 0)
    }
}

/** The kinds of stored App Check token. */
enum class TokenType { DEFAULT_APP_CHECK_TOKEN, UNKNOWN_APP_CHECK_TOKEN }

/** A log [tag]; [APP_CHECK] is App Check's. */
class LogTag(val tag: String) {
    companion object {
        @JvmField
        val APP_CHECK = LogTag("FirebaseAppCheck")
    }
}

/** App Check state: where its token is stored ([storage]) and the current token ([cachedToken]). */
class AppCheckState(preferences: e7.Provider) {
    val storage = Storage(preferences)
    var cachedToken: AppCheckToken? = null

    /** The stored App Check values; [preferences] supplies the SharedPreferences. */
    class Storage(val preferences: e7.Provider)
}
