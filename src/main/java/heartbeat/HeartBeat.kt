/*
 * Decides once a day for each persistence key whether a GLOBAL heartbeat is due, keeps the last
 * day in SharedPreferences and packs the result with the user agent into a JSON header.
 * heartBeatCode both checks and records, so the first call on a new day returns GLOBAL and later
 * ones NONE.
 */
package heartbeat

import android.content.Context
import e7.Provider
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import org.json.JSONObject
import useragent.UserAgentSource

/** Which heartbeat a request carries. */
enum class HeartBeat(private val code: Int) {
    /**
     * These codes go into the header as numbers.
     */
    NONE(0), GLOBAL(2);

    fun code() = code
}

/** Marks a component that asks for heartbeats. */
interface HeartbeatConsumer

/** A source of heartbeat headers. */
interface HeartBeatSource

/** Tells whether a heartbeat is due. */
interface HeartBeatInfo

/** Remembers, per app, the day a heartbeat was last sent, so one GLOBAL heartbeat goes out a day. */
class HeartBeatController(
    val context: Context,
    val persistenceKey: String,
    val consumers: Set<Any?>,
    val userAgentProvider: Provider,
    val executor: Executor
) : HeartBeatSource, HeartBeatInfo {
    @Synchronized
    fun heartBeatCode(): HeartBeat {
        // The file name includes persistenceKey, so each key counts its days separately.
        val prefs = context.getSharedPreferences("FirebaseHeartBeat$persistenceKey", Context.MODE_PRIVATE)
        // Whole UTC days since the epoch, at 86,400,000 ms a day, so 172,800,000 ms is day 2 and
        // the day rolls over at UTC midnight.
        val today = System.currentTimeMillis() / 86_400_000
        // No day count after 1970 is -1, so the very first call returns GLOBAL.
        if (prefs.getLong("lastDay", -1) == today) return HeartBeat.NONE
        // apply updates the in-memory preferences at once and writes to disk later, and
        // @Synchronized stops two threads here from both seeing the old day.
        prefs.edit().putLong("lastDay", today).apply()
        return HeartBeat.GLOBAL
    }
}

typealias HeartbeatController = HeartBeatController

/** Builds the heartbeat header (kind 0): the due heartbeat's code and the user agent, as JSON. */
class HeartBeatCallable(private val controller: HeartBeatController, kind: Int) : Callable<String> {
    /**
     * Produces, for example, {"code":2,"agent":"…"}; a null agent drops the key, and each call
     * uses up that day's heartbeat.
     */
    override fun call(): String = JSONObject()
        .put("code", controller.heartBeatCode().code())
        .put("agent", (controller.userAgentProvider.get() as UserAgentSource?)?.userAgent())
        .toString()
}

/** A callback that acts on its input and returns nothing. */
typealias VoidCallback = (Any?) -> Void?
