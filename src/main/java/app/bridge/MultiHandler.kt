/*
 * Adapts one delegate object to many callback interfaces, covering camera frames, barcode
 * scanning, Flutter surfaces, component creation, CameraX shutdown, IME content commits, Firestore
 * index backfill and task continuations, multi-factor sign-in and zoom. Each instance holds only
 * its delegate and an integer kind, both fixed at construction. Each callback casts the delegate
 * to the type that callback needs, and several callbacks branch on kind to choose a behaviour. An
 * instance therefore only works for the callbacks whose cast matches its delegate; any other call
 * fails with ClassCastException. Some callbacks build new instances, such as kind 20 for a
 * repository deinit future, so control can pass from one instance to another.
 */
package app.bridge

import adapters.SwitchAdapter
import adapters.UserAgentPublisher
import android.content.ClipData
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.Log
import android.view.View
import appcore.AppInstance
import arch.MappingFunction
import authinternal.InternalAuthProvider
import authinternal.MultiFactorResolverImpl
import authinternal.ResolverContinuation
import authmodel.AuthResultCallback
import authmodel.MultiFactorAssertion
import authmodel.PhoneCredential
import authmodel.PhoneMultiFactorAssertion
import authmodel.TotpMultiFactorAssertion
import cameracore.AeState
import cameracore.AfState
import cameracore.AwbState
import cameracore.CameraInternal
import cameracore.CameraRepository
import cameracore.ImageAvailableListener
import cameracore.ImageReaderProxy
import cameracore.ZoomableControl
import camerax.AnalysisImage
import camerax.CameraXInstance
import camerax.CountingImageHandler
import camerax.ImageProxy
import camerax.RotationTracker
import camerax.SurfaceProvider
import camerax.SurfaceRequest
import checks.Preconditions
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldFilter
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.Transaction
import com.google.firebase.storage.StorageRegistrar
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions
import com.google.mlkit.vision.common.InputImage
import componentruntime.RestrictedContainer
import components.ComponentContainer
import components.ComponentFactory
import components.Qualified
import contentinfo.CompatContentInfoBuilder
import contentinfo.ContentInfoBuilder
import contentinfo.ViewContent
import coroutines.Job
import credentials.AuthCredentialsProvider
import docmodel.IndexOffset
import docmodel.MutableDocument
import docmodel.SnapshotVersion
import futureadapter.Completer
import futureadapter.FutureResolver
import futures.ListenableResult
import futureutil.AsyncFunction
import futureutil.ImmediateFuture
import heartbeat.HeartbeatConsumer
import heartbeat.HeartbeatController
import heartbeat.VoidCallback
import imageinfo.CaptureResultImageInfo
import inject.ComponentProvider
import inject.DeferredHandler
import inputcontent.InputContentWrapper
import inputcontentimpl.InputContentImpl
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugins.firebase.auth.MessageReply
import io.flutter.plugins.firebase.auth.MultiFactorResolverHostApi
import io.flutter.plugins.firebase.auth.PigeonPhoneMultiFactorAssertion
import io.flutter.view.TextureRegistry
import java.util.ArrayDeque
import java.util.Collections
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import lambdas.SwitchLambda
import mutations.Overlay
import mutations.PatchMutation
import protos.CommitResponse
import querycore.CoreTransaction
import querycore.Query
import querycore.ViewSnapshot
import remote.Datastore
import runnables.ScannerRunnable
import scanconfig.DetectionSpeed
import scanner.CameraClosedException
import scanner.CompletionAdapter
import scanner.FailureAdapter
import scanner.ScanResultHandler
import scanner.ScannerController
import scanner.SuccessAdapter
import scanner.ZoomHandler
import serialization.RemoteSerializer
import shared.Assertions
import shared.ImageConversions
import support.Logger
import support.Mapper
import support.Supplier
import surfaces.SurfaceCallback
import tasks.TaskRunnable
import util.BitmapFilters
import util.DebugLog
import util.DirectExecutors
import util.DocumentConversions
import util.ErrorWrapper
import util.FutureAdapters
import viewfilter.ViewPredicate
import widgets.ContentEditText

/**
 * The methods without a when on kind (matches, onSurfaceRequested, handle, onCommitContent, get,
 * onMessage, setZoom, apply) ignore kind and rely only on the delegate's runtime type.
 */
class MultiHandler(val delegate: Any, val kind: Int) :
    FutureResolver, ComponentFactory, Continuation<Any?, Any?>, Mapper, Supplier, AsyncFunction, MappingFunction,
    SurfaceProvider, ZoomSuggestionOptions.ZoomCallback, ImageAvailableListener,
    BasicMessageChannel.MessageHandler<Any?>, DeferredHandler, ViewPredicate {
    /**
     * Stores the surface producer as the delegate with kind 13, which is the delegate type
     * onSurfaceRequested casts to.
     */
    constructor(scanner: ScannerController, surfaceProducer: TextureRegistry.SurfaceProducer) : this(
        surfaceProducer,
        13
    )

    /**
     * Kind 18 counts and forwards every image. All other kinds keep only frames whose auto-focus,
     * exposure and white balance have settled, in a small newest-first deque.
     */
    override fun onImageAvailable(reader: ImageReaderProxy) {
        when (kind) {
            18 -> {
                val imageHandler = delegate as CountingImageHandler
                // The count is raised under the handler's own lock and before handleImage runs, so
                // it already includes the image being handled.
                synchronized(imageHandler.lock) {
                    imageHandler.imageCount++
                }
                imageHandler.handleImage(reader)
            }
            else -> {
                // Every kind other than 18 lands here and needs a RingBufferHolder delegate.
                val bufferHolder = delegate as RingBufferHolder
                try {
                    // acquireLatestImage can throw IllegalStateException, which the catch below
                    // handles. A null result means no image is ready, and the call does nothing.
                    val image = reader.acquireLatestImage()
                    if (image != null) {
                        val ringBuffer = bufferHolder.ringBuffer
                        val imageInfo = image.imageInfo()
                        var dropped: Any? = null
                        // Only CaptureResultImageInfo carries capture metadata. Any other image
                        // info gives null, and the check below then closes the frame.
                        val captureResult = if (imageInfo is CaptureResultImageInfo) {
                            imageInfo.captureResult
                        } else {
                            null
                        }
                        // Only frames with settled focus, exposure and white balance are buffered
                        if (captureResult == null || (captureResult.afState() != AfState.LOCKED_FOCUSED
                                    && captureResult.afState() != AfState.PASSIVE_FOCUSED
                                    || (captureResult.aeState() != AeState.CONVERGED
                                    || captureResult.awbState() != AwbState.CONVERGED))
                        ) {
                            // Rejected frames are closed at once, so they are not held past this
                            // callback.
                            image.close()
                        } else {
                            // All reads and writes of the deque happen under ringBuffer.lock, so
                            // concurrent callbacks cannot interleave the size check and the
                            // insert.
                            synchronized(ringBuffer.lock) {
                                // When the deque already holds three or more images, dequeueOldest
                                // runs before the push. For example, with [c, b, a] queued, d
                                // arrives, dequeueOldest is called, and d goes in front.
                                if ((ringBuffer.images as ArrayDeque<*>).size >= 3) {
                                    dropped = ringBuffer.dequeueOldest()
                                }
                                (ringBuffer.images as ArrayDeque<Any?>).addFirst(image)
                            }
                            // The image returned by dequeueOldest is closed outside the lock, and
                            // only when the buffer has a listener set.
                            if (ringBuffer.listener != null && dropped != null) {
                                (dropped as ImageProxy).close()
                            }
                        }
                    }
                } catch (e: IllegalStateException) {
                    // The failure is logged only when debug logging is on; either way the frame is
                    // skipped and the method returns normally.
                    if (DebugLog.isEnabled()) {
                        Log.e("CXCP", "Failed to acquire latest image")
                    }
                }
            }
        }
    }

    /**
     * Kind 7 tests a document against the delegate Query. Kind 8 is true when the filter finds at
     * least one matching field in the converted document. Every other kind passes the input to a
     * VoidCallback and returns its result as Void?.
     */
    fun applyFunction(input: Any?): Any? {
        when (kind) {
            7 -> return (delegate as Query).matches(input as MutableDocument)
            8 -> {
                val filter = delegate as FieldFilter
                val document = input as MutableDocument
                return !filter.matchingFields(DocumentConversions.convert(document)).isEmpty()
            }
            else -> return (delegate as VoidCallback).invoke(input) as Void?
        }
    }

    /**
     * Because isInstance also accepts subclasses, a view matches if it is an instance of any
     * listed class or a subclass of one. An empty array never matches.
     */
    override fun matches(view: View): Boolean {
        val classes = delegate as Array<Class<*>>
        for (type in classes) {
            if (type.isInstance(view)) {
                return true
            }
        }
        return false
    }

    /**
     * The callback is registered and the producer resized to the request's resolution before the
     * surface is read and handed to the request.
     */
    override fun onSurfaceRequested(request: SurfaceRequest) {
        val surfaceProducer = delegate as TextureRegistry.SurfaceProducer
        surfaceProducer.setCallback(SwitchAdapter(request, 12))
        val size = request.resolution
        surfaceProducer.setSize(size.width, size.height)
        val surface = surfaceProducer.surface
        // Each request gets a new single-thread executor for the provideSurface callback, and
        // SurfaceCallback is built with the same surface.
        request.provideSurface(surface, Executors.newSingleThreadExecutor(), SurfaceCallback(surface, 1))
    }

    /**
     * Kind 1 builds a HeartbeatController whose executor is looked up by the Qualified delegate.
     * Kind 9 delegates to StorageRegistrar.a. Every other kind returns the delegate itself as the
     * component.
     */
    override fun create(container: ComponentContainer): Any? {
        when (kind) {
            1 -> {
                val executorQualifier = delegate as Qualified
                val restricted = container as RestrictedContainer
                // Expects the container to be a RestrictedContainer; any other container type
                // fails the cast.
                return HeartbeatController(
                    restricted.get(Context::class.java) as Context,
                    (restricted.get(AppInstance::class.java) as AppInstance).persistenceKey(),
                    restricted.setOf(Qualified.unqualified(HeartbeatConsumer::class.java)),
                    restricted.getProvider(UserAgentPublisher::class.java),
                    restricted.getQualified(executorQualifier) as Executor
                )
            }
            9 -> {
                return StorageRegistrar.a(delegate as StorageRegistrar, container as RestrictedContainer)
            }
        }
        // Reached by every kind except 1 and 9, so the delegate object is the component.
        return delegate
    }

    /**
     * Kind 14 scans the frame with the controller's barcode scanner. Other kinds forward the frame
     * to a wrapped MultiHandler delegate, which may itself forward again.
     */
    fun analyze(image: AnalysisImage) {
        when (kind) {
            14 -> {
                val imageInfo = image.imageInfo
                val controller = delegate as ScannerController
                // When toImage returns null, the method does nothing further with the frame.
                val mediaImage = image.proxy.toImage()
                if (mediaImage != null) {
                    val speed = controller.detectionSpeed
                    val normal = DetectionSpeed.NORMAL
                    // In normal speed a frame is dropped while the previous one is still being scanned
                    if (speed == normal && controller.isProcessing) {
                        image.close()
                    } else {
                        if (speed == normal) {
                            // Setting the flag here makes later normal-speed frames hit the drop
                            // branch above until the flag is cleared again.
                            controller.isProcessing = true
                        }
                        // The ref lets ScanResultHandler reach the inverted bitmap; it stays null
                        // when the image is not inverted.
                        val bitmapRef = Ref.ObjectRef<Any?>()
                        val inputImage: InputImage
                        if (controller.invertImage) {
                            // Inversion works on a bitmap copy. The source bitmap is recycled
                            // right after inverting, and the inverted one is kept in bitmapRef.
                            val bitmap = ImageConversions.toBitmap(image)
                            bitmapRef.element = BitmapFilters.invert(bitmap)
                            bitmap.recycle()
                            inputImage = InputImage.fromBitmap(
                                bitmapRef.element as Bitmap, imageInfo.rotationDegrees()
                            )
                        } else {
                            // Without inversion the media image is scanned directly, with the same
                            // rotation passed through.
                            inputImage = InputImage.fromMediaImage(mediaImage, imageInfo.rotationDegrees())
                        }
                        val barcodeScanner: BarcodeScanner? = controller.barcodeScanner
                        // With no scanner, no task is started and no result handler is created.
                        if (barcodeScanner != null) {
                            val task: Task<*> = barcodeScanner.process(inputImage)
                            // One ScanResultHandler receives the frame, the input image and the
                            // bitmap ref, and it serves both the success and the failure listener.
                            val resultHandler = ScanResultHandler(controller, image, inputImage, bitmapRef)
                            task.addOnSuccessListener(SuccessAdapter(resultHandler, 0))
                                .addOnFailureListener(FailureAdapter(resultHandler, 0))
                        }
                        // detectionSpeed is read again after scanning starts. In normal speed a
                        // ScannerRunnable is posted to the main looper after detectionTimeout,
                        // which postDelayed treats as milliseconds.
                        if (controller.detectionSpeed == normal) {
                            Handler(Looper.getMainLooper()).postDelayed(
                                ScannerRunnable(
                                    controller,
                                    17
                                ), controller.detectionTimeout
                            )
                        }
                    }
                }
            }
            else -> {
                (delegate as MultiHandler).analyze(image)
            }
        }
    }

    /**
     * All three steps run while holding the credentials provider's monitor, so code that
     * synchronizes on the same object sees either none of them or all of them.
     */
    override fun handle(provider: ComponentProvider) {
        val credentialsProvider = delegate as AuthCredentialsProvider
        synchronized(credentialsProvider) {
            credentialsProvider.internalAuth = provider.get() as InternalAuthProvider
            credentialsProvider.refresh()
            credentialsProvider.internalAuth.addIdTokenListener(credentialsProvider.tokenListener)
        }
    }

    /**
     * Returns a label string; the actual outcome reaches the caller through the completer. Kind 0
     * completes on job completion, kind 16 shuts down CameraX, and every other kind stores the
     * completer in the repository.
     */
    override fun attachCompleter(completer: Completer): Any? {
        when (kind) {
            0 -> {
                (delegate as Job).invokeOnCompletion(SwitchLambda(completer, 11))
                return "Job.asListenableFuture"
            }
            16 -> {
                val cameraX = delegate as CameraXInstance
                // The initializer is shut down first. The rotation tracker is reset only if its
                // lazy holder was already initialized, so shutdown never creates a tracker just to
                // disable it.
                cameraX.initializer.shutdown()
                if (cameraX.rotationTrackerHolder.isInitialized()) {
                    val tracker = cameraX.rotationTrackerHolder.getValue() as RotationTracker
                    synchronized(tracker.lock) {
                        tracker.orientationListener.disable()
                        tracker.listeners.clear()
                        tracker.lastRotation = -1
                    }
                }
                val repository = cameraX.cameraRepository
                // The future is picked under the repository lock. An empty repository reuses any
                // pending deinit future or falls back to NULL_FUTURE. A non-empty one creates the
                // deinit future once and stores it, so later calls share it.
                val future = synchronized(repository.lock) {
                    val empty = repository.cameras.isEmpty()
                    var pending = repository.deinitFuture
                    if (empty) {
                        if (pending == null) {
                            pending = ImmediateFuture.NULL_FUTURE
                        }
                    } else {
                        if (pending == null) {
                            // MultiHandler(repository, 20) falls into the else branch of
                            // attachCompleter, which stores the completer in
                            // repository.deinitCompleter.
                            pending = FutureAdapters.getFuture(MultiHandler(repository, 20))
                            repository.deinitFuture = pending
                        }
                        // Every camera is recorded as releasing before release starts. Each
                        // release future gets a CameraReleaseListener on a direct executor, and
                        // the map is then cleared. A second call therefore sees an empty map and
                        // returns the stored deinitFuture.
                        repository.releasingCameras.addAll(repository.cameras.values as Collection<CameraInternal>)
                        for (camera in repository.cameras.values as Collection<CameraInternal>) {
                            val releaseFuture = camera.release()
                            val onReleased = io.flutter.plugins.firebase.firestore.CameraReleaseListener(15, repository, camera)
                            releaseFuture.addListener(DirectExecutors.instance(), onReleased)
                        }
                        repository.cameras.clear()
                    }
                    pending
                }
                // TaskRunnable runs on the CameraX executor once the chosen future finishes,
                // receiving the same completer.
                val onShutdown = TaskRunnable(25, cameraX, completer)
                future.addListener(cameraX.executor, onShutdown)
                return "CameraX shutdownInternal"
            }
            else -> {
                // Reached with kind 20, as built above, and by any other kind not 0 or 16.
                val repository = delegate as CameraRepository
                synchronized(repository.lock) {
                    repository.deinitCompleter = completer
                }
                return "CameraRepository-deinit"
            }
        }
    }

    /**
     * Turns content committed by an input method into a receive-content call on the edit text.
     * Returns false only when the permission request fails or performReceiveContent returns
     * non-null.
     */
    fun onCommitContent(inputContentInfo: InputContentWrapper, flags: Int, bundle: Bundle?): Boolean {
        val editText = delegate as ContentEditText
        var extras = bundle
        val sdkInt = Build.VERSION.SDK_INT
        // Permission is requested only on SDK 25 and above when flag bit 1 is set. If
        // requestPermission throws, the content is not inserted and false is returned.
        if (sdkInt >= 25 && (flags and 1) != 0) {
            try {
                (inputContentInfo.impl as InputContentImpl).requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            val parcelable = (inputContentInfo.impl as InputContentImpl).unwrap() as Parcelable?
            extras = if (extras == null) {
                Bundle()
            } else {
                Bundle(extras)
            }
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable)
        }
        val contentImpl = inputContentInfo.impl as InputContentImpl
        // The clip holds a single item with the content URI, described by the content's
        // description.
        val data = ClipData(contentImpl.description(), ClipData.Item(contentImpl.contentUri()))
        val builder: ContentInfoBuilder
        // SDK 31 and above use SwitchAdapter as the builder. Older versions fill a
        // CompatContentInfoBuilder directly with the clip and source 2.
        if (sdkInt >= 31) {
            builder = SwitchAdapter(data, 2)
        } else {
            val compatBuilder = CompatContentInfoBuilder()
            builder = compatBuilder
            compatBuilder.clip = data
            compatBuilder.source = 2
        }
        builder.setLinkUri(contentImpl.linkUri())
        builder.setExtras(extras)
        // True only when performReceiveContent returns null.
        return ViewContent.performReceiveContent(editText, builder.build()) == null
    }

    /**
     * Runs one indexing pass within a document budget and returns how many documents it used. With
     * backfiller.maxDocuments = 50, a first group that changes 30 documents leaves 20 for the next group, and
     * the result is 50 minus whatever is left.
     */
    override fun get(): Any? {
        val backfiller = delegate as com.google.firebase.firestore.local.CompositeHolder
        val localStore = backfiller.primary as com.google.firebase.firestore.local.LocalStoreHolder
        val indexManager = localStore.localStore.indexManager
        // A group the index manager returns a second time ends the loop, so one call processes
        // each collection group at most once.
        val processedGroups = HashSet<String>()
        var remaining = backfiller.maxDocuments
        val maxDocuments = remaining
        while (remaining > 0) {
            val collectionGroup = indexManager.getNextCollectionGroupToUpdate()
            if (collectionGroup == null || processedGroups.contains(collectionGroup)) {
                break
            }
            Logger.debug("IndexBackfiller", "Processing collection: %s", collectionGroup)
            val groupIndexManager = localStore.localStore.indexManager
            val documentsView = (backfiller.secondary as com.google.firebase.firestore.local.LocalStoreHolder).localStore.localDocuments
            val existingOffset = groupIndexManager.getMinOffset(collectionGroup)
            // Reads at most the remaining budget of documents past the group's stored offset.
            val documents = documentsView.remoteDocumentCache
                .getAll(collectionGroup, existingOffset, remaining)
            // Overlays are fetched only when budget is left after the documents. With remaining 50
            // and 30 documents read, up to 20 overlays are requested.
            val overlays: MutableMap<Any?, Any?> = if (remaining - documents.size > 0) {
                documentsView.documentOverlayCache
                    .getOverlays(existingOffset.largestBatchId, remaining - documents.size, collectionGroup)
            } else {
                HashMap()
            }
            var largestBatchId = -1
            // An overlay whose key is not among the documents adds one: patch mutations bring the
            // cached remote document, any other mutation an invalid document. largestBatchId is
            // the maximum over all overlays and stays -1 when there are none.
            for (overlay in overlays.values as Collection<Overlay>) {
                if (!documents.containsKey(overlay.mutation.key)) {
                    val mutation = overlay.mutation
                    val key = mutation.key
                    documents.put(
                        key,
                        if (mutation is PatchMutation) {
                            documentsView.remoteDocumentCache.get(key)
                        } else MutableDocument.newInvalidDocument(key)
                    )
                }
                largestBatchId = Math.max(largestBatchId, overlay.largestBatchId)
            }
            // Overlays are filled in for every key before views are computed, with an empty set
            // passed as the third argument.
            documentsView.populateOverlays(overlays, documents.keys)
            val result = com.google.firebase.firestore.local.LocalDocumentsResult.fromOverlayedDocuments(
                largestBatchId, documentsView.computeViews(
                    documents, overlays, Collections.EMPTY_SET
                )
            )
            val changedDocuments = result.documents
            groupIndexManager.updateIndexEntries(changedDocuments)
            // The new offset starts from the existing one and moves to the largest offset among
            // the changed documents, as ordered by compareTo.
            val iterator = changedDocuments.iterator()
            var latestOffset = existingOffset
            while (iterator.hasNext()) {
                val candidate = IndexOffset.fromDocument((iterator.next() as Map.Entry<*, *>).value as MutableDocument)
                if (candidate.compareTo(latestOffset) > 0) {
                    latestOffset = candidate
                }
            }
            // Read time and key come from the latest offset. The batch id is the larger of the
            // result's and the stored one, so it never moves backwards.
            val newOffset = IndexOffset(
                latestOffset.readTime,
                latestOffset.documentKey,
                Math.max(result.largestBatchId, existingOffset.largestBatchId)
            )
            Logger.debug("IndexBackfiller", "Updating offset: %s", newOffset)
            groupIndexManager.updateCollectionGroup(collectionGroup, newOffset)
            // The budget shrinks by the number of changed documents, and the loop ends when it
            // reaches zero or below, or when no new group remains.
            remaining -= changedDocuments.size()
            processedGroups.add(collectionGroup)
        }
        return maxDocuments - remaining
    }

    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        val api = delegate as MultiFactorResolverHostApi
        val wrapped = ArrayList<Any?>()
        // Expects exactly this argument layout: index 0 is the resolver id, index 1 an optional
        // phone assertion, index 2 an optional TOTP assertion id.
        val args = message as ArrayList<Any?>
        val resolverId = args[0] as String
        val phoneAssertion = args[1] as PigeonPhoneMultiFactorAssertion?
        val totpAssertionId = args[2] as String?
        val result = MessageReply(wrapped, reply)
        val resolver = io.flutter.plugins.firebase.auth.MultiFactorStore.resolvers.get(resolverId) as MultiFactorResolverImpl?
        if (resolver == null) {
            result.error(ErrorWrapper.wrapError(Exception("Resolver not found")))
            return
        }
        val multiFactorAssertion: MultiFactorAssertion?
        if (phoneAssertion != null) {
            val credential = PhoneCredential.getCredential(phoneAssertion.verificationId, phoneAssertion.verificationCode)
            multiFactorAssertion = PhoneMultiFactorAssertion(credential)
        } else {
            multiFactorAssertion =
                io.flutter.plugins.firebase.auth.MultiFactorStore.assertions.get(totpAssertionId) as MultiFactorAssertion?
        }
        val instance = FirebaseAuth.getInstance(AppInstance.getInstance(resolver.appName))
        val session = resolver.session
        val user = resolver.user
        val app = instance.a
        val apiClient = instance.e
        Preconditions.checkNotNull(multiFactorAssertion)
        Preconditions.checkNotNull(session)
        val task: Task<*>
        // Both branches send a FinalizeMfaSignInRequest with the session's pending credential and
        // attach the resolver's user only when it is non-null. The phone branch calls
        // PhoneMfaSetup.prepare first and passes null as the third argument; the TOTP branch
        // passes instance.k.
        if (multiFactorAssertion is PhoneMultiFactorAssertion) {
            val pendingCredential = session.pendingCredential
            Preconditions.checkNotEmpty(pendingCredential)
            val callback = AuthResultCallback(instance)
            com.google.android.gms.internal.firebase_auth_api.PhoneMfaSetup.prepare()
            val request: com.google.android.gms.internal.firebase_auth_api.SignInRequest =
                com.google.android.gms.internal.firebase_auth_api.FinalizeMfaSignInRequest(multiFactorAssertion, pendingCredential, null)
            request.f(app)
            request.e = callback
            if (user != null) {
                request.d = user
            }
            task = apiClient.execute(request)
        } else {
            // Any assertion that is neither phone nor TOTP goes to throwIllegalArgument, and no
            // request is made.
            if (multiFactorAssertion !is TotpMultiFactorAssertion) {
                io.flutter.plugins.firebase.firestore.MultiCallback.throwIllegalArgument("multiFactorAssertion must be either PhoneMultiFactorAssertion or TotpMultiFactorAssertion.")
                return
            }
            val pendingCredential = session.pendingCredential
            Preconditions.checkNotEmpty(pendingCredential)
            val tenantId = instance.k
            val callback = AuthResultCallback(instance)
            val request: com.google.android.gms.internal.firebase_auth_api.SignInRequest =
                com.google.android.gms.internal.firebase_auth_api.FinalizeMfaSignInRequest(multiFactorAssertion, pendingCredential, tenantId)
            request.f(app)
            request.e = callback
            if (user != null) {
                request.d = user
            }
            task = apiClient.execute(request)
        }
        // The request task is continued with ResolverContinuation, and CompletionAdapter then
        // delivers the outcome to the reply.
        task.continueWithTask(ResolverContinuation(resolver, 2))
            .addOnCompleteListener(CompletionAdapter(result, 26))
    }

    /**
     * Returns false only when the controller has no camera. It returns true even when the camera
     * has no camera control and no zoom is applied.
     */
    override fun setZoom(zoomRatio: Float): Boolean {
        val zoomHandler = delegate as ZoomHandler
        try {
            val controller = zoomHandler.controller
            val zoom = zoomRatio.toDouble()
            val camera = controller.camera ?: throw CameraClosedException()
            val cameraControl = camera.cameraControl()
            if (cameraControl != null) {
                (cameraControl as ZoomableControl).setZoomRatio(zoom.toFloat())
            }
            return true
        } catch (e: CameraClosedException) {
            return false
        }
    }

    override fun then(task: Task<Any?>): Any? {
        when (kind) {
            // Kind 3 wraps a cached lookup. hasPendingWrites is true only for a present document
            // with local mutations, and the fourth snapshot argument is true.
            3 -> {
                val reference = delegate as com.google.firebase.firestore.DocumentReference
                val document = task.result as MutableDocument?
                val hasPendingWrites = document != null && document.hasLocalMutations()
                return com.google.firebase.firestore.DocumentSnapshot(reference.firestore, reference.key, document, true, hasPendingWrites)
            }
            4 -> {
                // Kind 4 builds a QuerySnapshot from the view snapshot, wrapping the core query in
                // a new Query bound to the same Firestore.
                val query = delegate as com.google.firebase.firestore.Query
                val firestore: FirebaseFirestore = query.firestore
                return QuerySnapshot(com.google.firebase.firestore.Query(query.query, firestore), task.result as ViewSnapshot, firestore)
            }
            5 -> {
                // Kind 5 turns a single-document transaction lookup into a snapshot. A failed task
                // rethrows its exception, and a result that is not exactly one document fails an
                // assertion.
                val firestore: FirebaseFirestore = (delegate as Transaction).firestore
                if (!task.isSuccessful) {
                    throw task.exception!!
                }
                val docs = task.result as List<*>
                if (docs.size != 1) {
                    throw Assertions.fail("Mismatch in docs returned from document lookup.")
                }
                val document = docs[0] as MutableDocument
                val snapshot: com.google.firebase.firestore.DocumentSnapshot
                // A found document gives a snapshot holding it, and a missing document gives one
                // with null data. Any other document type fails an assertion.
                if (document.isFoundDocument()) {
                    snapshot = com.google.firebase.firestore.DocumentSnapshot(firestore, document.key, document, false, false)
                } else {
                    if (!document.isNoDocument()) {
                        throw Assertions.fail(
                            "BatchGetDocumentsRequest returned unexpected document type: "
                                    + MutableDocument::class.java.canonicalName
                        )
                    }
                    val key = document.key
                    snapshot = com.google.firebase.firestore.DocumentSnapshot(firestore, key, null, false, false)
                }
                return snapshot
            }
            22 -> {
                // Kind 22 records the version of each document the transaction reads, using
                // SnapshotVersion.NONE for missing ones, and returns the task unchanged. A failed
                // task skips the recording.
                val transaction = delegate as CoreTransaction
                if (task.isSuccessful) {
                    for (document in task.result as List<MutableDocument>) {
                        val readVersions = transaction.readVersions
                        val isFound = document.isFoundDocument()
                        val key = document.key
                        val docVersion: SnapshotVersion
                        if (isFound) {
                            docVersion = document.version
                        } else {
                            if (!document.isNoDocument()) {
                                throw Assertions.fail("Unexpected document type in transaction: " + document)
                            }
                            docVersion = SnapshotVersion.NONE
                        }
                        // A key read again must carry the recorded version. For example, a first
                        // read at version 5 and a second at version 6 throws ABORTED, while a
                        // second read at version 5 is skipped.
                        if (readVersions.containsKey(key)) {
                            if (!(readVersions.get(key) as SnapshotVersion).equals(docVersion)) {
                                throw com.google.firebase.firestore.FirebaseFirestoreException(
                                    "Document version changed between two reads.",
                                    com.google.firebase.firestore.FirebaseFirestoreException.Code.ABORTED
                                )
                            }
                            continue
                        }
                        readVersions.put(key, docVersion)
                    }
                }
                return task
            }
            else -> {
                // Every kind not listed above decodes a commit response from the Datastore.
                val datastore = delegate as Datastore
                val serializer = datastore.serializer
                if (!task.isSuccessful) {
                    if (task.exception is com.google.firebase.firestore.FirebaseFirestoreException
                        && (task.exception as com.google.firebase.firestore.FirebaseFirestoreException).code
                        == com.google.firebase.firestore.FirebaseFirestoreException.Code.UNAUTHENTICATED
                    ) {
                        // An UNAUTHENTICATED failure invalidates the credentials token before the
                        // exception is rethrown.
                        datastore.credentials.invalidateToken()
                    }
                    throw task.exception!!
                }
                val response = task.result as CommitResponse
                val commitVersion = RemoteSerializer.decodeVersion(response.commitTime())
                val count = response.writeResultsCount()
                val results = ArrayList<Any?>(count)
                // Results keep the response's order, and each is decoded with the single commit
                // version decoded above.
                for (index in 0 until count) {
                    results.add(RemoteSerializer.decodeMutationResult(response.writeResult(index), commitVersion))
                }
                return results
            }
        }
    }

    /**
     * Invokes the SwitchLambda delegate with the input and returns its result cast to
     * ListenableResult?.
     */
    override fun apply(input: Any?): ListenableResult? {
        return (delegate as SwitchLambda).invoke(input) as ListenableResult?
    }
}
