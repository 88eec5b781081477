/*
 * Holds a variant number and four untyped slots. Each variant turns the holder into a different
 * helper: a camera capture graph, an encrypted preferences store, a sorted-tree builder, an
 * action-mode adapter, a query-snapshot dispatcher, crypto parameter builders, a stored-user
 * parser, or a callback step in an auth, storage or Task chain. Each secondary constructor fixes
 * the variant and decides what goes into each slot. The methods and the overridden callbacks then
 * cast the slots back to the types their variant stored, and most callbacks branch on variantId. A
 * method that reads slots of another variant's shape fails at its first cast, so a holder should
 * only be used through the methods that match the constructor that made it.
 */
package app.session

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.hardware.camera2.CameraCharacteristics
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import android.util.Base64
import android.util.Log
import android.util.Size
import android.util.SparseArray
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem

import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import androidx.camera.core.internal.compat.quirk.LowMemoryQuirk

import com.google.android.gms.common.api.Status
import com.google.android.gms.internal.firebase_auth_api.AccountsApi
import com.google.android.gms.internal.firebase_auth_api.Aead
import com.google.android.gms.internal.firebase_auth_api.AeadId
import com.google.android.gms.internal.firebase_auth_api.AesCtrHmacAeadKey
import com.google.android.gms.internal.firebase_auth_api.AesCtrHmacAeadParameters
import com.google.android.gms.internal.firebase_auth_api.AesCtrParameters
import com.google.android.gms.internal.firebase_auth_api.AesGcmParameters
import com.google.android.gms.internal.firebase_auth_api.ApiCallback
import com.google.android.gms.internal.firebase_auth_api.AuthApi
import com.google.android.gms.internal.firebase_auth_api.AuthBackend
import com.google.android.gms.internal.firebase_auth_api.HashType
import com.google.android.gms.internal.firebase_auth_api.HmacParameters
import com.google.android.gms.internal.firebase_auth_api.HpkeParameters
import com.google.android.gms.internal.firebase_auth_api.KdfId
import com.google.android.gms.internal.firebase_auth_api.KemId
import com.google.android.gms.internal.firebase_auth_api.OutputPrefixes
import com.google.android.gms.internal.firebase_auth_api.ResponseCallback
import com.google.android.gms.internal.firebase_auth_api.SerializationRegistry
import com.google.android.gms.internal.firebase_auth_api.TokenReplyParser
import com.google.android.gms.internal.firebase_auth_api.Variant
import com.google.android.gms.internal.firebase_auth_api.WithdrawMfaRequest
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.recaptcha.RecaptchaAction
import com.google.firebase.auth.FirebaseAuth
import com.google.protobuf.MessageLite

import apps.App
import arrays.SimpleMap
import authmodel.AuthError
import authmodel.FactorInfo
import authmodel.PasskeyInfo
import authmodel.PhoneFactor
import authmodel.TotpFactor
import authuser.CryptoStore
import authuser.StoredUser
import authuser.TokenContinuation
import authuser.UserInfos
import authuser.UserMetadata
import blocks.Block
import capture.CameraSource
import capture.CaptureConfig
import capture.ImageOptions
import capture.ImageSource
import capture.Quirks
import capture.UseCaseOptions
import channels.Overflow
import checks.NullChecks
import config.Settings
import consumers.Consumer
import contexts.EmptyContext
import contracts.Handler
import edges.Edge
import emoji.Metadata
import emoji.MetadataNode
import errors.Errors
import executors.SerialExecutor
import flags.Options
import flatbuf.MetadataList
import flows.CallbackFlow
import futures.Futures
import imaging.FormatSurface
import imaging.NodeCallback
import imaging.ReaderHolder
import imaging.ReaderSurface
import jobs.CompletableResult
import jobs.Job
import jobs.JobKeys
import jobs.Scope
import keysets.KeyHandle
import lists.Lists
import listen.OnlineState
import listen.Query
import listen.QueryListener
import listen.QueryListeners
import listen.ViewSnapshot
import loader.LibraryLoader
import locks.SuspendLock
import logging.Logger
import menus.MenuItemWrapper
import menus.MenuModel
import menus.MenuWrapper
import items.CompatMenuItem
import modes.Mode
import modes.ModeWrapper
import options.ExecutorOptions
import options.NameOptions
import pipeline.CallbackSet
import pipeline.CloseAction
import pipeline.InputEdge
import preconditions.Conditions
import quirks.DeviceQuirks
import readers.ReaderAdapter
import recaptcha.TokenProvider
import shared.Logs
import shared.OptionUnpacker
import shared.Provider
import shared.Selector
import sources.Source
import storage.CompletionHandler
import storage.SyncManager
import storage.SyncResult
import storage.SyncTask
import support.Backups
import support.CallbackSets
import support.ChannelFactory
import support.ExecutorSource
import support.MainThread
import support.ReaderFactory
import support.StatusFactory
import boxes.Box
import text.Texts
import tree.BinaryCounter
import tree.BlackNode
import tree.EmptyNode
import tree.LinkedNode
import tree.NodeColor
import tree.RedNode
import tree.SortedTreeMap
import tree.TreeNode

import io.flutter.embedding.engine.FlutterJNI

import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.Objects
import java.util.concurrent.Executor

import javax.crypto.Cipher

import org.json.JSONException
import org.json.JSONObject

/**
 * variantId is set once and picks the branch in onError, onSuccess, onResponse, then and
 * onFailure. The four value slots are public and mutable, so builder setters and other classes can
 * fill them after construction. The primary constructor is private, so every holder is made
 * through one of the typed constructors below.
 */
class DynamicHolder private constructor(
    @JvmField
    val variantId: Int,
    @JvmField
    var primaryValue: Any?,
    @JvmField
    var secondaryValue: Any?,
    @JvmField
    var tertiaryValue: Any?,
    @JvmField
    var quaternaryValue: Any?,
) : ResultCallback, ResponseCallback, Continuation<Any?, Task<Any?>>, Handler {
    /**
     * Variant 26 builds a capture graph for one capture config. It leaves the config in
     * primaryValue, the shared CompositeHandler node in secondaryValue, the executor and quirk
     * state in tertiaryValue and the InputEdge in quaternaryValue. commitPending later reads the
     * node and the edge from these slots.
     */
    constructor(attribute: CaptureConfig, resolution: Size, cameraCharacteristics: CameraCharacteristics, effectMode: Boolean) : this(26, null, null, null, null) {
        MainThread.check()
        primaryValue = attribute
        // A config without an unpacker cannot be set up. The error names the config by its name
        // option, or by its toString when no name is set. If failWith returns, the throw still
        // ends construction, so streamStateObserver is non-null below.
        val streamStateObserver = attribute.retrieveOption(UseCaseOptions.UNPACKER_OPTION, null) as OptionUnpacker?
        if (streamStateObserver == null) {
            val optionId = attribute.toString()
            Errors.failWith(
                attribute.retrieveOption(NameOptions.NAME_OPTION, optionId) as String?,
                "Implementation is missing option unpacker for ",
            )
            throw NullPointerException()
        }
        val cameraInfoInternal = com.google.firebase.firestore.local.CompositeHolder()
        // The unpacker fills a fresh CompositeHolder from the config before anything else reads
        // it.
        streamStateObserver.unpack(attribute, cameraInfoInternal)
        cameraInfoInternal.f()
        // Callbacks created below share this node. Its tertiaryValue gets the edge, and its
        // primaryValue and secondaryValue get the reader holders for the primary and postview
        // surfaces.
        val videoSourceNode = CompositeHandler(23)
        secondaryValue = videoSourceNode
        // The config's executor option wins, and the default executor is used only when the option
        // is absent. requireNonNull rejects an option that is explicitly null.
        val mainScope = ExecutorSource.defaultExecutor()
        val executor = attribute.retrieveOption(
            ExecutorOptions.EXECUTOR_OPTION,
            mainScope,
        ) as Executor?

        Objects.requireNonNull(executor)

        // quirkState keeps three things: first is true when IncorrectJpegMetadataQuirk is present,
        // second is the executor, and third is the device quirk set itself.
        val opt = DeviceQuirks.QUIRKS
        val quirkState = StateTriple()
        // With LowMemoryQuirk present, the executor is wrapped in a SerialExecutor. Otherwise the
        // raw executor is kept.
        if (DeviceQuirks.QUIRKS.get(LowMemoryQuirk::class.java) != null) {
            quirkState.second = SerialExecutor(executor)
        } else {
            quirkState.second = executor
        }
        quirkState.third = opt
        quirkState.first = opt.contains(
            IncorrectJpegMetadataQuirk::class.java,
        )
        tertiaryValue = quirkState
        val formats = ArrayList<Int>()

        // A nonzero dual-output option requests formats 32 and 256 in that order. This gives
        // formats two entries, which is the only way isPostviewEnabled becomes true.
        val mirrorMode = attribute.retrieveOption(ImageOptions.DUAL_OUTPUT_OPTION, 0) as Int

        if (mirrorMode != 0) {
            formats.add(32)
            formats.add(256)
        } else {
            // Without dual output, an explicit buffer format option is used as given. Failing
            // that, the input format option picks the format.
            val format = attribute.retrieveOption(
                CaptureConfig.BUFFER_FORMAT_OPTION,
                null,
            ) as Int?
            if (format != null) {
                formats.add(format)
            } else {
                val imgFormat = attribute.retrieveOption(
                    ImageOptions.INPUT_FORMAT_OPTION,
                    null,
                ) as Int?
                val outputFormat = when {
                    // Only input formats 4101 and 32 are passed through. Any other value,
                    // including an unset option, falls to 256; for example, an input format of 35
                    // yields formats = [256].
                    imgFormat != null && imgFormat == 4101 -> {
                        4101
                    }
                    imgFormat != null && imgFormat == 32 -> {
                        32
                    }
                    else -> {
                        256
                    }
                }
                formats.add(outputFormat)
            }
        }
        // defaultImageFormat is separate from the formats list. It sizes the primary surface when
        // postview is off and tags every FormatSurface built below.
        val defaultImageFormat = attribute.inputFormat()
        val defaultTransformationMatrix =
            attribute.retrieveOption(
                CaptureConfig.UNSUPPORTED_OPTION,
                null,
            )
        // Any value under the unsupported option stops construction. The throw covers the case
        // where Errors.unsupported returns.
        if (defaultTransformationMatrix != null) {
            Errors.unsupported()
            throw NullPointerException()
        }
        val surfaceEffectNode = Edge()
        val videoCaptureNode = Edge()
        // The edge takes both Edge objects, so the consumers set on them at the end of this
        // constructor receive the edge's traffic.
        val newGraphEdge = InputEdge(
            resolution,
            defaultImageFormat,
            formats,
            effectMode,
            surfaceEffectNode,
            videoCaptureNode,
        )
        quaternaryValue = newGraphEdge
        // A node that already has an edge or a primary reader holder is refused. Setting
        // tertiaryValue only after this check keeps the graph from being wired twice onto one
        // node.
        Conditions.checkState(
            "CaptureNode does not support recreation yet.",
            videoSourceNode.tertiaryValue == null && videoSourceNode.primaryValue == null,
        )
        videoSourceNode.tertiaryValue = newGraphEdge
        val captureNode = CallbackSet()
        // This is true only from the dual-output branch above, because every other branch adds
        // exactly one format.
        val isPostviewEnabled = formats.size > 1
        val primarySettableSurface: ImageSource
        val postviewSettableSurface: ReaderSurface?
        val cameraEdge: NodeCallback
        // Without effect mode, the surfaces are ReaderSurfaces. With postview, the primary surface
        // is fixed at format 256 and the postview surface at 32, whatever defaultImageFormat is.
        // The capture callbacks of both surfaces join captureNode.
        if (!effectMode) {
            val primarySurface: ReaderSurface
            if (isPostviewEnabled) {
                primarySurface = ReaderSurface(
                    resolution.width,
                    resolution.height,
                    256,
                    4,
                )
                primarySettableSurface = primarySurface
                CallbackSets.add(
                    captureNode,
                    primarySurface.captureCallback,
                )
                postviewSettableSurface = ReaderSurface(
                    resolution.width,
                    resolution.height,
                    32,
                    4,
                )
                CallbackSets.add(
                    captureNode,
                    postviewSettableSurface.captureCallback,
                )
            } else {
                // With a single format, the one ReaderSurface uses defaultImageFormat, and only
                // its callback joins captureNode.
                primarySurface = ReaderSurface(
                    resolution.width,
                    resolution.height,
                    defaultImageFormat,
                    4,
                )
                primarySettableSurface = primarySurface
                CallbackSets.add(
                    captureNode,
                    primarySurface.captureCallback,
                )
                postviewSettableSurface = null
            }
            // The camera edge callback is tagged 1 here and 2 in effect mode. The node uses the
            // tag to tell the two set-ups apart.
            cameraEdge = NodeCallback(
                videoSourceNode,
                1,
            )
        } else {
            // Effect mode never builds a postview surface, even when formats has two entries.
            // captureNode also gets no surface callbacks in this branch.
            val surfaceRequest =
                ReaderFactory.create(
                    resolution.width,
                    resolution.height,
                    defaultImageFormat,
                    4,
                )
            primarySettableSurface = ReaderAdapter(surfaceRequest, 24)
            cameraEdge = NodeCallback(videoSourceNode, 2)
            postviewSettableSurface = null
        }
        // The edge gets the callback set in every branch, including the empty set from effect
        // mode.
        newGraphEdge.cameraCaptureCallback = captureNode
        // The surface is taken from whichever source was chosen above. requireNonNull stops
        // construction when the source has no surface yet.
        val surface = primarySettableSurface.surface

        Objects.requireNonNull(surface)
        Conditions.checkState(
            "The surface is already set.",
            newGraphEdge.primarySurface == null,
        )
        // The FormatSurface records resolution and defaultImageFormat for the primary surface.
        // commitPending later closes it.
        newGraphEdge.primarySurface = FormatSurface(
            surface!!,
            resolution,
            defaultImageFormat,
        )
        // commitPending reads this holder back from the node and hands it to the close action for
        // the primary surface.
        videoSourceNode.primaryValue = ReaderHolder(primarySettableSurface)
        // Image-available events from the primary source go to the node through MultiCallback tag
        // 12 on the callback executor.
        primarySettableSurface.setListener(
            io.flutter.plugins.firebase.firestore.MultiCallback(
                videoSourceNode,
                12,
            ),
            ExecutorSource.callbackExecutor(),
        )
        // The postview surface is wired only outside effect mode, because postviewSettableSurface
        // is null in effect mode.
        if (isPostviewEnabled && postviewSettableSurface != null) {
            val postviewSurface = postviewSettableSurface.surface
            Conditions.checkState(
                "The secondary surface is already set.",
                newGraphEdge.secondarySurface == null,
            )
            // The secondary FormatSurface is tagged with defaultImageFormat, not with the postview
            // reader's own format 32.
            newGraphEdge.secondarySurface = FormatSurface(
                postviewSurface,
                resolution,
                defaultImageFormat,
            )
            // The node's secondaryValue becomes the postview holder that commitPending passes to
            // close action 2.
            videoSourceNode.secondaryValue = ReaderHolder(
                postviewSettableSurface,
            )
            postviewSettableSurface.setListener(
                io.flutter.plugins.firebase.firestore.MultiCallback(
                    videoSourceNode,
                    12,
                ),
                ExecutorSource.callbackExecutor(),
            )
        }
        // The camera-side edge feeds the camera callback chosen above (tag 1 or 2). The other edge
        // always feeds tag 3.
        surfaceEffectNode.consumer = cameraEdge
        videoCaptureNode.consumer = NodeCallback(
            videoSourceNode,
            3,
        )
        val quirk = (quirkState.third as Quirks).get(
            IncorrectJpegMetadataQuirk::class.java,
        ) as IncorrectJpegMetadataQuirk?
    }

    /**
     * With the variant last, the first argument goes to quaternaryValue and the rest shift up one
     * slot. For example, (a, b, c, d, 5) gives primary b, secondary c, tertiary d and quaternary
     * a.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, variant: Int) : this(variant, second, third, fourth, first)

    /**
     * The boolean only selects this overload. The slots keep the argument order, so (a, b, c, d,
     * 5, true) gives primary a and quaternary d.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, variant: Int, ordered: Boolean) : this(variant, first, second, third, fourth)

    /**
     * Variant 6 serves MFA enrollment. The factor is in primaryValue, the callback in
     * secondaryValue, the token in tertiaryValue and the API in quaternaryValue; onResponse and
     * onFailure read them back in that layout.
     */
    constructor(api: AuthApi?, factor: FactorInfo?, token: String?, callback: ApiCallback?) : this(6, factor, callback, token, null) {
        Objects.requireNonNull(api)
        quaternaryValue = api
    }

    /**
     * Variant 7 serves MFA withdrawal. The factor id is in primaryValue, the callback in
     * secondaryValue and the token in tertiaryValue; onResponse sends them in the withdraw
     * request.
     */
    constructor(api: AuthApi?, token: String?, factorId: String?, callback: ApiCallback?) : this(7, factorId, callback, token, null) {
        Objects.requireNonNull(api)
        quaternaryValue = api
    }

    /**
     * Variant 17 is the second reCAPTCHA step that then() appends after a token request. The
     * provider is in primaryValue, the action in secondaryValue, the tenant in tertiaryValue and
     * the continuation in quaternaryValue.
     */
    constructor(tenant: String?, provider: TokenProvider, action: RecaptchaAction?, continuation: TokenContinuation?) : this(17, provider, action, tenant, continuation)

    /**
     * Variant 15 pairs a scope with a block. tertiaryValue holds a channel with capacity
     * Int.MAX_VALUE and quaternaryValue holds Box(6).
     */
    constructor(scope: Scope, fragment: androidx.fragment.app.Fragment, block: Block) : this(15, scope, block, null, null) {
        tertiaryValue = ChannelFactory.create(Int.MAX_VALUE, null, null, 6)
        quaternaryValue = Box(6)
        // A completion handler is registered only when the scope's context carries a Job. Without
        // one, nothing watches the scope for completion.
        val job = scope.context().get(JobKeys.JOB) as Job?
        if (job != null) {
            job.invokeOnCompletion(CompletionHandler(fragment, this))
        }
    }

    /**
     * Variant 27 starts with an empty set, a LibraryLoader and Options(11). Every other variant
     * number gets four empty HashMaps; for example, DynamicHolder(9) has four maps until
     * resetToDefault replaces tertiaryValue.
     */
    constructor(variant: Int) : this(variant, null, null, null, null) {
        when (variant) {
            27 -> {
                val loader = LibraryLoader()
                val options = Options(11)
                primaryValue = HashSet<Any?>()
                secondaryValue = loader
                tertiaryValue = options
            }
            else -> {
                primaryValue = HashMap<Any?, Any?>()
                secondaryValue = HashMap<Any?, Any?>()
                tertiaryValue = HashMap<Any?, Any?>()
                quaternaryValue = HashMap<Any?, Any?>()
            }
        }
    }

    /**
     * Variant 12 copies each of the registry's four maps into a new HashMap. Later puts on the
     * holder therefore leave the registry's maps unchanged.
     */
    constructor(source: SerializationRegistry) : this(
        12,
        HashMap(source.a),
        HashMap(source.b),
        HashMap(source.c),
        HashMap(source.d),
    )

    constructor(camera: CameraSource, selector: Selector, provider: Provider, settings: Settings) : this(20, camera, selector, provider, settings)

    /**
     * Variant 22 indexes glyph metadata. The metadata list goes in primaryValue, the root
     * MetadataNode in tertiaryValue and the typeface in quaternaryValue. secondaryValue gets a
     * char array with two chars per entry.
     */
    constructor(typeface: Typeface?, metadata: MetadataList) : this(22, metadata, null, MetadataNode(1024), typeface) {
        // offsetOf returns 0 for an absent field, which yields a count of 0. Otherwise the vector
        // is found through a relative offset: with offset 8 and position 100, vectorPos is 108. If
        // the int at 108 is 20, the vector starts at 128, and the int at 128 is the entry count.
        val listOffset = metadata.offsetOf(6)
        val count: Int
        if (listOffset != 0) {
            val vectorPos = listOffset + metadata.position
            val start = (metadata.buffer as ByteBuffer).getInt(vectorPos) + vectorPos
            count = (metadata.buffer as ByteBuffer).getInt(start)
        } else {
            count = 0
        }
        // Two chars per entry leaves room for a code point outside the Basic Multilingual Plane,
        // which needs a surrogate pair.
        secondaryValue = CharArray(count * 2)
        // The same field is read a second time, so entries equals count and every index written
        // below fits in the array.
        val entryOffset = metadata.offsetOf(6)
        val entries: Int
        if (entryOffset != 0) {
            val vectorPos = entryOffset + metadata.position
            val start = (metadata.buffer as ByteBuffer).getInt(vectorPos) + vectorPos
            entries = (metadata.buffer as ByteBuffer).getInt(start)
        } else {
            entries = 0
        }
        // Store each entry's id as chars and index it by its code points.
        for (index in 0 until entries) {
            val item = Metadata(this, index)
            val idTable = item.item()
            val idOffset = idTable.offsetOf(4)
            Character.toChars(
                if (idOffset != 0) (idTable.buffer as ByteBuffer).getInt(idOffset + idTable.position) else 0,
                secondaryValue as CharArray,
                index * 2,
            )
            val lengthTable = item.item()
            // The code point count comes from the vector at field 16 of the entry's table. An
            // entry with no code points fails the argument check before it is indexed.
            val lengthOffset = lengthTable.offsetOf(16)
            val codepointCount: Int
            if (lengthOffset != 0) {
                val vectorPos = lengthOffset + lengthTable.position
                val start = (lengthTable.buffer as ByteBuffer).getInt(vectorPos) + vectorPos
                codepointCount = (lengthTable.buffer as ByteBuffer).getInt(start)
            } else {
                codepointCount = 0
            }
            Conditions.checkArgument("invalid metadata codepoint length", codepointCount > 0)
            val root = tertiaryValue as MetadataNode
            // This length is read from the same field-16 vector. Since the check above requires it
            // to be at least 1, rangeLength - 1 is never negative.
            val rangeTable = item.item()
            val rangeOffset = rangeTable.offsetOf(16)
            val rangeLength: Int
            if (rangeOffset != 0) {
                val vectorPos = rangeOffset + rangeTable.position
                val start = (rangeTable.buffer as ByteBuffer).getInt(vectorPos) + vectorPos
                rangeLength = (rangeTable.buffer as ByteBuffer).getInt(start)
            } else {
                rangeLength = 0
            }
            root.put(item, 0, rangeLength - 1)
        }
    }

    /**
     * Variant 29 dispatches query snapshots. tertiaryValue holds the event listeners, and
     * secondaryValue maps each Query to its QueryListeners. The online state starts at UNKNOWN.
     */
    constructor(localStore: com.google.firebase.firestore.local.LocalStore) : this(29, null, null, null, null) {
        tertiaryValue = HashSet<Any?>()
        quaternaryValue = OnlineState.UNKNOWN
        primaryValue = localStore
        secondaryValue = HashMap<Any?, Any?>()
        // The holder registers itself in the local store's m field, so the store and the holder
        // point at each other.
        localStore.m = this
    }

    /**
     * The flag only selects this overload, and all four slots start null.
     */
    constructor(variant: Int, flag: Boolean) : this(variant, null, null, null, null)

    /**
     * Variant 2 is a pending secure-storage write. The value is in primaryValue, the callback in
     * secondaryValue, the key in tertiaryValue and the storage in quaternaryValue; onSuccess and
     * onError branch 2 read them back.
     */
    constructor(storage: SecureStorage, key: String?, value: String?, callback: PendingResult?) : this(2, value, callback, key, storage)

    /**
     * The block is built with this holder before the flow is created. The CallbackFlow combines it
     * with an empty context, capacity argument -2 and SUSPEND on overflow, and it is kept in
     * quaternaryValue.
     */
    constructor(source: Source, consumer: Consumer, job: Job) : this(4, source, consumer, job, null) {
        val block = Block(this, null, 1)
        val overflow = Overflow.SUSPEND
        val context = EmptyContext.INSTANCE
        quaternaryValue = CallbackFlow(block, context, -2, overflow)
    }

    /**
     * Variant 24 adapts an ActionMode.Callback. tertiaryValue collects the wrapped modes, and
     * quaternaryValue caches one wrapper per menu for createActionMenu.
     */
    constructor(context: Context?, callback: ActionMode.Callback?) : this(24, callback, context, ArrayList<Any?>(), SimpleMap(0))

    constructor(cipher: Cipher?) : this(28, null, cipher, null, null)

    /**
     * Variant 21 is the tree builder used by buildTree. addNode later uses tertiaryValue for the
     * first chained entry and quaternaryValue for the most recent one.
     */
    constructor(values: Map<Any?, Any?>, keys: List<Any?>) : this(21, keys, values, null, null)

    /**
     * Variant 14 runs a sync job once. awaitCompletion uses the lock and the result, and
     * runSuspend reads the copied pending list and the manager.
     */
    constructor(manager: SyncManager?, list: List<Any?>) : this(14, SuspendLock(), CompletableResult(), Lists.toMutable(list), manager)

    /**
     * This is the read side of encryptAndStore. It uses the SharedPreferences in secondaryValue
     * and the context and name in primaryValue and tertiaryValue. A value without the prefix is
     * returned as stored; a prefixed value is decrypted; a missing key gives null.
     */
    fun readEncryptedPref(key: String): String? {
        val localValue = (secondaryValue as SharedPreferences).getString(key, null)
        if (localValue != null) {
            if (localValue.startsWith("ENCRYPTED:")) {
                val keyManager = CryptoStore.getInstance(primaryValue as Context, tertiaryValue as String?)
                // The prefix is 10 characters long, so substring(10) leaves only the Base64 text
                // after the colon.
                val encryptedBase64 = localValue.substring(10)
                val aesGcmAeadManager = keyManager.keysetManager
                // Without a keyset manager, an encrypted value cannot be read, and null is
                // returned instead of the ciphertext.
                if (aesGcmAeadManager == null) {
                    Log.e("FirebearStorageCryptoHelper", "KeysetManager failed to initialize - unable to decrypt data")
                    return null
                }
                try {
                    // Locking the manager that was read above serialises this with
                    // encryptAndStore, which takes the same lock before using the keyset handle.
                    synchronized(aesGcmAeadManager) {
                        val handle = keyManager.keysetManager.getKeysetHandle()
                        // Decoding uses flag 2, the same flag encryptAndStore uses when encoding.
                        // Decryption passes null associated data, matching the encrypt call.
                        AuthBackend.registerAead()
                        val primitive = handle.primitive(AuthBackend.primitiveFactories, Aead::class.java) as Aead
                        return String(
                            primitive.decrypt(Base64.decode(encryptedBase64, 2), null),
                            StandardCharsets.UTF_8,
                        )
                    }
                } catch (e: GeneralSecurityException) {
                    // A bad key or tampered ciphertext shows up as GeneralSecurityException, and
                    // malformed Base64 shows up as IllegalArgumentException. Both are logged and
                    // give null rather than reaching the caller.
                    Logs.logError("Exception encountered while decrypting bytes:\n", e.message, "FirebearStorageCryptoHelper")
                    return null
                } catch (e: IllegalArgumentException) {
                    Logs.logError("Exception encountered while decrypting bytes:\n", e.message, "FirebearStorageCryptoHelper")
                    return null
                }
            }
            return localValue
        }
        return null
    }

    /**
     * Sets tertiaryValue to 16 whatever the variant.
     */
    fun resetToDefault() {
        when (variantId) {
            9 -> {
                tertiaryValue = 16
            }
            else -> {
                tertiaryValue = 16
            }
        }
    }

    /**
     * Builds styled text from the string in tertiaryValue, or returns null when there is none. The
     * attribute list in primaryValue adds ranged spans, then quaternaryValue adds a link over the
     * whole text and secondaryValue adds a locale over the whole text.
     */
    fun toSpannableString(): SpannableString? {
        if (tertiaryValue as String? == null) {
            return null
        }
        val result = SpannableString(tertiaryValue as String)
        val spans = primaryValue as List<*>?
        if (spans != null) {
            for (span in spans as List<io.flutter.view.StringAttribute>) {
                // Ordinal 0 marks a range to be read verbatim and ordinal 1 a range in another
                // locale. Attributes with any other ordinal add no span.
                when (span.type.ordinal) {
                    0 -> {
                        val simpleSSBuilder =
                            TtsSpan
                                .Builder<TtsSpan.Builder<*>?>(
                                    TtsSpan.TYPE_VERBATIM,
                                ).build()
                        result.setSpan(
                            simpleSSBuilder,
                            span.start,
                            span.end,
                            0,
                        )
                    }

                    // The attribute must be a LocaleStringAttribute here, or the cast fails.
                    1 -> {
                        val cast = span as io.flutter.view.LocaleStringAttribute
                        val locale = Locale.forLanguageTag(cast.locale)
                        result.setSpan(
                            LocaleSpan(locale),
                            span.start,
                            span.end,
                            0,
                        )
                    }
                }
            }
        }
        // A null or empty URL adds no link. For example, text "Hi there" with a URL gets one
        // URLSpan from 0 to 8.
        val url = quaternaryValue as String?
        if (url != null && url.isNotEmpty()) {
            result.setSpan(
                URLSpan(quaternaryValue as String?),
                0,
                (tertiaryValue as String?)!!.length,
                0,
            )
        }
        // The whole-text locale is applied after the per-range spans, so both can cover the same
        // characters.
        val locale = secondaryValue as String?
        if (locale != null && locale.isNotEmpty()) {
            val lang =
                Locale.forLanguageTag(
                    secondaryValue as String?,
                )
            result.setSpan(
                LocaleSpan(lang),
                0,
                (tertiaryValue as String?)!!.length,
                0,
            )
        }
        return result
    }

    /**
     * Returns a black subtree over keys[start, start + count), looking up each key's value in the
     * map. The middle key becomes the root and each side takes count / 2 keys, which covers the
     * range exactly only when count is odd. For example, count 7 from 0 puts key 3 at the root,
     * keys 0 to 2 on the left and keys 4 to 6 on the right. addNode passes counts of the form 2^k
     * - 1, so every level stays odd.
     */
    fun buildNode(start: Int, count: Int): TreeNode {
        val map = secondaryValue as Map<Any?, Any?>
        val keys = primaryValue as List<Any?>
        // Zero keys give the shared empty node and one key gives a leaf. These two cases end the
        // recursion.
        if (count == 0) {
            return EmptyNode.INSTANCE
        }
        if (count == 1) {
            val key = keys[start]
            return BlackNode(key, map[key], null, null)
        }
        val half = count / 2
        val middle = start + half
        val left = buildNode(start, half)
        val right = buildNode(middle + 1, half)
        val key = keys[middle]
        return BlackNode(key, map[key], left, right)
    }

    /**
     * Makes one chained entry for keys[index], with the subtree of the next runLength - 1 keys in
     * its last child slot. For example, runLength 4 at index 3 puts key 3 in the entry and keys 4
     * to 6 in a three-node subtree below it.
     */
    fun addNode(color: NodeColor, runLength: Int, index: Int) {
        val node = buildNode(index + 1, runLength - 1)
        val keys = primaryValue as List<Any?>
        val key = keys[index]
        val entry: LinkedNode = if (color == NodeColor.RED) {
            val map = secondaryValue as Map<Any?, Any?>
            RedNode(key, map[key], null, node)
        } else {
            val map = secondaryValue as Map<Any?, Any?>
            BlackNode(key, map[key], null, node)
        }
        // The first entry becomes both the head in tertiaryValue and the tail in quaternaryValue.
        // buildTree returns the head as the root.
        if (tertiaryValue as LinkedNode? == null) {
            tertiaryValue = entry
            quaternaryValue = entry
            return
        }
        // Later entries are attached to the current tail and then become the new tail, so entries
        // stay linked in the order addNode is called.
        val parent = quaternaryValue as LinkedNode
        parent.attach(entry)
        quaternaryValue = entry
    }

    /**
     * Tears down the capture graph that the variant-26 constructor built. Each surface is closed,
     * and once its close future completes, a CloseAction releases the matching reader holder on
     * the callback executor. It needs the constructor to have set the node and the primary
     * surface, or the null checks fail.
     */
    fun commitPending() {
        MainThread.check()
        val updatesAndPending = secondaryValue as CompositeHandler
        MainThread.check()
        val config = updatesAndPending.tertiaryValue as InputEdge
        Objects.requireNonNull(config)
        val currentGraph = updatesAndPending.primaryValue as ReaderHolder
        Objects.requireNonNull(currentGraph)
        // The postview holder is null when postview was off. Close action 2 then gets null.
        val retransformableGraph = updatesAndPending.secondaryValue as ReaderHolder?
        val primaryCaptureNode = config.primarySurface
        Objects.requireNonNull(primaryCaptureNode)
        // Closing comes first, and the listener is added to the same surface's close future. The
        // holder is released only after the surface has finished closing.
        primaryCaptureNode.close()
        val primaryInputEdge = config.primarySurface

        Objects.requireNonNull(primaryInputEdge)
        Futures
            .wrap(primaryInputEdge.closeFuture)
            .addListener(
                ExecutorSource.callbackExecutor(),
                CloseAction(currentGraph, 0),
            )

        // An extra surface, when present, is closed with action 1 and no holder.
        val postviewCaptureNode = config.extraSurface

        if (postviewCaptureNode != null) {
            postviewCaptureNode.close()
            Futures
                .wrap(config.extraSurface.closeFuture)
                .addListener(
                    ExecutorSource.callbackExecutor(),
                    CloseAction(
                        null,
                        1,
                    ),
                )
        }

        // The secondary surface is closed only in the two-format case, the same condition that
        // created it.
        if (config.formats.size > 1) {
            val sharedOutputEdge = config.secondarySurface
            if (sharedOutputEdge != null) {
                sharedOutputEdge.close()
                Futures
                    .wrap(
                        config.secondarySurface.closeFuture,
                    ).addListener(
                        ExecutorSource.callbackExecutor(),
                        CloseAction(
                            retransformableGraph,
                            2,
                        ),
                    )
            }
        }
    }

    /**
     * A non-empty pending list is run as a SyncTask inside the manager's transaction runner. A
     * null or empty list falls back to a plain refresh with false. Either result is pushed into
     * the manager's state, so the call must return a SyncResult.
     */
    suspend fun runSuspend() {
        val entityManager = quaternaryValue as SyncManager
        val pending = tertiaryValue as List<*>?
        val result = if (pending != null && !pending.isEmpty()) {
            val bundles = entityManager.transactionRunner()
            val eventForwarder = SyncTask(
                entityManager,
                this,
                null,
            )
            bundles.run(eventForwarder)
        } else {
            SyncManager.refresh(entityManager, false)
        }
        (quaternaryValue as SyncManager).state.update(result as SyncResult)
    }

    /**
     * Looks modes up by identity, not equals, so two equal but distinct modes get separate
     * wrappers. A new wrapper is appended and nothing is ever removed, so one list entry serves
     * each distinct mode.
     */
    fun getOrCreateHolder(mode: Mode): ModeWrapper {
        val list = tertiaryValue as ArrayList<ModeWrapper?>
        for (i in 0 until list.size) {
            val wrapper = list[i]
            if (wrapper != null && wrapper.mode === mode) {
                return wrapper
            }
        }
        // The wrapper is built with the context in secondaryValue, so this needs a variant-24
        // holder.
        val wrapper = ModeWrapper(secondaryValue as Context, mode)
        list.add(wrapper)
        return wrapper
    }

    /**
     * Reads no slot and only builds a path. On Android, mapLibraryName("flutter") gives
     * "libflutter.so", and getDir with mode 0 creates a private app directory for "lib" when it is
     * missing.
     */
    fun getNativeLibraryFile(context: Context): File {
        val nativeLibraryFileName = System.mapLibraryName("flutter")
        val fileDirectory = context.getDir("lib", 0)
        return File(
            fileDirectory,
            nativeLibraryFileName,
        )
    }

    fun logFormatted(format: String, vararg args: Any?) {
        // Locale.US keeps digits and separators the same whatever the device locale; for example,
        // "%.1f" with 1.5 gives "1.5" rather than "1,5".
        val message = String.format(Locale.US, format, *args)
        // The message is still built when quaternaryValue is null, but then it is not passed on.
        if (quaternaryValue as MessageLite? != null) {
            FlutterJNI.a(message)
        }
    }

    /**
     * The callback always receives the cached mode wrapper, while the menu item is wrapped fresh
     * on every call. A menu item that is not a CompatMenuItem fails the cast.
     */
    fun dispatchActionItem(
        mode: Mode,
        item: MenuItem,
    ): Boolean {
        val callback = primaryValue as ActionMode.Callback
        return callback.onActionItemClicked(
            getOrCreateHolder(mode),
            MenuItemWrapper(
                secondaryValue as Context,
                item as CompatMenuItem,
            ),
        )
    }

    /**
     * Menu wrappers are cached by menu in the SimpleMap, so repeated calls for the same menu pass
     * the same wrapper. The MenuModel cast runs only when a new wrapper is needed.
     */
    fun createActionMenu(
        mode: Mode,
        menu: Menu,
    ): Boolean {
        val callback = primaryValue as ActionMode.Callback
        val holder = getOrCreateHolder(mode)
        val map = quaternaryValue as SimpleMap
        var wrapper = map.get(menu) as Menu?
        if (wrapper == null) {
            wrapper =
                MenuWrapper(
                    secondaryValue as Context,
                    menu as MenuModel,
                )
            map.put(menu, wrapper)
        }
        return callback.onCreateActionMode(holder, wrapper)
    }

    /**
     * Sends each snapshot to the listeners of its query and records it as that query's last
     * snapshot. Snapshots for queries with no entry are dropped. notifyObservers runs at most once
     * per call, after all snapshots, and only if some listener returned true.
     */
    fun dispatchChanges(list: List<ViewSnapshot>) {
        var shouldNotify = false
        for (event in list) {
            val key = event.query
            val observer = (secondaryValue as HashMap<Query, QueryListeners>)[key]
            if (observer != null) {
                val snapshots = observer.listeners
                // The size is read once. Listeners added while dispatching are not reached in this
                // pass.
                val count = snapshots.size
                var index = 0
                while (index < count) {
                    val snapshot = snapshots[index]
                    index++
                    val typedSnapshot =
                        snapshot as QueryListener
                    if (typedSnapshot.onViewSnapshot(
                            event,
                        )
                    ) {
                        shouldNotify = true
                    }
                }
                // lastSnapshot is updated even when no listener reported a change.
                observer.lastSnapshot = event
            }
        }

        if (shouldNotify) {
            notifyObservers()
        }
    }

    /**
     * Each listener gets onEvent(null, null), which only signals that something changed; the data
     * comes from the snapshots.
     */
    fun notifyObservers() {
        val listeners = tertiaryValue as HashSet<com.google.firebase.firestore.EventListener>
        for (listener in listeners) {
            listener.onEvent(null, null)
        }
    }

    /**
     * Variant 0 handles a failed data migration. With resetOnError set, it deletes everything
     * using the handle in secondaryValue and passes the callback on. Without it, the callback in
     * primaryValue gets an error naming the algorithm from tertiaryValue, so that callback must be
     * non-null.
     */
    override fun onError(error: Exception) {
        when (variantId) {
            0 -> {
                val callback = primaryValue as ResultCallback?
                Log.e("FlutterSecureStorage", "Data migration failed: " + error.message, error)
                val storage = quaternaryValue as SecureStorage
                if (storage.options.resetOnError) {
                    Log.w("FlutterSecureStorage", "resetOnError is enabled. Deleting all data as fallback...")
                    storage.deleteAll(secondaryValue as KeyHandle?, callback)
                } else {
                    Log.e(
                        "FlutterSecureStorage",
                        "Set resetOnError=true to automatically delete data after migration failure.",
                    )
                    val message = Texts.concat(
                        "Migration failed after algorithm change (",
                        tertiaryValue as String?,
                        "). Enable resetOnError=true or call deleteAll().",
                    )
                    callback!!.onError(Exception(message, error))
                }
            }
            // Variant 1 handles a failed second biometric prompt and ends the migration through
            // the migration's own callback.
            1 -> {
                Log.e("FlutterSecureStorage", "Second biometric authentication failed for migration", error)
                (quaternaryValue as BiometricMigration).callback.onError(
                    Exception("Migration cancelled: Second biometric authentication failed", error),
                )
            }
            // Variant 2 passes the error of a pending write straight to its PendingResult.
            2 -> {
                (secondaryValue as PendingResult).onError(error)
            }
            else -> {
                // Every other variant treats the error as a failed key relocation and hands it to
                // the CompositeHandler in tertiaryValue.
                Log.e(
                    "FlutterSecureStorage",
                    "Authentication failed while relocating biometric app key (old location)",
                    error,
                )
                (tertiaryValue as CompositeHandler).onError(error)
            }
        }
    }

    /**
     * The response must be a TokenResponse, because its idToken is needed to build the follow-up
     * request for either variant.
     */
    override fun onResponse(response: com.google.android.gms.internal.firebase_auth_api.AuthResponse) {
        when (variantId) {
            6 -> {
                val tokenResponse = response as com.google.android.gms.internal.firebase_auth_api.TokenResponse
                // Variant 6 finishes MFA enrollment with the stored factor, the new id token and
                // the token from tertiaryValue. The callback in secondaryValue gets the outcome.
                val request = com.google.android.gms.internal.firebase_auth_api.FinalizeMfaEnrollmentRequest(
                    primaryValue as FactorInfo?,
                    tokenResponse.idToken,
                    tertiaryValue as String?,
                )
                (quaternaryValue as AuthApi).finalizeMfaEnrollment(request, secondaryValue as ApiCallback?)
            }
            else -> {
                // Any other variant withdraws the factor id in primaryValue. The reply is parsed
                // by TokenReplyParser, and the callback is wrapped in KeyHandle(17, this,
                // callback) before it reaches the backend.
                val tokenResponse = response as com.google.android.gms.internal.firebase_auth_api.TokenResponse
                val request = WithdrawMfaRequest(2, tokenResponse.idToken, tertiaryValue as String?, primaryValue as String?)
                val api = (quaternaryValue as AuthApi).value as AccountsApi
                val callback = KeyHandle(17, this, secondaryValue as ApiCallback?)
                val client = api.b
                AuthBackend.post(
                    client.l("/accounts/mfaEnrollment:withdraw", api.f),
                    request,
                    callback,
                    TokenReplyParser(),
                    client.b as Dispatcher,
                )
            }
        }
    }

    /**
     * Variant 0 reports a finished migration to the callback in primaryValue with a null result.
     */
    override fun onSuccess(result: Any?) {
        when (variantId) {
            0 -> {
                Log.i("FlutterSecureStorage", "Data migration completed successfully!")
                (primaryValue as ResultCallback).onSuccess(null)
            }
            // Variant 1 runs steps 4 to 8 of a biometric re-encryption once the second prompt has
            // succeeded. The entries in secondaryValue are encrypted with a cipher built from the
            // authenticated Cipher in primaryValue. Any exception before the callback ends the
            // migration through callback.onError.
            1 -> {
                Results.discard(result)
                val entries = secondaryValue as HashMap<*, *>
                val migration = quaternaryValue as BiometricMigration
                val callback = migration.callback
                val storage = migration.storage
                try {
                    Log.d("FlutterSecureStorage", "Step 4/8: Initializing current biometric cipher...")
                    val markers = migration.markers
                    val preferences = migration.preferences
                    val context = storage.context
                    val cipher = storage.cipherFactory.createCipher(storage.context, primaryValue as Cipher?)
                    // An empty map skips encryption but still runs the later steps, so the markers
                    // and cipher are switched even with no data.
                    if (entries.isEmpty()) {
                        Log.i("FlutterSecureStorage", "Step 5/8: No data to encrypt, skipping...")
                    } else {
                        Log.d(
                            "FlutterSecureStorage",
                            "Step 5/8: Encrypting all data with current biometric cipher...",
                        )
                        SecureStorage.encryptAll(entries, preferences, cipher)
                    }
                    Log.d("FlutterSecureStorage", "Step 6/8: Deleting backup after successful re-encryption...")
                    // The backup is deleted only after encryptAll returns. If encryption throws,
                    // the catch runs first and the backup stays in place.
                    Backups.delete(preferences, migration.backupKey, markers, storage.options.keyPrefix)
                    Log.d("FlutterSecureStorage", "Step 7/8: Updating algorithm markers to current...")
                    storage.updateAlgorithmMarkers(markers)
                    Log.d(
                        "FlutterSecureStorage",
                        "Step 8/8: Deleting old biometric AES key from Android KeyStore...",
                    )
                    // Old keys are removed only when a key is stored and biometrics are in use. A
                    // failed delete is logged and does not stop the migration.
                    if (storage.cipherFactory.hasStoredKey() && storage.options.usesBiometrics()) {
                        try {
                            storage.cipherFactory.keyFor(context).delete()
                            (tertiaryValue as com.it_nomads.fluttersecurestorage.ciphers.StorageCipher).deleteKey(context)
                            Log.d("FlutterSecureStorage", "Old key deleted from KeyStore")
                        } catch (e: Exception) {
                            Log.w("FlutterSecureStorage", "Failed to delete old key from KeyStore (may not exist)", e)
                        }
                    }
                    // The storage switches to the new cipher only after the markers are updated,
                    // just before success is reported.
                    storage.storageCipher = cipher
                    Log.i(
                        "FlutterSecureStorage",
                        "Biometric\u2192Biometric migration WITH BACKUP completed! Data now uses new biometric cipher.",
                    )
                    Log.i(
                        "FlutterSecureStorage",
                        "Migrated " + entries.size + " data items with new biometric algorithm.",
                    )
                    callback.onSuccess(null)
                } catch (e: Exception) {
                    Log.e("FlutterSecureStorage", "Failed to complete migration after second authentication", e)
                    callback.onError(e)
                }
            }
            // Variant 2 encrypts the value with the cipher it was given, stores it as Base64 under
            // the key and reports success. The value must be non-null.
            2 -> {
                val cipher = result as com.it_nomads.fluttersecurestorage.ciphers.StorageCipher
                val value = primaryValue as String?
                val key = tertiaryValue as String?
                val storage = quaternaryValue as SecureStorage
                val pending = secondaryValue as PendingResult
                try {
                    val editor = storage.preferences.edit()
                    editor.putString(key, Base64.encodeToString(cipher.encrypt(value!!.toByteArray(SecureStorage.CHARSET)), 0))
                    editor.apply()
                    pending.onSuccess(null)
                } catch (e: Exception) {
                    // shouldRetry decides whether one more attempt is made with the same cipher. A
                    // second failure, or a failure that is not retried, goes to the pending
                    // result.
                    if (SecureStorage.shouldRetry(storage, "write", key, e)) {
                        try {
                            val editor = storage.preferences.edit()
                            editor.putString(key, Base64.encodeToString(cipher.encrypt(value!!.toByteArray(SecureStorage.CHARSET)), 0))
                            editor.apply()
                            pending.onSuccess(null)
                        } catch (retryError: Exception) {
                            pending.onError(retryError)
                        }
                    } else {
                        pending.onError(e)
                    }
                }
            }
            else -> {
                // Every other variant recovers a key for relocation. The config is in
                // primaryValue, an authenticated decrypt Cipher in secondaryValue, the error
                // handler in tertiaryValue and the storage in quaternaryValue.
                Results.discard(result)
                val config = primaryValue as StorageConfig
                val storage = quaternaryValue as SecureStorage
                try {
                    val context = storage.context
                    val decryptCipher = secondaryValue as Cipher
                    val name = config.name()
                    // The preferences file is the config's override file when one is set,
                    // otherwise the file for the config's name.
                    val storedKey = context.getSharedPreferences(
                        (if (config.hasOverride()) config.overrideFile() else config.fileFor(name)).fileName(),
                        0,
                    ).getString("BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK", null)
                    // Throwing here routes a missing key through the same catch as a decryption
                    // failure, so the handler in tertiaryValue receives it.
                    if (storedKey == null) {
                        throw Exception("No biometric app key found to recover")
                    }
                    // The stored Base64 is decoded with flag 0 and decrypted in one doFinal call,
                    // giving the raw key bytes.
                    val keyBytes = decryptCipher.doFinal(Base64.decode(storedKey, 0))
                    val cipher = com.it_nomads.fluttersecurestorage.ciphers.KeyCipher.forConfig(context, config).wrappingCipher(context)
                    // The key bytes and the config's wrapping cipher continue in a
                    // CompositeHandler of kind 4, which runWithCipher invokes.
                    storage.runWithCipher(cipher, CompositeHandler(this, cipher, keyBytes, 4))
                } catch (e: Exception) {
                    Log.e("FlutterSecureStorage", "Failed to decrypt biometric app key during relocation", e)
                    (tertiaryValue as CompositeHandler).onError(e)
                }
            }
        }
    }

    /**
     * Double-checked run-once. The fast path skips the lock when the job is done, and the check is
     * repeated under the lock so that concurrent callers run runSuspend only once.
     */
    suspend fun awaitCompletion() {
        if ((secondaryValue as CompletableResult).isCompleted) {
            return
        }

        val lock = primaryValue as SuspendLock
        lock.acquire()
        try {
            // Re-check once the lock is held.
            if (!(secondaryValue as CompletableResult).isCompleted) {
                // If runSuspend throws, complete is skipped and the result stays open, so the next
                // caller retries the job.
                runSuspend()
                (secondaryValue as CompletableResult).complete(Unit)
            }
        } finally {
            // The lock is released in finally, so a failing run does not leave later callers
            // suspended.
            lock.release(null)
        }
    }

    /**
     * Builds an AES-CTR-HMAC key from the parameters in primaryValue, AES key material in
     * secondaryValue, HMAC key material in tertiaryValue and an optional id in quaternaryValue.
     * Each failed check reports through Errors.fail, and if that returns, the result is null.
     */
    fun buildAesCtrHmacKey(): AesCtrHmacAeadKey? {
        val paramsBuilder = primaryValue as AesCtrHmacAeadParameters?
        if (paramsBuilder != null) {
            val aesKeyBuilder = secondaryValue as AuthApi?
            if (aesKeyBuilder != null) {
                val hmacKeyBuilder = tertiaryValue as AuthApi?
                if (hmacKeyBuilder != null) {
                    // Each key's byte length must equal the size the parameters declare. For
                    // example, parameters with a 32-byte AES key and a 16-byte key fail with the
                    // AES size message.
                    if (paramsBuilder.aesKeySizeBytes ==
                        (aesKeyBuilder.value as com.google.android.gms.internal.firebase_auth_api.SecretBytes).bytes.size
                    ) {
                        if (paramsBuilder.hmacKeySizeBytes ==
                            (hmacKeyBuilder.value as com.google.android.gms.internal.firebase_auth_api.SecretBytes).bytes.size
                        ) {
                                // The id must be present exactly when the parameters require one.
                                // A required id that is missing, or an id given to parameters
                                // without the requirement, is rejected.
                                val error = if (paramsBuilder.hasIdRequirement() && quaternaryValue as Int? == null) {
                                    "Cannot create key without ID requirement with parameters " +
                                        "with ID requirement"
                                } else if (!(primaryValue as AesCtrHmacAeadParameters?)!!
                                        .hasIdRequirement() &&
                                    quaternaryValue as Int? != null
                                ) {
                                    "Cannot create key with ID requirement with parameters " +
                                        "without ID requirement"
                                } else {null}
                                if (error != null) {
                                    Errors.fail(error)
                                    return null
                                }
                            // Variant.g0 gets the empty prefix. Variant.f0 and Variant.e0 build a
                            // prefix from the id, so they depend on the id check above. Any other
                            // variant is reported and gives null.
                            val prefix =
                                        when (val variant = (primaryValue as AesCtrHmacAeadParameters?)!!.variant) {
                                            Variant.g0 -> OutputPrefixes.EMPTY_PREFIX
                                            Variant.f0 -> OutputPrefixes.legacyPrefix(quaternaryValue as Int?)
                                            Variant.e0 -> OutputPrefixes.tinkPrefix(quaternaryValue as Int?)
                                            else -> {
                                                io.flutter.plugins.firebase.firestore.MultiCallback.reportFailure(
                                                    "Unknown AesCtrHmacAeadParameters.Variant: " +
                                                        variant.toString(),
                                                )
                                                return null
                                            }
                                        }
                            return AesCtrHmacAeadKey(
                                primaryValue as AesCtrHmacAeadParameters?,
                                secondaryValue as AuthApi?,
                                tertiaryValue as AuthApi?,
                                prefix,
                                quaternaryValue as Int?,
                            )
                        } else {
                            Errors.fail("HMAC key size mismatch")
                            return null
                        }
                    } else {
                        Errors.fail("AES key size mismatch")
                        return null
                    }
                } else {
                    Errors.fail("Cannot build without key material")
                }
            } else {
                Errors.fail("Cannot build without key material")
            }
        } else {
            Errors.fail("Cannot build without parameters")
        }
        return null
    }

    /**
     * All four sizes and the variant must be set before parameters are built. They are checked in
     * the order key size, IV size, variant, tag size, and the first missing one is the one
     * reported; for example, a set key size with a null IV reports the IV even when the variant is
     * also missing.
     */
    fun buildAesGcmKey(): AesGcmParameters? {
        val localKeySize = primaryValue as Int?

        if (localKeySize != null) {
            val localIvSize = secondaryValue as Int?

            if (localIvSize != null) {
                val localVariant = quaternaryValue as Variant?

                if (localVariant != null) {
                    val localTagSize = tertiaryValue as Int?

                    if (localTagSize != null) {
                        return AesGcmParameters(
                            localKeySize,
                            localIvSize,
                            localTagSize,
                            localVariant,
                        )
                    }
                    Errors.fail("Tag size is not set")
                } else {
                    Errors.fail("Variant is not set")
                }
            } else {
                Errors.fail("IV size is not set")
            }
        } else {
            Errors.fail("Key size is not set")
        }
        return null
    }

    /**
     * The check order here is key size, variant, IV size, tag size, which differs from
     * buildAesGcmKey. The same gaps can therefore report a different message.
     */
    fun buildAesCtrKey(): AesCtrParameters? {
        val localKeySize = primaryValue as Int?

        if (localKeySize != null) {
            val localVariant = quaternaryValue as Variant?

            if (localVariant != null) {
                val localIvSize = secondaryValue as Int?

                if (localIvSize != null) {
                    val localTagSize = tertiaryValue as Int?

                    if (localTagSize != null) {
                        return AesCtrParameters(
                            localKeySize,
                            localIvSize,
                            localTagSize,
                            localVariant,
                        )
                    }
                    Errors.fail("Tag size is not set")
                } else {
                    Errors.fail("IV size is not set")
                }
            } else {
                Errors.fail("Variant is not set")
            }
        } else {
            Errors.fail("Key size is not set")
        }
        return null
    }

    /**
     * KEM, KDF, AEAD and variant are checked in that order. When the KEM is KemId.h, any KDF other
     * than KdfId.d is rejected with the X-Wing message before the parameters are built.
     */
    fun buildHpkeParams(): HpkeParameters? {
        val localKem = primaryValue as KemId?

        if (localKem != null) {
            val localKdf = secondaryValue as KdfId?

            if (localKdf != null) {
                val localAead = tertiaryValue as AeadId?

                if (localAead != null) {
                    val localVariant = quaternaryValue as Variant?

                    if (localVariant != null) {
                        if (localKem == KemId.h &&
                            secondaryValue as KdfId? !=
                            KdfId.d
                        ) {
                            Errors.fail(
                                "Only SHA256 KDF is supported with X-Wing KEM",
                            )
                            return null
                        }
                        return HpkeParameters(
                            primaryValue as KemId?,
                            secondaryValue as KdfId?,
                            tertiaryValue as AeadId?,
                            quaternaryValue as Variant?,
                        )
                    }
                    Errors.fail("HPKE variant is not set")
                } else {
                    Errors.fail("HPKE AEAD parameter is not set")
                }
            } else {
                Errors.fail("HPKE KDF parameter is not set")
            }
        } else {
            Errors.fail("HPKE KEM parameter is not set")
        }
        return null
    }

    /**
     * Continuation step for reCAPTCHA-protected calls. The variant decides whether a missing token
     * starts the token flow (16) or an invalid token triggers one refresh (every other variant).
     */
    @Suppress("UNCHECKED_CAST")
    override fun then(task: Task<Any?>): Task<Any?> {
        when (variantId) {
            16 -> {
                val action = primaryValue as RecaptchaAction?
                val auth = secondaryValue as FirebaseAuth?
                val apiKey = tertiaryValue as String?
                val config = quaternaryValue as TokenContinuation?

                if (task.isSuccessful) {
                    // On success, the result is re-wrapped in a completed task and passes through
                    // unchanged.
                    return Tasks.forResult(task.result)
                }

                val exception = task.exception
                NullChecks.checkNotNull(exception)
                val errorCodes: SparseArray<*> = com.google.android.gms.internal.firebase_auth_api.RecaptchaErrors.messages

                // Only an AuthError whose code ends in MISSING_RECAPTCHA_TOKEN starts the token
                // flow. Any other failure is logged and returned as a failed task.
                val shouldRetry = exception is AuthError && exception.errorCode.endsWith("MISSING_RECAPTCHA_TOKEN")
                if (shouldRetry) {
                    // Level 4 is Log.INFO, so the fallback is logged only when that tag allows
                    // info logging.
                    if (Log.isLoggable("RecaptchaCallWrapper", 4)) {
                        Log.i("RecaptchaCallWrapper", "Falling back to recaptcha enterprise flow for action " + action.toString())
                    }

                    // The token provider is created on demand and stored under the auth lock, then
                    // read back through v(). A provider that already exists is reused.
                    if (auth!!.v() == null) {
                        val resourceProvider = TokenProvider(auth.a, auth)
                        synchronized(auth) {
                            auth.l = resourceProvider
                        }
                    }

                    val resourceProvider = auth.v()
                    val executeTask =
                        resourceProvider.requestToken(
                            apiKey,
                            false,
                            action,
                        )
                    // The request runs the caller's continuation first. The new variant-17 holder
                    // then sees that continuation's result and can refresh the token once if the
                    // backend rejects it as invalid.
                    val configCheckTask = DynamicHolder(apiKey, resourceProvider, action, config)
                    val retriedExecuteTask = executeTask.continueWithTask(config!!) as Task<Any?>
                    return retriedExecuteTask.continueWithTask(configCheckTask)
                }

                Log.e("RecaptchaCallWrapper", "Initial task failed for action " + action + "with exception - " + exception!!.message)
                return Tasks.forException(exception)
            }
            else -> {
                val apiKey = tertiaryValue as String?

                if (!task.isSuccessful) {
                    val exception = task.exception
                    NullChecks.checkNotNull(exception)
                    val errorCodes: SparseArray<*> = com.google.android.gms.internal.firebase_auth_api.RecaptchaErrors.messages

                    // Only an AuthError whose code ends in INVALID_RECAPTCHA_TOKEN causes a
                    // refresh. Every other outcome, including success, returns the task as it
                    // came.
                    val shouldRetry = exception is AuthError && exception.errorCode.endsWith("INVALID_RECAPTCHA_TOKEN")
                    if (shouldRetry) {
                        if (Log.isLoggable("RecaptchaCallWrapper", 4)) {
                            Log.i("RecaptchaCallWrapper", "Invalid token - Refreshing Recaptcha Enterprise config and fetching new token for tenant $apiKey")
                        }

                        // The refresh passes true, and the new request continues only with the
                        // stored continuation, not with another holder. A second invalid token is
                        // therefore not retried.
                        val recaptchaClientImpl = primaryValue as TokenProvider
                        return recaptchaClientImpl.requestToken(
                            apiKey,
                            true,
                            secondaryValue as RecaptchaAction?,
                        )
                            .continueWithTask(quaternaryValue as TokenContinuation) as Task<Any?>
                    }
                }
                return task
            }
        }
    }

    /**
     * Validates HMAC parameters before building them. Missing values are checked in the order key
     * size, tag size, hash type, variant; then keys under 16 bytes and tags under 10 bytes throw,
     * and each hash type caps the tag size.
     */
    @Throws(GeneralSecurityException::class)
    fun buildHmacKey(): HmacParameters? {
        val builderKeySize = primaryValue as Int?
        if (builderKeySize != null) {
            val builderTagSize = secondaryValue as Int?
            if (builderTagSize != null) {
                val builderHashType = tertiaryValue as HashType?
                if (builderHashType != null) {
                    val builderVariant = quaternaryValue as Variant?
                    if (builderVariant != null) {
                        val keySize = builderKeySize
        if (keySize < 16) {
            throw InvalidAlgorithmParameterException(
                String.format(
                "Invalid key size in bytes %d; must be at least 16 bytes",
                    primaryValue as Int?,
                ),
            )
        }

        val hashType = builderHashType

        val tagSize = builderTagSize
        if (tagSize < 10) {
            throw GeneralSecurityException(
                String.format(
                    "Invalid tag size in bytes %d; must be at least 10 bytes",
                    tagSize,
                ),
            )
        }
        // Caps per hash type, taken from the messages: HashType.b 20, c 28, d 32, e 48, f 64
        // bytes. For example, hash type d with a 33-byte tag throws the SHA256 message, and any
        // other hash type is reported through Errors.fail.
        if (hashType ==
            HashType.b
        ) {
            if (tagSize > 20) {
                throw GeneralSecurityException(
                    String.format(
                    "Invalid tag size in bytes %d; can be at most 20 bytes for SHA1",
                        tagSize,
                    ),
                )
            }
        } else if (hashType ==
            HashType.c
        ) {
            if (tagSize > 28) {
                throw GeneralSecurityException(
                    String.format(
                    "Invalid tag size in bytes %d; can be at most 28 bytes for SHA224",
                        tagSize,
                    ),
                )
            }
        } else if (hashType ==
            HashType.d
        ) {
            if (tagSize > 32) {
                throw GeneralSecurityException(
                    String.format(
                    "Invalid tag size in bytes %d; can be at most 32 bytes for SHA256",
                        tagSize,
                    ),
                )
            }
        } else if (hashType ==
            HashType.e
        ) {
            if (tagSize > 48) {
                throw GeneralSecurityException(
                    String.format(
                    "Invalid tag size in bytes %d; can be at most 48 bytes for SHA384",
                        tagSize,
                    ),
                )
            }
        } else if (hashType ==
            HashType.f
        ) {
            if (tagSize > 64) {
                throw GeneralSecurityException(
                    String.format(
                    "Invalid tag size in bytes %d; can be at most 64 bytes for SHA512",
                        tagSize,
                    ),
                )
            }
        } else {
            Errors.fail(
                "unknown hash type; must be SHA256, SHA384 or SHA512",
            )
            return null
        }
                        // The constructor takes key size, tag size, variant and then hash type,
                        // which is a different order from the slots.
                        return HmacParameters(
                            primaryValue as Int?,
                            secondaryValue as Int?,
                            quaternaryValue as Variant?,
                            tertiaryValue as HashType?,
                        )
                    } else {
            Errors.fail("variant is not set")
        }
    } else {
        Errors.fail("hash type is not set")
    }
    } else {
                    Errors.fail("tag size is not set")
                }
            } else {
                    Errors.fail("key size is not set")
        }
        return null
    }

    /**
     * Rebuilds a stored user from its JSON form. A missing required field, an empty userInfos
     * array, or a parse failure of any of the four caught kinds is logged with the Logger tag in
     * quaternaryValue and gives null.
     */
    fun parseUser(obj: JSONObject): StoredUser? {
        try {
            // getString and getBoolean throw JSONException for an absent key, so these five fields
            // are required.
            val cachedTokenState = obj.getString("cachedTokenState")
            val applicationName = obj.getString("applicationName")
            val anonymous = obj.getBoolean("anonymous")
            val version = obj.getString("version")
            // "2" is used only when getString yields null. A present version string is kept as is.
            val userVersion = if (version != null) {
                version
            } else {
                "2"
            }
            val userInfos = obj.getJSONArray("userInfos")
            val pos: Int
            val userInfoCount = userInfos.length()
            // A user with no provider infos is not rebuilt.
            if (userInfoCount == 0) {
                return null
            }
            val userInfoArray = ArrayList<Any?>(userInfoCount)
            for (i in 0 until userInfoCount) {
                val userInfo =
                    UserInfos.fromJson(
                        userInfos.getString(i),
                    )
                userInfoArray.add(userInfo)
            }
            // The app is found by the stored application name, so the name must match an existing
            // app instance or the lookup may throw.
            val firebaseApp = App.getInstance(applicationName)
            val resultUser =
                StoredUser(
                    firebaseApp,
                    userInfoArray,
                )
            // An empty token state leaves cachedTokenState unset rather than parsing an empty
            // string.
            if (!TextUtils.isEmpty(cachedTokenState)) {
                resultUser.cachedTokenState = com.google.android.gms.internal.firebase_auth_api.TokenResponse.fromJson(cachedTokenState)
            }
            // Only a false flag is written. A true flag leaves whatever default StoredUser sets.
            if (!anonymous) {
                resultUser.anonymous = false
            }
            resultUser.version = userVersion
            if (obj.has("userMetadata")) {
                val userMetadataObj = obj.getJSONObject("userMetadata")
                val userMetadataObject = UserMetadata.fromJson(userMetadataObj)
                if (userMetadataObject != null) {
                    resultUser.metadata = userMetadataObject
                }
            }
            // Each factor is stored as a JSON string inside the array. Factors that are neither
            // phone nor totp add a null entry, so the list keeps the same length and order as the
            // JSON.
            if (obj.has("userMultiFactorInfo")) {
                val userMultiFactorInfoArray =
                    obj.getJSONArray("userMultiFactorInfo")
                if (userMultiFactorInfoArray != null) {
                    val userMultiFactorInfoList =
                        ArrayList<Any?>()
                    for (i in 0 until userMultiFactorInfoArray.length()) {
                        val userMultiFactorInfo =
                            userMultiFactorInfoArray.getString(i)
                        val baseObj = JSONObject(userMultiFactorInfo)
                        val factorIdKey = baseObj.optString("factorIdKey")
                        val info: Any? =
                            if ("phone" == factorIdKey) {
                                PhoneFactor.fromJson(baseObj)
                            } else if (Objects.equals(
                                    factorIdKey,
                                    "totp",
                                )
                            ) {
                                TotpFactor.fromJson(baseObj)
                            } else {
                                null
                            }
                        userMultiFactorInfoList.add(info)
                    }
                    resultUser.setMultiFactorInfo(
                        userMultiFactorInfoList,
                    )
                }
            }
            // Passkeys are parsed the same way, from JSON strings, and set as a list. The earlier
            // return and the final return give the same user.
            if (obj.has("passkeyInfo")) {
                val passkeyInfoArray = obj.getJSONArray("passkeyInfo")
                if (passkeyInfoArray != null) {
                    val passkeyList = ArrayList<Any?>()
                    pos = 0
                    for (i in pos until passkeyInfoArray.length()) {
                        val itemJson = passkeyInfoArray.getString(i)
                        val itemObj = JSONObject(itemJson)
                        val passkeyInfo = PasskeyInfo.fromJson(itemObj)
                        passkeyList.add(passkeyInfo)
                    }
                    resultUser.passkeys = passkeyList
                    return resultUser
                }
            }
            return resultUser
        } catch (e: JSONException) {
            // Log.wtf records the failure under the stored logger's tag. The caller only sees
            // null.
            Log.wtf((quaternaryValue as Logger).tag, e)
            return null
        } catch (e: ArrayIndexOutOfBoundsException) {
            Log.wtf((quaternaryValue as Logger).tag, e)
            return null
        } catch (e: IllegalArgumentException) {
            Log.wtf((quaternaryValue as Logger).tag, e)
            return null
        } catch (e: com.google.android.gms.internal.firebase_auth_api.ParseException) {
            Log.wtf((quaternaryValue as Logger).tag, e)
            return null
        }
    }

    /**
     * Sets the IV size to 12 bytes, one of the two values setIvSize accepts.
     */
    fun useDefaultIvSize() {
        secondaryValue = 12
    }

    /**
     * Only 12-byte and 16-byte IVs are accepted. Anything else throws and leaves secondaryValue
     * unchanged.
     */
    @Throws(GeneralSecurityException::class)
    fun setIvSize(ivSize: Int) {
        if (ivSize != 12 && ivSize != 16) {
            throw GeneralSecurityException(
                String.format(
                "Invalid IV size in bytes %d; acceptable values have 12 or 16 bytes",
                    ivSize,
                ),
            )
        }
        secondaryValue = ivSize
    }

    /**
     * This is the write side of readEncryptedPref. The UTF-8 bytes are encrypted, Base64-encoded
     * with flag 2 and saved under the key with the "ENCRYPTED:" prefix. When the keyset manager is
     * missing or encryption throws, nothing is written and the old value stays.
     */
    fun encryptAndStore(key: String, value: String) {
        val keyManager = CryptoStore.getInstance(primaryValue as Context, tertiaryValue as String?)
        NullChecks.checkNotNull(value)
        var encrypted: String? = null
        val aesGcmAeadManager = keyManager.keysetManager
        if (aesGcmAeadManager == null) {
            Log.e("FirebearStorageCryptoHelper", "KeysetManager failed to initialize - unable to encrypt data")
        } else {
            try {
                // The same lock as readEncryptedPref, so a write and a read do not use the keyset
                // handle at the same time.
                synchronized(aesGcmAeadManager) {
                    val handle = keyManager.keysetManager.getKeysetHandle()
                    AuthBackend.registerAead()
                    val bytes = (handle.primitive(AuthBackend.primitiveFactories, Aead::class.java) as Aead)
                        .encrypt(
                            value.toByteArray(StandardCharsets.UTF_8),
                            null,
                        )
                    encrypted = Base64.encodeToString(bytes, 2)
                }
            } catch (e: GeneralSecurityException) {
                Logs.logError("Exception encountered while encrypting bytes:\n", e.message, "FirebearStorageCryptoHelper")
            }
        }
        // apply() writes the preference asynchronously. A read right after this call in the same
        // process still sees the new value.
        encrypted?.let {
            val stored = "ENCRYPTED:$it"
            val prefs = secondaryValue as SharedPreferences
            prefs.edit().putString(key, stored).apply()
        }
    }

    /**
     * AES keys of 16, 24 or 32 bytes are accepted into primaryValue. Any other size throws before
     * the slot changes.
     */
    @Throws(InvalidAlgorithmParameterException::class)
    fun setKeySize(keySize: Int) {
        if (keySize != 16 && keySize != 24 && keySize != 32) {
            throw InvalidAlgorithmParameterException(
                String.format(
                "Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported",
                keySize,
            ),
            )
        }
        primaryValue = keySize
    }

    /**
     * Every variant turns the message into a Status and passes it to the ApiCallback in
     * secondaryValue.
     */
    override fun onFailure(message: String) {
        when (variantId) {
            6 -> {
                val status: Status = StatusFactory.fromMessage(message)
                (secondaryValue as ApiCallback).onFailure(status)
            }
            else -> {
                val status: Status = StatusFactory.fromMessage(message)
                (secondaryValue as ApiCallback).onFailure(status)
            }
        }
    }

    companion object {
        // Builds a balanced tree from the sorted keys, one run per bit of the key count.
        @JvmStatic
        fun buildTree(list: MutableList<Any?>, map: Map<Any?, Any?>, comparator: Comparator<Any?>): SortedTreeMap {
            // The builder keeps a reference to the list, not a copy, so the sort below also orders
            // the keys the builder reads. The sort also reorders the caller's list.
            val builder = DynamicHolder(map, list)
            Collections.sort(list, comparator)
            val counter = BinaryCounter(list.size)
            var bit = counter.length - 1
            var size = list.size
            // Bits are processed from high to low. Keys are taken from the end of the sorted list,
            // so the first entry added, which becomes the root, holds the largest keys.
            while (bit >= 0) {
                // For bit 2 with size 10, runLength is 4. A clear bit adds one black run at index
                // 6 covering keys 6 to 9. A set bit adds that black run and then a red run at
                // index 2 covering keys 2 to 5.
                val isZero = ((1 shl bit).toLong() and counter.bits) == 0L
                val runLength = Math.pow(2.0, bit.toDouble()).toInt()
                bit--
                size -= runLength
                if (isZero) {
                    builder.addNode(NodeColor.BLACK, runLength, size)
                    continue
                }
                builder.addNode(NodeColor.BLACK, runLength, size)
                size -= runLength
                builder.addNode(NodeColor.RED, runLength, size)
            }
            // The head entry is the root. When no entry was added, the map gets the shared empty
            // node.
            val root = builder.tertiaryValue as LinkedNode?
            val rootNode: TreeNode = root ?: EmptyNode.INSTANCE
            return SortedTreeMap(rootNode, comparator)
        }
    }
}
