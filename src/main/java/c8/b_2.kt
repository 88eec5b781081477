package c8

import io.flutter.plugin.common.MethodChannel

/** The reply of a pending scanner call. */
class b_2(val b: MethodChannel.Result)
