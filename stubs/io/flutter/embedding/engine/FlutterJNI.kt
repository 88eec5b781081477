// Stand-in for the Flutter engine's JNI bridge: native log messages are recorded, not sent to an engine.
package io.flutter.embedding.engine

/** Calls into the Flutter engine. */
object FlutterJNI {
    /** The messages given to [a], oldest first. */
    val messages: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    /** Logs [message] through the engine's native logger. */
    @JvmStatic
    fun a(message: String) { messages.add(message) }
}
