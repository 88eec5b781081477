package c8

import io.flutter.plugin.common.MethodChannel

/** The reply of a pending scanner call. */
class PendingScannerCall(val b: MethodChannel.Result)
