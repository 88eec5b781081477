/*
 * Converts backend values to local ones: a Timestamp becomes a SnapshotVersion, and a WriteResult
 * pairs its transform results with the commit version.
 */
package serialization

import docmodel.SnapshotVersion
import mutations.MutationResult
import protos.Timestamp
import protos.WriteResult

/** Turns backend protos into local model values. */
object RemoteSerializer {
    fun decodeVersion(time: Timestamp) = SnapshotVersion(time.seconds, time.nanos)

    fun decodeMutationResult(result: WriteResult, commitVersion: SnapshotVersion) =
        MutationResult(commitVersion, result.transformResults)
}
