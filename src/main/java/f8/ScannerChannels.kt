package f8

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/** Start failure: the scanner was already started. */
class AlreadyStartedException : Exception()

/** Start failure: the camera could not be opened. */
class CameraOpenException : Exception()

/** Start failure: the device has no camera. */
class NoCameraException : Exception()

/** Barcode event stream to Flutter; [a] is the listener's sink, null while nobody listens. */
class BarcodeStream(var a: EventChannel.EventSink? = null)

/** Device-orientation event stream to Flutter; [b] is the listener's sink, null while nobody listens. */
class OrientationStream(var b: EventChannel.EventSink? = null)

/** Scanner plug-in state; [k] is the pending analyze-image reply, answered once. */
class ScannerPlugin(var k: MethodChannel.Result? = null)
