// Stand-in for Firebase Instance ID: an app's instance, what its token RPC needs, and its in-memory token store.
package com.google.firebase.iid

import appcore.FirebaseAppHandle
import cloudrpc.RpcClient
import e7.Provider
import installations.InstallationsClient
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import metadata.PackageMetadata

/** An app's instance ID: runs token steps on [a], reaches the server through [d] and keeps the tokens it got. */
class FirebaseInstanceId(val a: Executor, val d: GmsRpc) {
    /**
     * Instance ID keeps tokens in shared preferences, while here they vanish with the process.
     */
    val tokens = ConcurrentHashMap<String, String>()
}

/** What a token RPC needs: the app, package metadata, installations, heartbeat and user-agent providers, the RPC client. */
class GmsRpc(
    val app: FirebaseAppHandle,
    val metadata: PackageMetadata,
    val installations: InstallationsClient,
    val heartBeatProvider: Provider,
    val userAgentProvider: Provider,
    val rpc: RpcClient
)
