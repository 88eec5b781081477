/*
 * Runs one small job picked by an integer `kind`, casting `receiver` and `argument` to the types
 * that job expects. Kinds 0 through 28 each have their own branch, and any other value removes the
 * Firebase Auth plugin's event listeners. Each branch does one thing: it completes a
 * TaskCompletionSource, future or MethodChannel result, pushes a value to a Flutter event sink,
 * updates Firestore local storage, or steps camera state. Kind 25 hands off to `stopCamera`, which
 * tears down the camera pipeline and then completes its request. Because the class is a Runnable,
 * the thread that builds it need not be the thread that runs it, and some branches rely on the
 * running thread.
 */
package app.dispatch

import a0.ResourceTeardown
import android.content.SharedPreferences
import android.os.StrictMode
import android.util.Log
import androidx.fragment.app.FragmentActivity
import app.session.QueuedReply
import c.ComponentActivity
import c.OnBackPressedDispatcher
import ca.Handles
import ca.ReleasableHandle
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.SnapshotEvent
import com.google.firebase.firestore.SnapshotEventSender
import com.google.firebase.firestore.local.LocalPersistence
import com.google.firebase.firestore.local.LocalStore
import com.google.protobuf.ByteString
import f8.NoCameraException
import f8.ScannerPlugin
import h0.CameraBackend
import h0.CameraExecutor
import h0.CameraState
import h0.CameraStateHolder
import h0.CameraStateRecorder
import h0.CameraStateUpdate
import h0.CameraStep
import h0.TrackedCameraState
import io.flutter.embedding.engine.systemchannels.PlatformChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.firestore.MultiCallback
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.jvm.internal.Ref
import n0.ValueConsumer

/**
 * Runs one of several small tasks, chosen by [kind], on [receiver] with [argument].
 */
class TaskRunner(
    val kind: Int,
    val receiver: Any?,
    val argument: Any?
) : Runnable {

    /**
     * Stops the camera tracking, shuts down the camera executor and handler thread,
     * then completes the request.
     */
    private fun stopCamera() {
        // Casting `receiver` and `argument` comes before any teardown, so a wrong pair throws
        // ClassCastException and nothing is stopped.
        val reference = receiver as CameraBackend
        val request = argument as g1.CompletionRequest

        val camera = reference.g

        // Only the call that flips `j` from false to true runs this block. Later or concurrent
        // calls skip it and go straight to the executor and thread shutdown.
        if (!camera.j.getAndSet(/* newValue = */ true)) {
            val presentation = camera.e
            // `f` is cleared before the lock is taken. The resets of `c`, `e` and `d` happen
            // together under `b`, so other code that locks `b` never sees them half done.
            presentation.f = false
            synchronized(presentation.b) {
                presentation.c = null
                presentation.e = 0
                presentation.d.clear()
            }
            val collection = camera.f
            Log.i("PipePresenceSrc", "Stopping camera ID flow collection.")
            // The compare-and-set from true to false lets only one caller cancel and null out `i`,
            // even if collection was stopped elsewhere.
            if (collection.h.compareAndSet(/* expectedValue = */ true, /* newValue = */ false)) {
                collection.i?.cancel(/* cause = */ null)
                collection.i = null
            }
            // The resource release runs only when `camera.a.a()` returns true. Otherwise `a.value`
            // is never read or cast.
            if (camera.a.a()) {
                val value = camera.a.value as ResourceTeardown
                synchronized(value.c) {
                    // check throws IllegalStateException if this step already ran; d is set only
                    // after release() returns, inside the same lock.
                    check(!value.d)
                    (value.resource.current.get() as f0.CameraResource).release()
                    value.d = true
                }
            }
        }
        // This step runs on every call where `f` is non-null, whether or not the teardown above
        // ran. The executor `d` is shut down only if it is a CameraExecutor, and the lock plus the
        // `isShutdown` check stop two callers from shutting it down at once.
        if (reference.f != null) {
            val provider = reference.d
            if (provider is CameraExecutor) {
                synchronized(provider.a) {
                    if (!provider.b.isShutdown) {
                        provider.b.shutdown()
                    }
                }
            }
            reference.f.quit()
        }
        // The request is completed with null only after every earlier step returns. An exception
        // thrown above leaves it unset.
        request.set(null)
    }

    /**
     * Dispatches on `kind`. Each branch casts `receiver` and `argument` itself, so a pairing that
     * does not match the kind fails with ClassCastException inside this method.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // Reads the persisted App Check token back into `state`. Both the type and the
                // value strings must be present, or nothing is parsed.
                val state = receiver as AppCheckState
                val completion = argument as TaskCompletionSource<Any?>
                val storage = state.storage
                val tag = LogTag.APP_CHECK.tag
                val prefs = storage.preferences
                val tokenType = (prefs.get() as SharedPreferences)
                    .getString("com.google.firebase.appcheck.TOKEN_TYPE", null)
                val tokenValue = (prefs.get() as SharedPreferences)
                    .getString("com.google.firebase.appcheck.APP_CHECK_TOKEN", null)
                var token: AppCheckToken? = null
                if (tokenType != null && tokenValue != null) {
                    var unreachable = false
                    try {
                        // For example, a stored type "DEFAULT_APP_CHECK_TOKEN" goes through
                        // `deserialize`, "UNKNOWN_APP_CHECK_TOKEN" goes through `fromRawToken`,
                        // and any other constant only sets `unreachable`. Any
                        // IllegalArgumentException from this block, such as an unknown type name,
                        // removes both keys so the bad entry is not read again.
                        when (TokenType.valueOf(tokenType)) {
                            TokenType.DEFAULT_APP_CHECK_TOKEN -> token = AppCheckToken.deserialize(tokenValue)
                            TokenType.UNKNOWN_APP_CHECK_TOKEN -> token = AppCheckToken.fromRawToken(tokenValue)
                            else -> unreachable = true
                        }
                    } catch (e: IllegalArgumentException) {
                        Log.e(
                            tag,
                            "Failed to parse TokenType of stored token  with type [" + tokenType +
                                "] with exception: " + e.message,
                            null
                        )
                        (prefs.get() as SharedPreferences).edit()
                            .remove("com.google.firebase.appcheck.APP_CHECK_TOKEN")
                            .remove("com.google.firebase.appcheck.TOKEN_TYPE").apply()
                    }
                    if (unreachable) {
                        Log.e(tag, "Reached unreachable section in #retrieveAppCheckToken()", null)
                    }
                }
                // A token that is missing or failed to parse leaves `cachedToken` as it was. The
                // completion still succeeds with null, so waiters learn only that loading
                // finished.
                if (token != null) {
                    state.cachedToken = token
                }
                completion.setResult(null)
            }
            // Sends `argument`, which may be any value, as the success reply of the queued reply's
            // result.
            1 -> (receiver as QueuedReply).result.success(argument)
            2 -> {
                val activity: ComponentActivity = receiver as FragmentActivity
                val observer = argument as OnBackPressedDispatcher
                // Registers the observer on the activity's lifecycle. The activity is cast to
                // ComponentActivity to reach `lifecycle`.
                activity.lifecycle.addObserver(c.ActivityObserver(0, observer, activity))
            }
            3 -> {
                val first = receiver as Ref.ObjectRef<*>
                val second = argument as Ref.ObjectRef<*>
                // Releases both handles in order, `first` then `second`.
                Handles.release(first.element as ReleasableHandle)
                Handles.release(second.element as ReleasableHandle)
            }
            4 -> {
                // Forwards the list, which may be null, to `handler.b` as a success value.
                val handler = receiver as c8.PendingScannerCall
                val items = argument as ArrayList<*>?
                handler.b.success(items)
            }
            5 -> {
                val firestore = receiver as FirebaseFirestore
                val completion = argument as TaskCompletionSource<Any?>
                // Only FirebaseFirestoreException failures reach the completion; any other exception
                // propagates out of run and leaves the task pending.
                try {
                    // Clears local persistence for the database identified by this instance's
                    // context, database id and persistence key.
                    LocalPersistence.clearPersistence(firestore.context, firestore.databaseId, firestore.persistenceKey)
                    completion.setResult(null)
                } catch (e: FirebaseFirestoreException) {
                    completion.setException(e)
                }
            }
            6 -> {
                // Pushes the snapshot event, which may be null, to the stream's sink as a success
                // event.
                val handler = receiver as SnapshotEventSender
                val snapshot = argument as SnapshotEvent?
                handler.stream.sink.success(snapshot)
            }
            7 -> {
                // Saves the bundle metadata through the store's bundle cache.
                val store = receiver as LocalStore
                val document = argument as p6.BundleMetadata?
                store.bundleCache.saveBundleMetadata(document)
            }
            8 -> {
                val store = receiver as LocalStore
                // Stores the token bytes, possibly null, as the mutation queue's last stream
                // token.
                val bytes = argument as ByteString?
                store.mutationQueue.lastStreamToken = bytes
            }
            9 -> {
                val owner = receiver as com.google.firebase.firestore.local.CompositeHolder
                val item = argument
                // A null item fails here, before the lock is taken, so none of the three
                // collections is touched.
                i4.Preconditions.checkNotNull(item)
                // The item is removed from the map, the queue and the shared registrations while
                // holding the storage task's sync object, so code that locks the same object sees
                // all three removals or none.
                synchronized((owner.primary as com.google.firebase.storage.StorageTask).syncObject) {
                    (owner.d as HashMap<Any?, Any?>).remove(item)
                    (owner.c as ConcurrentLinkedQueue<Any?>).remove(item)
                    m7.Registrations.SHARED.remove(item)
                }
            }
            10 -> {
                // A null source yields an empty set.
                val source = receiver as j0.CameraIdGroup?
                val target = argument as CameraStateHolder
                val set: MutableSet<Any?> = HashSet()
                if (source != null) {
                    set.addAll(source.ids)
                }
                // The collected set is not used further; only the type of the state is checked.
                target.state as TrackedCameraState
            }
            // Posts the value, which may be null, to the latest-value holder.
            11 -> (receiver as ca.LatestValue).post(argument as da.PostedValue?)
            12 -> {
                val provider = receiver as f6.OptionalProvider
                val supplied = argument as e7.Provider?
                if (provider.delegate === f6.OptionalProvider.EMPTY_PROVIDER) {
                    val handler = synchronized(provider) {
                        val current = provider.handler
                        provider.handler = null
                        provider.delegate = supplied
                        current
                    }
                    handler.handle(supplied)
                } else {
                    MultiCallback.reportFailure("provide() can be called only once.")
                }
            }
            13 -> {
                val lazySet = receiver as f6.LazySet
                val supplied = argument as e7.Provider
                // While `b` is null, providers are queued in `a` unresolved. Once `b` exists, each
                // provider is resolved at once with `get()` and its value added. The lock keeps
                // this switch from being seen half done.
                synchronized(lazySet) {
                    if (lazySet.b == null) {
                        lazySet.a.add(supplied)
                    } else {
                        lazySet.b.add(supplied.get())
                    }
                }
            }
            14 -> {
                val handler = receiver as f8.BarcodeStream
                // A null sink means no listener, and the barcode value is dropped.
                val sink = handler.a
                sink?.success(argument)
            }
            15 -> {
                val handler = receiver as f8.BarcodeStream
                val message = argument as String?
                val sink = handler.a
                // Sends the message as an error on the sink under the code
                // "MOBILE_SCANNER_BARCODE_ERROR". If the sink is null, nothing is sent.
                sink?.error("MOBILE_SCANNER_BARCODE_ERROR", /* errorMessage = */ message, /* errorDetails = */ null)
            }
            16 -> {
                val handler = receiver as f8.OrientationStream
                val orientation = argument as PlatformChannel.DeviceOrientation?
                val sink = handler.b
                // The orientation, which may be null, is serialized before it is sent, and only
                // when a sink is present.
                sink?.success(h8.Orientations.serialize(orientation))
            }
            17 -> {
                val result = receiver as MethodChannel.Result
                val info = argument as g8.ScannerStartInfo
                // Replies with a nested map. For example, a width of 1280 and a height of 720
                // arrive as "size" with "width" 1280 and "height" 720, next to the texture id and
                // the camera facts.
                result.success(
                    mapOf(
                        "textureId" to info.g,
                        "size" to mapOf(
                            "width" to info.a,
                            "height" to info.b
                        ),
                        "naturalDeviceOrientation" to info.c,
                        "handlesCropAndRotation" to info.e,
                        "sensorOrientation" to info.d,
                        "currentTorchState" to info.f,
                        "numberOfCameras" to info.h,
                        "cameraDirection" to info.i,
                    )
                )
            }
            18 -> {
                val scanner = receiver as ScannerPlugin
                val barcodes = argument as List<*>?
                val pending = scanner.k
                // The pending result gets one reply, and `k` is then cleared, so later barcodes
                // cannot reply to the same MethodChannel.Result again.
                pending?.success(mapOf("name" to "barcode", "data" to barcodes))
                scanner.k = null
            }
            19 -> {
                val error = receiver as Exception?
                val result = argument as MethodChannel.Result
                // Maps known start failures to fixed error codes. A null error or any other
                // exception type gets the generic code.
                when (error) {
                    is f8.AlreadyStartedException -> result.error(
                        /* errorCode = */ "MOBILE_SCANNER_ALREADY_STARTED_ERROR",
                        /* errorMessage = */ "The scanner was already started.",
                        /* errorDetails = */ null
                    )
                    is f8.CameraOpenException -> result.error(
                        /* errorCode = */ "MOBILE_SCANNER_CAMERA_ERROR",
                        /* errorMessage = */ "An error occurred when opening the camera.",
                        /* errorDetails = */ null
                    )
                    is NoCameraException -> result.error(
                        /* errorCode = */ "MOBILE_SCANNER_NO_CAMERA_ERROR",
                        /* errorMessage = */ "No cameras available.",
                        /* errorDetails = */ null
                    )
                    else -> result.error(
                        /* errorCode = */ "MOBILE_SCANNER_GENERIC_ERROR",
                        /* errorMessage = */ "An unknown error occurred.",
                        /* errorDetails = */ null
                    )
                }
            }
            20 -> {
                val scanner = receiver as ScannerPlugin
                val message = argument as String?
                val pending = scanner.k
                // Same flow as kind 18, but it replies with an error, and `k` is cleared whether
                // or not a result was pending.
                pending?.error("MOBILE_SCANNER_BARCODE_ERROR", /* errorMessage = */ message, /* errorDetails = */ null)
                scanner.k = null
            }
            21 -> {
                val factory = receiver as g6.PriorityThreadFactory
                val task = argument as Runnable
                // Priority and StrictMode policy are set on whichever thread runs this Runnable,
                // before the task starts. A null policy leaves that thread's current policy in
                // place.
                android.os.Process.setThreadPriority(factory.priority)
                val policy = factory.threadPolicy
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy)
                }
                task.run()
            }
            22 -> {
                val callable = receiver as Callable<*>
                val future: g1.SettableFuture = (argument as f4.FutureCarrier).future
                try {
                    // The callable's value, or any Exception it throws, goes to the future. Errors
                    // that are not Exceptions escape `run` and leave the future unset.
                    future.set(callable.call())
                } catch (e: Exception) {
                    future.setException(e)
                }
            }
            23 -> {
                val executor = receiver as g6.LimitedExecutor
                val task = argument as Runnable
                val permits = executor.permits
                try {
                    // The `finally` block returns the permit and starts queued work even when the
                    // task throws. Releasing first lets the next queued task acquire the freed
                    // permit.
                    task.run()
                } finally {
                    permits.release()
                    executor.startQueued()
                }
            }
            24 -> {
                val listener = receiver as a8.CameraListener
                (argument as ValueConsumer).accept(listener)
            }
            25 -> stopCamera()
            26 -> {
                val first = receiver as CameraStep
                val second = argument as CameraStep?
                first.run()
                second?.run()
            }
            27 -> {
                val state = receiver as CameraState
                (argument as ValueConsumer).accept(state)
            }
            // Records the update, which may be null, on the recorder.
            28 -> (receiver as CameraStateRecorder).record(argument as CameraStateUpdate?)
            else -> {
                // Reached for every `kind` outside 0 to 28, so any unknown kind is handled as the
                // Firebase Auth listener removal.
                val auth = receiver as io.flutter.plugins.firebase.auth.FlutterFirebaseAuthPlugin
                val completion = argument as TaskCompletionSource<Any?>
                try {
                    // If removeEventListeners() throws, listenerRemovals is not cleared and the exception
                    // goes to the completion.
                    auth.removeEventListeners()
                    io.flutter.plugins.firebase.auth.FlutterFirebaseAuthPlugin.listenerRemovals.clear()
                    completion.setResult(null)
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }
        }
    }
}
