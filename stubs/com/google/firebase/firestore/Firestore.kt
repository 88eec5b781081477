// Stand-in for Firebase Firestore's public API: instances, references, snapshots, filters and errors (in memory).
package com.google.firebase.firestore

import android.content.Context
import docmodel.MutableDocument
import io.flutter.plugin.common.EventChannel
import querycore.Query
import querycore.ViewSnapshot

/** A Firestore instance: context [b], database id [c] and persistence key [d]. */
class FirebaseFirestore(val b: Context, val c: String, val d: String)

/** Firestore error codes. */
enum class k0_2 { ABORTED, FAILED_PRECONDITION, UNAUTHENTICATED }

/** A Firestore failure with its code [a]. */
class l0_2(message: String, val a: k0_2) : Exception(message)

/** A reference to the document [a] of instance [b]. */
class q_2(val a: String, val b: FirebaseFirestore)

/** A document snapshot; [document] is null when the document does not exist. */
class s_2(
    val firestore: FirebaseFirestore,
    val key: String,
    val document: MutableDocument?,
    val isFromCache: Boolean,
    val hasPendingWrites: Boolean
)

/** A query over the core query [a] of instance [b]. */
class m1_2(val a: Query, val b: FirebaseFirestore)

/** The result of [query]: its view [snapshot] in [firestore]. */
class p1_2(val query: m1_2, val snapshot: ViewSnapshot, val firestore: FirebaseFirestore)

/** A filter that holds when any of its field == value conditions does. */
class q1_2(val conditions: Map<String, Any?>) {
    /** The fields whose conditions [fields] meet. */
    fun a(fields: Map<String, Any?>) = conditions.filter { (f, v) -> f in fields && fields[f] == v }.keys
}

/** A transaction of instance [b]. */
class x1_2(val b: FirebaseFirestore)

/** Listener of an event stream: called with a value or an error. */
fun interface t_2 {
    fun a(value: Any?, error: Any?)
}

/** A snapshot event for Flutter. */
class w0_2

/** Sends the snapshot events of stream [b] to Flutter. */
class t0_2(val b: SnapshotStream)

/** A Flutter event stream with its listening sink [b]. */
class SnapshotStream(val b: EventChannel.EventSink)
