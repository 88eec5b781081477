// Stand-in for the Flutter Firebase Auth plug-in's registry, message values and reply (no Flutter engine).
package io.flutter.plugins.firebase.auth

import io.flutter.plugin.common.BasicMessageChannel

/** The auth plug-in; [listenerRemovals] holds the removal action of each listener registration it made. */
class FlutterFirebaseAuthPlugin {
    /** Removes every registration; the caller clears [listenerRemovals] afterwards. */
    fun removeEventListeners() = listenerRemovals.values.forEach(Runnable::run)

    companion object {
        @JvmField
        val listenerRemovals = HashMap<Any?, Runnable>()
    }
}

/** A phone MFA assertion from Dart: its [verificationId] and SMS [verificationCode]. */
class PigeonPhoneMultiFactorAssertion(@JvmField val verificationId: String, @JvmField val verificationCode: String)

/** The plug-in's stores: MFA [resolvers] by id and TOTP [assertions] by id. */
object MultiFactorStore {
    @JvmField
    val resolvers = HashMap<String, Any?>()

    @JvmField
    val assertions = HashMap<String?, Any?>()
}

/** One reply to Dart: a result goes first in [wrapped]; an error list is sent in its place. */
class MessageReply(private val wrapped: ArrayList<Any?>, private val reply: BasicMessageChannel.Reply<Any?>) {
    fun success(result: Any?) {
        wrapped.add(0, result)
        reply.reply(wrapped)
    }

    fun error(error: ArrayList<Any?>) = reply.reply(error)
}

/** The plug-in's multi-factor host API; app.bridge.MultiHandler handles its messages. */
class MultiFactorResolverHostApi
