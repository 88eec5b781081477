package app.session

import io.flutter.plugin.common.MethodChannel

/** The reply a queued success is sent through. */
class QueuedReply(val result: MethodChannel.Result)
