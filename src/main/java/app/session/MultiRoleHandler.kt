package app.session

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.UserManager
import android.text.TextUtils
import android.util.Base64
import android.util.Log

import appcheck.KeyErrors
import appcheck.TokenResult
import appcheck.TokenSource

import appcheckinterop.AppCheckProvider

import appcore.FirebaseAppHandle

import authcore.AuthDependencies

import backends.BackendLookup

import callbacks.EdgeCallback

import capture.CaptureMode
import capture.CaptureOptions
import capture.StreamInfo

import checks.StateChecks

import cloudrpc.RpcClient

import com.google.android.gms.internal.firebase_auth_api.AccountInfo
import com.google.android.gms.internal.firebase_auth_api.ApiCallback
import com.google.android.gms.internal.firebase_auth_api.AppIdentity
import com.google.android.gms.internal.firebase_auth_api.AuthApi
import com.google.android.gms.internal.firebase_auth_api.AuthResponse
import com.google.android.gms.internal.firebase_auth_api.ImmutableLists
import com.google.android.gms.internal.firebase_auth_api.LinkCallback
import com.google.android.gms.internal.firebase_auth_api.Locales
import com.google.android.gms.internal.firebase_auth_api.LookupResponse
import com.google.android.gms.internal.firebase_auth_api.OutputPrefixType
import com.google.android.gms.internal.firebase_auth_api.Passkeys
import com.google.android.gms.internal.firebase_auth_api.ResponseCallback
import com.google.android.gms.internal.firebase_auth_api.SerializedValue
import com.google.android.gms.internal.firebase_auth_api.TokenResponse
import com.google.android.gms.internal.firebase_auth_api.UpdateAccountRequest
import com.google.android.gms.internal.firebase_auth_api.UpdateAccountResponse
import com.google.android.gms.internal.firebase_auth_api.ValueList
import com.google.android.gms.internal.firebase_auth_api.Variant
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuthRegistrar
import com.google.firebase.iid.FirebaseInstanceId

import components.InstanceContainer
import components.InstanceFactory
import components.QualifiedType

import concurrent.DualOutputConfig
import concurrent.DualProcessor

import eventstore.EventStoreHandle

import futures.CallbackRunnable
import futures.FutureTransforms

import heartbeat.HeartBeat
import heartbeat.HeartBeatCallable
import heartbeat.HeartBeatController
import heartbeat.HeartBeatInfo
import heartbeat.HeartBeatSource

import iid.TokenRequest

import iidtasks.IidExecutors
import iidtasks.TokenStoreContinuation

import imaging.ColorRange
import imaging.OutputTarget

import inject.ValueProvider

import installations.InstallationToken
import installations.InstallationsClient

import java.net.HttpURLConnection
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Objects
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

import javax.crypto.Cipher

import kotlinx.coroutines.channels.Channel

import listeners.TokenListener

import logging.LogHelper

import metadata.PackageMetadata

import pipeline.PipelineHandle

import processing.LinkFunction
import processing.SurfaceEdge

import providers.DependencyProvider

import provision.InstanceSupplier

import render.RenderRequest
import render.RenderTarget

import scheduling.EventScheduler

import shared.CallbackExecutors
import shared.DebugLog
import shared.Flags
import shared.StatusMapper
import shared.ThreadChecks

import stream.ModeRegistry
import stream.StreamRequest
import stream.StreamSession
import stream.UndeliveredHandler

import surface.CameraUnit
import surface.DeferredSurface
import surface.OutputSpec

import useragent.ResponseContinuation
import useragent.UserAgentSource

import validation.Checks

import workers.WorkScheduling

/**
 * Handler shared by several unrelated features; [role] selects the feature and the five
 * slots hold that feature's collaborators.
 */
@Suppress("UNCHECKED_CAST")
class MultiRoleHandler : ResultCallback, ResponseCallback, Continuation<Any?, Task<Any?>>, InstanceFactory, InstanceSupplier {

    /**
     * Fixed at construction and never changed. onResponse, onFailure and toString branch on it;
     * every other method just casts the slots, so calling it on a handler built for another role
     * ends in a ClassCastException.
     */
    @JvmField
    val role: Int

    /**
     * First of five untyped slots whose meaning depends on the role. For example, it holds the
     * flush callback in role 9, the pipeline in role 1 and the Context in role 6.
     */
    @JvmField
    var primary: Any? = null

    @JvmField
    var secondary: Any? = null

    @JvmField
    var tertiary: Any? = null

    @JvmField
    var quaternary: Any? = null

    @JvmField
    var quinary: Any? = null

    // Role 9: batches queued render requests and hands them to the consumer.
    constructor(onFlush: (List<RenderRequest>) -> Unit, consumer: suspend (ArrayDeque<RenderRequest>) -> Unit) {
        this.role = 9
        this.primary = onFlush
        this.quaternary = consumer
        this.tertiary = Flags.of(false)
        // Because the capacity is unlimited, trySend in enqueue never fails for lack of room, only
        // once the channel has been closed.
        this.secondary = Channel<RenderRequest>(Channel.UNLIMITED, onUndeliveredElement = UndeliveredHandler(this, 4))
        // One pending deque is shared by runBatches, which fills it and passes it to the consumer,
        // and by closeQueue, which drains the channel into it and flushes whatever remains.
        this.quinary = ArrayDeque<RenderRequest>()
    }

    constructor(role: Int) {
        this.role = role
    }

    /**
     * Maps its arguments out of order: first goes to quinary, second to primary, third to
     * quaternary, fourth to tertiary and fifth to secondary. If this form is used for role 19,
     * toString prints the second argument as snapshotVersion.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, fifth: Any?, role: Int) {
        this.role = role
        this.quinary = first
        this.primary = second
        this.quaternary = third
        this.tertiary = fourth
        this.secondary = fifth
    }

    /**
     * The inOrder value is never read and only selects this overload. Arguments map first to
     * primary, second to quaternary, third to tertiary, fourth to secondary and fifth to quinary.
     * createSerialization relies on this mapping, so typeUrl lands in primary and idRequirement in
     * quinary.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, fifth: Any?, role: Int, inOrder: Boolean) {
        this.role = role
        this.primary = first
        this.quaternary = second
        this.tertiary = third
        this.secondary = fourth
        this.quinary = fifth
    }

    // Role 1
    constructor(pipeline: PipelineHandle, streamInfo: StreamInfo, target: RenderTarget?, registry: ModeRegistry, options: CaptureOptions) {
        // The slot layout here is the one createStreamConfig reads back: pipeline in primary,
        // stream info in quaternary, target in tertiary, registry in secondary and options in
        // quinary.
        this.role = 1
        this.primary = pipeline
        this.quaternary = streamInfo
        this.tertiary = target
        this.secondary = registry
        this.quinary = options
    }

    // Role 3
    constructor(action: ApiCallback, callback: ResponseCallback, profile: AccountInfo, token: TokenResponse, request: UpdateAccountRequest, api: AuthApi) {
        // onResponse for role 3 reads request, profile, action and token from these slots, while
        // onFailure forwards errors to the callback in quinary. The api argument is only
        // null-checked and not kept.
        this.role = 3
        this.primary = request
        this.quaternary = profile
        this.tertiary = action
        this.secondary = token
        this.quinary = callback
        Objects.requireNonNull(api)
    }

    // Role 4
    constructor(action: ApiCallback, callback: ResponseCallback, token: TokenResponse, request: UpdateAccountRequest, api: AuthApi) {
        // Unlike role 3, the api is stored in quinary because the role 4 branch of onResponse
        // passes it on to AuthApi.updateAccount. Failures go to the callback in primary.
        this.role = 4
        this.primary = callback
        this.quaternary = action
        this.tertiary = token
        this.secondary = request
        Objects.requireNonNull(api)
        this.quinary = api
    }

    // Role 6: adds the Firebase client headers to outgoing requests.
    constructor(context: Context, app: FirebaseAppHandle, version: String) {
        this.role = 6
        Checks.checkNotNull(context)
        this.primary = context
        Checks.checkNotNull(app)
        this.secondary = app
        // applyHeaders appends "/FirebaseCore-Android" to this value. Version "1.2" therefore
        // gives an X-Client-Version of "Android/Fallback/1.2/FirebaseCore-Android".
        this.tertiary = "Android/Fallback/" + version
    }

    // Role 20
    constructor(primaryCamera: CameraUnit, secondaryCamera: CameraUnit, processor: DualProcessor) {
        this.role = 20
        this.quaternary = primaryCamera
        this.tertiary = secondaryCamera
        this.primary = processor
    }

    override fun create(container: InstanceContainer): Any? {
        // Passes all five slots as QualifiedType in the order primary, quaternary, tertiary,
        // secondary, quinary, followed by the container. The cast fails unless every slot holds a
        // QualifiedType.
        return FirebaseAuthRegistrar.`_lambda$getComponents$0`(
            this.primary as QualifiedType,
            this.quaternary as QualifiedType,
            this.tertiary as QualifiedType,
            this.secondary as QualifiedType,
            this.quinary as QualifiedType,
            container,
        )
    }

    fun createStreamConfig(request: StreamRequest, parameters: Map<*, *>, extraParameters: Map<*, *>): StreamSession {
        val pipeline: PipelineHandle = this.primary as PipelineHandle
        val streamInfo: StreamInfo = this.quaternary as StreamInfo
        val streamId: Int = streamInfo.streamId
        val target: RenderTarget? = this.tertiary as RenderTarget?
        val options: CaptureOptions = this.quinary as CaptureOptions
        val registry: ModeRegistry = this.secondary as ModeRegistry
        // The capture mode is looked up by the stream's camera id and may be null. isSupported
        // receives it as it is, and its answer becomes the session's boolean flag.
        val responseData: CaptureMode? = registry.lookup.modeFor(streamInfo.cameraId)
        val currentState: Boolean = CaptureMode.isSupported(responseData)
        // The stream id comes from the stream info, not from the request. The target may be null
        // and is passed through unchanged.
        return StreamSession(request, pipeline, streamId, parameters, extraParameters, target, options, currentState)
    }

    fun buildOutputConfig(): OutputSpec? {
        // Collects the name of each null slot, each prefixed by a space. If only mirrorMode and
        // dynamicRange are null, the report reads "Missing required properties: mirrorMode
        // dynamicRange".
        var missingProperties = ""
        if (this.primary as DeferredSurface? == null) {
            missingProperties += " surface"
        }
        if (this.quaternary as List<DeferredSurface>? == null) {
            missingProperties += " sharedSurfaces"
        }
        if (this.tertiary as Int? == null) {
            missingProperties += " mirrorMode"
        }
        if (this.secondary as Int? == null) {
            missingProperties += " surfaceGroupId"
        }
        if (this.quinary as ColorRange? == null) {
            missingProperties += " dynamicRange"
        }
        // The spec is built only when every slot is present. Otherwise the method reports the
        // missing names and returns null instead of throwing, so callers must handle null.
        return if (missingProperties.isEmpty()) {
            OutputSpec(
                this.primary as DeferredSurface,
                this.quaternary as List<DeferredSurface>,
                this.tertiary as Int,
                this.secondary as Int,
                this.quinary as ColorRange
            )
        } else {
            io.flutter.plugins.firebase.firestore.MultiCallback.reportFailure("Missing required properties:$missingProperties")
            null
        }
    }

    fun linkOutputEdge(
        primaryCamera: CameraUnit,
        secondaryCamera: CameraUnit,
        primaryInput: SurfaceEdge,
        secondaryInput: SurfaceEdge,
        entry: Map.Entry<*, *>
    ) {
        val outputEdge = entry.value as SurfaceEdge
        DebugLog.d("DualSurfaceProcessorNode", "     -> outputEdge = $outputEdge")
        val config = entry.key as DualOutputConfig
        // A camera is attached to an output target only when that input edge has a transform.
        // Crop, rotation and mirroring come from the matching half of the DualOutputConfig key.
        val primaryTarget = OutputTarget(
            primaryInput.streamSpec.resolution,
            config.primary.cropRect,
            if (primaryInput.hasTransform) primaryCamera else null,
            config.primary.rotationDegrees,
            config.primary.mirroring
        )
        val secondaryTarget = OutputTarget(
            secondaryInput.streamSpec.resolution,
            config.secondary.cropRect,
            if (secondaryInput.hasTransform) secondaryCamera else null,
            config.secondary.rotationDegrees,
            config.secondary.mirroring
        )
        // Only the primary half's format is used, even though the output combines both inputs.
        val format = config.primary.format
        ThreadChecks.check()
        outputEdge.checkNotClosed()
        // The state check and the following assignment make linking one-shot: a second call for
        // the same output edge fails here before any future is created.
        StateChecks.check("Consumer can only be linked once.", !outputEdge.linked)
        outputEdge.linked = true
        val settableSurface = outputEdge.settableSurface
        // Waits for the edge's surface future and then runs LinkFunction with both targets, all on
        // the callback executor. The returned future completes only after the link function does.
        val future = FutureTransforms.transformAsync(
            settableSurface.surfaceFuture(),
            LinkFunction(outputEdge, settableSurface, format, primaryTarget, secondaryTarget),
            CallbackExecutors.get()
        )
        val callback = EdgeCallback(this, outputEdge, 8)
        // The outcome of the linking future is delivered to EdgeCallback, which receives this
        // handler and the output edge.
        future.addListener(CallbackExecutors.get(), CallbackRunnable(0, future, callback))
    }

    // Closes the queue and hands over everything still waiting in it.
    fun closeQueue(cause: Throwable) {
        val pending = this.quinary as ArrayDeque<RenderRequest>
        val channel = this.secondary as Channel<RenderRequest>
        // close returns true only for the first close, so the drain and flush below run at most
        // once. Later calls, for example repeated failures in runBatches, do nothing.
        if (channel.close(cause)) {
            var next = channel.tryReceive()
            while (next.isSuccess) {
                // Items still buffered in the channel are appended after anything runBatches left
                // in the deque, keeping arrival order. Say one item is pending and two are
                // buffered: onFlush then receives a list of three, in that order.
                pending.addLast(next.getOrThrow())
                next = channel.tryReceive()
            }
            if (pending.isNotEmpty()) {
                (this.primary as (List<RenderRequest>) -> Unit).invoke(ArrayList(pending))
                pending.clear()
            }
        }
    }

    fun requestToken(): Task<*> {
        val instanceId = this.primary as FirebaseInstanceId
        val appId = this.quaternary as String
        val senderId = this.tertiary as String
        val scope = this.secondary as String
        val request = this.quinary as TokenRequest
        val rpc = instanceId.d
        val bundle = Bundle()
        bundle.putString("scope", scope)
        bundle.putString("sender", senderId)
        // The sender id is sent both as sender and as subtype.
        bundle.putString("subtype", senderId)
        bundle.putString("appid", appId)
        val app = rpc.app as FirebaseAppHandle
        app.checkNotDeleted()
        bundle.putString("gmp_app_id", app.options.applicationId)
        val packageMetadata = rpc.metadata as PackageMetadata
        // A cached version code of zero means it has not been read yet. If the package lookup
        // returns null, zero stays cached, is sent as "0", and the lookup is retried on the next
        // request.
        val gmsVersion = synchronized(packageMetadata) {
            if (packageMetadata.gmsVersionCode == 0) {
                val info = packageMetadata.packageInfo("com.google.android.gms")
                if (info != null) {
                    packageMetadata.gmsVersionCode = info.versionCode
                }
            }
            packageMetadata.gmsVersionCode
        }
        bundle.putString("gmsv", Integer.toString(gmsVersion))
        bundle.putString("osv", Integer.toString(Build.VERSION.SDK_INT))
        bundle.putString("app_ver", (rpc.metadata as PackageMetadata).appVersion())
        val versionMetadata = rpc.metadata as PackageMetadata
        // The version name is filled lazily under the same metadata lock and may still be null
        // afterwards. In that case the bundle entry is null.
        val versionName = synchronized(versionMetadata) {
            if (versionMetadata.appVersionName as String? == null) {
                versionMetadata.populateAppVersion()
            }
            versionMetadata.appVersionName as String?
        }
        bundle.putString("app_ver_name", versionName)
        val namedApp = rpc.app as FirebaseAppHandle
        namedApp.checkNotDeleted()
        val appName = namedApp.name
        // If SHA-1 is unavailable the placeholder is sent instead, and the request continues.
        var nameHash = "[HASH-ERROR]"
        try {
            nameHash = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(appName.toByteArray()), 11)
        } catch (e: NoSuchAlgorithmException) {
        }
        bundle.putString("firebase-app-name-hash", nameHash)
        try {
            // Tasks.await blocks the calling thread, which must therefore not be the main thread.
            // A failed or empty installation token is only logged, and the request goes out
            // without the auth entry.
            val authToken = (Tasks.await((rpc.installations as InstallationsClient).getToken()) as InstallationToken).token
            if (!TextUtils.isEmpty(authToken)) {
                bundle.putString("Goog-Firebase-Installations-Auth", authToken)
            } else {
                Log.w("FirebaseInstanceId", "FIS auth token is empty")
            }
        } catch (e: ExecutionException) {
            Log.e("FirebaseInstanceId", "Failed to get FIS auth token", e)
        } catch (e: InterruptedException) {
            Log.e("FirebaseInstanceId", "Failed to get FIS auth token", e)
        }
        bundle.putString("cliv", "fiid-21.1.0")
        val heartBeatInfo = (rpc.heartBeatProvider as ValueProvider).get() as HeartBeatInfo?
        val userAgentSource = (rpc.userAgentProvider as ValueProvider).get() as UserAgentSource?
        if (heartBeatInfo != null && userAgentSource != null) {
            val heartBeat = (heartBeatInfo as HeartBeatController).heartBeatCode()
            if (heartBeat != HeartBeat.NONE) {
                bundle.putString("Firebase-Client-Log-Type", Integer.toString(heartBeat.code()))
                bundle.putString("Firebase-Client", userAgentSource.userAgent())
            }
        }
        // The sent bundle's result passes through ResponseContinuation on the direct executor,
        // then TokenStoreContinuation, which receives sender, scope and app id. Finally
        // TokenListener is notified with the original request on the listener executor.
        return (rpc.rpc as RpcClient).send(bundle)
            .continueWith(IidExecutors.directExecutor, ResponseContinuation(rpc, 3))
            .onSuccessTask(instanceId.a, TokenStoreContinuation(instanceId, senderId, scope, appId))
            .addOnSuccessListener(IidExecutors.listenerExecutor, TokenListener(instanceId, request))
    }

    fun enqueue(request: RenderRequest): Boolean {
        // Returns false once the channel has been closed, which with unlimited capacity is the
        // only way trySend fails here.
        return (this.secondary as Channel<RenderRequest>).trySend(request).isSuccess
    }

    override fun get(): Any? {
        // A new EventScheduler is constructed on every call, from the executor in primary, the
        // backend lookup in quaternary, the work scheduling in tertiary and the two event stores
        // in secondary and quinary.
        return EventScheduler(
            (this.primary as DependencyProvider).get() as Executor,
            (this.quaternary as DependencyProvider).get() as BackendLookup,
            (this.tertiary as WorkScheduling).get() as WorkScheduling,
            (this.secondary as DependencyProvider).get() as EventStoreHandle,
            (this.quinary as DependencyProvider).get() as EventStoreHandle,
        )
    }

    fun applyHeaders(connection: HttpURLConnection) {
        val app = this.secondary as FirebaseAppHandle
        val clientVersion = (this.tertiary as String) + "/FirebaseCore-Android"
        // The app identity is built from the stored Context on first use and cached in quaternary
        // for later requests.
        if (this.quaternary as AppIdentity? == null) {
            this.quaternary = AppIdentity(this.primary as Context)
        }
        connection.setRequestProperty("X-Android-Package", (this.quaternary as AppIdentity).packageName)
        connection.setRequestProperty("X-Android-Cert", (this.quaternary as AppIdentity).certificateSha1)
        connection.setRequestProperty("Accept-Language", Locales.acceptLanguage())
        connection.setRequestProperty("X-Client-Version", clientVersion)
        // quinary holds an optional locale. It is cleared at the end of this method, so a locale
        // set before a request applies only to that one request.
        connection.setRequestProperty("X-Firebase-Locale", this.quinary as String?)
        app.checkNotDeleted()
        connection.setRequestProperty("X-Firebase-GMPID", app.options.applicationId)
        val dependencies = app.get(AuthDependencies::class.java) as AuthDependencies?
        var heartbeats: String? = null
        if (dependencies != null) {
            val source = dependencies.heartBeatProvider.get() as HeartBeatSource?
            if (source != null) {
                try {
                    val controller = source as HeartBeatController
                    val task: Task<String> =
                        if (!controller.context.getSystemService(UserManager::class.java)!!.isUserUnlocked) Tasks.forResult("")
                        else Tasks.call(controller.executor, HeartBeatCallable(controller, 0))
                    heartbeats = Tasks.await(task)
                } catch (e: ExecutionException) {
                    Log.w("LocalRequestInterceptor", "Unable to get heartbeats: " + e.message)
                    heartbeats = null
                } catch (e: InterruptedException) {
                    Log.w("LocalRequestInterceptor", "Unable to get heartbeats: " + e.message)
                    heartbeats = null
                }
            }
        }
        // This header is set even when no heartbeat value was obtained and it is null.
        connection.setRequestProperty("X-Firebase-Client", heartbeats)
        val checkDependencies = app.get(AuthDependencies::class.java) as AuthDependencies?
        var appCheckToken: String? = null
        if (checkDependencies != null) {
            val provider = checkDependencies.appCheckProvider.get() as AppCheckProvider?
            if (provider != null) {
                try {
                    val result = Tasks.await((provider as TokenSource).getToken(false)) as TokenResult
                    val error = result.error
                    // A result that carries an error is only logged, and its token is still used.
                    if (error != null) {
                        Log.w(
                            "LocalRequestInterceptor",
                            "Error getting App Check token; using placeholder token instead. Error: " + error
                        )
                    }
                    appCheckToken = result.token
                } catch (e: ExecutionException) {
                    LogHelper.warn("Unexpected error getting App Check token: ", e.message, "LocalRequestInterceptor")
                    appCheckToken = null
                } catch (e: InterruptedException) {
                    LogHelper.warn("Unexpected error getting App Check token: ", e.message, "LocalRequestInterceptor")
                    appCheckToken = null
                }
            }
        }
        // The App Check header is added only for a non-empty token. A null result or a failed wait
        // leaves it out.
        if (!TextUtils.isEmpty(appCheckToken)) {
            connection.setRequestProperty("X-Firebase-AppCheck", appCheckToken)
        }
        this.quinary = null
    }

    override fun onAuthenticationFailed(exception: Exception) {
        // The failure is logged and reported to the MigrationCallback in secondary, wrapped so
        // that the original exception becomes the cause.
        Log.e("FlutterSecureStorage", "Biometric authentication failed for migration", exception)
        (this.secondary as MigrationCallback).onError(Exception("Migration cancelled: Biometric authentication failed", exception))
    }

    override fun onResponse(response: AuthResponse) {
        when (this.role) {
            3 -> {
                val profile = this.quaternary as AccountInfo
                val lookupResponse = response as UpdateAccountResponse
                val request = this.primary as UpdateAccountRequest
                Checks.checkNotEmpty("EMAIL")
                val deletedAttributes = request.deleteAttributes

                // The same rule applies to each profile attribute: if the request lists it for
                // deletion it is cleared, otherwise a non-null request value overwrites it, and a
                // null request value leaves the profile unchanged.
                if (deletedAttributes.a.contains("EMAIL")) {
                    profile.b = null
                } else {
                    val email = request.d as String?
                    if (email != null) profile.b = email
                }

                Checks.checkNotEmpty("DISPLAY_NAME")
                if (deletedAttributes.a.contains("DISPLAY_NAME")) {
                    profile.d = null
                } else {
                    val displayName = request.c as String?
                    if (displayName != null) profile.d = displayName
                }

                Checks.checkNotEmpty("PHOTO_URL")
                if (deletedAttributes.a.contains("PHOTO_URL")) {
                    profile.e = null
                } else {
                    val photoUrl = request.X as String?
                    if (photoUrl != null) profile.e = photoUrl
                }

                if (!TextUtils.isEmpty(request.e as String?)) {
                    val bytes = "redacted".toByteArray()
                    Checks.checkNotEmpty(Base64.encodeToString(bytes, 0))
                }

                Checks.checkNotEmpty("delete_passkey")
                if (deletedAttributes.a.contains("delete_passkey")) {
                    ImmutableLists.EMPTY
                    val passkeys = Passkeys.NONE
                    Checks.checkNotNull(passkeys)
                    profile.m = passkeys
                }

                // The provider list is replaced wholesale with the one in the response, or with an
                // empty list when the response has none.
                val providerList = lookupResponse.b?.a ?: ArrayList<Any?>()
                val updatedProviders = ValueList()
                profile.f = updatedProviders
                updatedProviders.a.addAll(providerList as List<String>)

                val action = this.tertiary as ApiCallback
                var firebaseTpc = this.secondary as TokenResponse
                Checks.checkNotNull(firebaseTpc)

                val idToken = lookupResponse.c
                val refreshToken = lookupResponse.d
                // The stored token is replaced only when the response carries both a non-empty id
                // token and a non-empty refresh token. The new token keeps the old token type.
                if (!TextUtils.isEmpty(idToken) && !TextUtils.isEmpty(refreshToken)) {
                    firebaseTpc = TokenResponse(refreshToken, idToken, lookupResponse.e, firebaseTpc.tokenType)
                }
                action.onUserUpdated(firebaseTpc, profile)
            }
            4 -> {
                val callback = this.primary as ResponseCallback
                val users = (response as LookupResponse).users.a

                // Only the first returned user is updated. A null or empty user list fails the
                // callback with "No users".
                if (users != null && users.isNotEmpty()) {
                    AuthApi.updateAccount(
                        this.quaternary as ApiCallback,
                        callback,
                        users[0] as AccountInfo,
                        this.tertiary as TokenResponse,
                        this.secondary as UpdateAccountRequest,
                        this.quinary as AuthApi
                    )
                } else {
                    callback.onFailure("No users")
                }
            }
            else -> {
                val callback = this.primary as LinkCallback
                val users = (response as LookupResponse).users.a

                if (users != null && users.isNotEmpty()) {
                    val user = users[0] as AccountInfo
                    // The role's else branch builds a fresh link request from the id token in
                    // quaternary and the string in tertiary. Both must be non-empty, and the
                    // update then goes through the callback in secondary.
                    val linkRequest = UpdateAccountRequest(0)

                    val oAuthCred = (this.quaternary as TokenResponse).idToken
                    Checks.checkNotEmpty(oAuthCred)
                    linkRequest.b = oAuthCred

                    val str = this.tertiary as String
                    Checks.checkNotEmpty(str)
                    linkRequest.links.a.add(str)

                    val action = this.quinary as LinkCallback
                    AuthApi.updateAccount(this.secondary as ApiCallback, callback, user, this.quaternary as TokenResponse, linkRequest, action.api)
                } else {
                    // The message here differs from the role 4 branch only by its trailing period.
                    callback.onFailure("No users.")
                }
            }
        }
    }

    override fun onSuccess(result: Any?) {
        Results.accept(result)
        // secondary holds the MigrationCallback that receives the outcome, and quinary holds the
        // migration whose cipher is swapped.
        val taskSource = this.secondary as MigrationCallback
        val migration = this.quinary as BiometricMigration
        try {
            Log.d("FlutterSecureStorage", "Step 5/6: Initializing current biometric cipher...")
            val currentCipher = migration.cipherFactory.createCipher(
                migration.context, this.primary as Cipher
            )

            Log.d("FlutterSecureStorage", "Step 6/6: Encrypting all data with current biometric cipher...")
            // Every entry in the quaternary map is re-encrypted into the tertiary preferences with
            // the new cipher before that cipher is installed.
            BiometricMigration.reencryptAll(this.quaternary as HashMap<String, String>, this.tertiary as SharedPreferences, currentCipher)

            // The storage cipher is switched only after re-encryption succeeds. An exception from
            // cipher creation or re-encryption reaches the catch before this line, leaving the old
            // cipher in place.
            migration.storageCipher = currentCipher

            Log.i("FlutterSecureStorage", "Non-biometric→Biometric migration completed! Data now requires biometric authentication.")
            taskSource.onSuccess(null)
        } catch (e: Exception) {
            Log.e("FlutterSecureStorage", "Failed to complete migration after authentication", e)
            taskSource.onError(e)
        }
    }

    override fun then(task: Task<Any?>): Task<Any?> {
        val taskSource = this.secondary as TaskCompletionSource<Any>
        val response = this.quaternary as ArrayList<Any>
        val response2 = this.primary as ArrayList<Any>

        // Each completed page appends its items to primary and its prefixes to quaternary. The
        // accumulated lists are kept across pages because this same handler is reused as the
        // continuation.
        if (task.isSuccessful) {
            val listResult = task.result as com.google.firebase.storage.ListResult
            response2.addAll(listResult.items)
            response.addAll(listResult.prefixes)

            val token = listResult.pageToken
            // With a page token, the next page is requested and this handler runs again on the
            // executor in tertiary. For example, pages of 3 and 2 items end in one result holding
            // 5 items.
            if (token != null) {
                ((this.quinary as com.google.firebase.storage.StorageReference).list(null, token) as Task<Any?>)
                    .continueWithTask(this.tertiary as Executor, this)
            } else {
                taskSource.setResult(com.google.firebase.storage.ListResult(response2, response, null))
            }
        } else {
            val exception = task.exception
            checkNotNull(exception)
            // A failure on any page fails the whole listing and discards the pages gathered so
            // far.
            taskSource.setException(exception)
        }
        // Always returns an already finished null task; the real listing result is delivered only
        // through the TaskCompletionSource in secondary.
        return Tasks.forResult<Any?>(null)
    }

    override fun toString(): String {
        return when (this.role) {
            // Slot names map to fields as primary to snapshotVersion, quaternary to targetChanges,
            // tertiary to targetMismatches, secondary to documentUpdates and quinary to
            // resolvedLimboDocuments.
            19 -> "RemoteEvent{snapshotVersion=" + this.primary + ", targetChanges=" + this.quaternary +
                ", targetMismatches=" + this.tertiary + ", documentUpdates=" + this.secondary +
                ", resolvedLimboDocuments=" + this.quinary + "}"
            else -> super.toString()
        }
    }

    override fun onFailure(message: String) {
        // Roles 3 and 4 forward the raw message to the callback each keeps (quinary and primary).
        // Every other role maps the message to a status first and passes that to the ApiCallback
        // in secondary.
        if (role == 3) {
            (quinary as ResponseCallback).onFailure(message)
        } else if (role == 4) {
            (primary as ResponseCallback).onFailure(message)
        } else {
            val status = StatusMapper.fromMessage(message)
            (secondary as ApiCallback).onFailure(status)
        }
    }

    companion object {

        // Waits for requests, collects all queued ones and hands the batch to the consumer
        // until it stops taking items; on failure the queue is closed and the error rethrown.
        @JvmStatic
        suspend fun runBatches(handler: MultiRoleHandler) {
            val channel = handler.secondary as Channel<RenderRequest>
            val pending = handler.quinary as ArrayDeque<RenderRequest>
            try {
                while (true) {
                    // Suspends until at least one request arrives, then drains whatever else is
                    // already buffered before the consumer runs.
                    pending.addLast(channel.receive())
                    while (pending.isNotEmpty()) {
                        var next = channel.tryReceive()
                        while (next.isSuccess) {
                            pending.addLast(next.getOrThrow())
                            next = channel.tryReceive()
                        }
                        val sizeBefore = pending.size
                        (handler.quaternary as suspend (ArrayDeque<RenderRequest>) -> Unit).invoke(pending)
                        // If the consumer removed nothing, the loop stops retrying and waits for
                        // new input, leaving the leftovers pending. Say 5 are pending and the
                        // consumer takes 3: it runs again, and stops once a pass removes none.
                        if (sizeBefore == pending.size) {
                            break
                        }
                    }
                }
            } catch (e: Throwable) {
                // Any throwable, cancellation included, closes the queue so that pending and
                // buffered requests reach onFlush, and is then rethrown.
                handler.closeQueue(e)
                throw e
            }
        }

        @JvmStatic
        @Throws(GeneralSecurityException::class)
        fun createSerialization(
            typeUrl: String,
            value: SerializedValue,
            keyMaterialType: Variant,
            outputPrefixType: OutputPrefixType,
            idRequirement: Int?
        ): MultiRoleHandler? {
            // This is the prefix type that the error messages below call RAW.
            val raw = OutputPrefixType.e
            // Enforces two rules: the RAW prefix type must not have an idRequirement, and every
            // other prefix type must have one. Either violation goes to KeyErrors.fail.
            if (idRequirement != null && outputPrefixType.equals(raw)) {
                KeyErrors.fail("Cannot set idRequirement for OutputPrefixType RAW")
            } else {
                if (idRequirement != null || outputPrefixType.equals(raw)) {
                    for (i in 0 until typeUrl.length) {
                        val ch = typeUrl[i]
                        // Every character must lie between '!' and '~', which excludes spaces and
                        // control and non-ASCII characters. For example, "a b" fails at position
                        // 1.
                        if (ch < '!' || ch > '~') {
                            throw GeneralSecurityException(
                                "typeURL " + typeUrl + " contains non-ascii character at position " + i
                            )
                        }
                    }
                    // Role 7 uses the in-order layout: type URL in primary, value in quaternary,
                    // key material type in tertiary, prefix type in secondary and idRequirement in
                    // quinary.
                    return MultiRoleHandler(typeUrl, value, keyMaterialType, outputPrefixType, idRequirement, 7, false)
                }
                KeyErrors.fail("Cannot have null idRequirement unless OutputPrefixType is RAW")
            }
            // Reached only after KeyErrors.fail, if that call returns rather than throws.
            return null
        }
    }
}
