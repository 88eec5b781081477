// Stand-in for Firebase Firestore's public API: instances, references, snapshots, filters and errors (in memory).
package com.google.firebase.firestore

import android.content.Context
import docmodel.MutableDocument
import io.flutter.plugin.common.EventChannel
import querycore.ViewSnapshot

/** A Firestore instance: its [context], [databaseId] and [persistenceKey]. */
class FirebaseFirestore(val context: Context, val databaseId: String, val persistenceKey: String)

/** A Firestore failure with its [code]. */
class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    /** Firestore error codes. */
    enum class Code { ABORTED, FAILED_PRECONDITION, UNAUTHENTICATED }
}

/** A reference to the document [key] of instance [firestore]. */
class DocumentReference(val key: String, val firestore: FirebaseFirestore)

/** A document snapshot; [document] is null when the document does not exist. */
class DocumentSnapshot(
    val firestore: FirebaseFirestore,
    val key: String,
    val document: MutableDocument?,
    val isFromCache: Boolean,
    val hasPendingWrites: Boolean
)

/** A query over the core [query] of instance [firestore]. */
class Query(val query: querycore.Query, val firestore: FirebaseFirestore)

/** The result of [query]: its view [snapshot] in [firestore]. */
class QuerySnapshot(val query: Query, val snapshot: ViewSnapshot, val firestore: FirebaseFirestore)

/** A filter that holds when any of its field == value conditions does. */
class FieldFilter(val conditions: Map<String, Any?>) {
    /** The fields whose conditions [fields] meet. */
    fun matchingFields(fields: Map<String, Any?>) = conditions.filter { (f, v) -> f in fields && fields[f] == v }.keys
}

/** A transaction of instance [firestore]. */
class Transaction(val firestore: FirebaseFirestore)

/** Listener of an event stream: called with a value or an error. */
fun interface EventListener {
    /**
     * Firestore's EventListener is generic: its onEvent takes a typed value and a
     * FirebaseFirestoreException error. This stub takes untyped values for both, so nothing checks
     * what is passed.
     */
    fun onEvent(value: Any?, error: Any?)
}

/** A snapshot event for Flutter. */
class SnapshotEvent

/** Sends the snapshot events of [stream] to Flutter. */
class SnapshotEventSender(val stream: SnapshotStream)

/** A Flutter event stream with its listening [sink]. */
class SnapshotStream(val sink: EventChannel.EventSink)
