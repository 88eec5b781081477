// Stand-in for the Flutter engine's platform channel interfaces; the engine (or a test) supplies the implementations.
package io.flutter.plugin.common

/** Method calls from Dart; only the reply interface is used here. */
class MethodChannel {
    /** Answers one method call. */
    interface Result {
        /**
         * Flutter's Result also has notImplemented(), which this stub leaves out.
         */
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }
}

/** Messages to and from Dart. */
class BasicMessageChannel<T> {
    fun interface MessageHandler<T> {
        fun onMessage(message: T, reply: Reply<T>)
    }

    fun interface Reply<T> {
        fun reply(reply: T)
    }
}

/** Event streams to Dart. */
class EventChannel {
    /** Receives the events of one stream. */
    interface EventSink {
        fun success(event: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }
}
