package f8

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/** Start failure: the scanner was already started. */
class b_2 : Exception()

/** Start failure: the camera could not be opened. */
class e_2 : Exception()

/** Start failure: the device has no camera. */
class c0_2 : Exception()

/** Barcode event stream to Flutter; [a] is the listener's sink, null while nobody listens. */
class d_2(var a: EventChannel.EventSink? = null)

/** Device-orientation event stream to Flutter; [b] is the listener's sink, null while nobody listens. */
class g_2(var b: EventChannel.EventSink? = null)

/** Scanner plug-in state; [k] is the pending analyze-image reply, answered once. */
class v_2(var k: MethodChannel.Result? = null)
