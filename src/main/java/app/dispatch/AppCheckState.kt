package app.dispatch

import org.json.JSONException
import org.json.JSONObject

/** An App Check token and when it expires (epoch milliseconds; 0 when unknown). */
class a_2(val token: String, val expireTimeMillis: Long) {
    companion object {
        /** Rebuilds a DEFAULT token from its stored JSON; null when that JSON cannot be read. */
        @JvmStatic
        fun b(value: String): a_2? = try {
            JSONObject(value).let { a_2(it.getString("token"), it.getLong("expireTimeMillis")) }
        } catch (e: JSONException) {
            null
        }

        /** Wraps a raw token of unknown type; its expiry is unknown, so it counts as expired. */
        @JvmStatic
        fun a(value: String) = a_2(value, 0)
    }
}

/** The kinds of stored App Check token. */
enum class i { DEFAULT_APP_CHECK_TOKEN, UNKNOWN_APP_CHECK_TOKEN }

/** A log tag; [b] is App Check's. */
class j_2(val a: String) {
    companion object {
        @JvmField
        val b = j_2("FirebaseAppCheck")
    }
}

/** App Check state: where its token is stored ([c]) and the current token ([j]). */
class f_2(preferences: e7.b_2) {
    val c = Storage(preferences)
    var j: a_2? = null

    /** The stored App Check values; [a] supplies the SharedPreferences. */
    class Storage(val a: e7.b_2)
}
