// Stand-in for the Flutter Firebase Auth plug-in's registry, message values and reply (no Flutter engine).
package io.flutter.plugins.firebase.auth

import io.flutter.plugin.common.BasicMessageChannel

/** The auth plug-in; [l] holds the removal action of each listener registration it made. */
class e_2 {
    /** Removes every registration; the caller clears [l] afterwards. */
    fun c() = l.values.forEach(Runnable::run)

    companion object {
        @JvmField
        val l = HashMap<Any?, Runnable>()
    }
}

/** A phone MFA assertion from Dart: verification id [a] and SMS code [b]. */
class k1_2(@JvmField val a: String, @JvmField val b: String)

/** The plug-in's stores: MFA resolvers by id [c] and TOTP assertions by id [d]. */
object n_2 {
    @JvmField
    val c = HashMap<String, Any?>()

    @JvmField
    val d = HashMap<String?, Any?>()
}

/** One reply to Dart: a result goes first in [wrapped]; an error list is sent in its place. */
class s1_2(private val wrapped: ArrayList<Any?>, private val reply: BasicMessageChannel.Reply<Any?>) {
    fun success(result: Any?) {
        wrapped.add(0, result)
        reply.reply(wrapped)
    }

    fun a(error: ArrayList<Any?>) = reply.reply(error)
}

/** The plug-in's multi-factor host API; app.bridge.MultiHandler handles its messages. */
class t1_2
