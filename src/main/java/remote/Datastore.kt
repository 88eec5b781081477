/*
 * Ties the backend client to its credentials provider and exposes the shared RemoteSerializer
 * object for converting protos.
 */
package remote

import credentials.AuthCredentialsProvider
import serialization.RemoteSerializer

/** The client side of the Firestore backend, authenticated by [credentials]. */
class Datastore(val credentials: AuthCredentialsProvider) {
    val serializer = RemoteSerializer
}
