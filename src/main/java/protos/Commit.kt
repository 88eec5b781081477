/*
 * Models a commit reply: its time and one WriteResult per write, read by index from 0 to
 * writeResultsCount() - 1. A Timestamp's nanos default to zero.
 */
package protos

/** A protobuf timestamp. */
class Timestamp(val seconds: Long, val nanos: Int = 0)

/** One write's result: the values its field transforms produced. */
class WriteResult(val transformResults: List<Any?>)

/** The backend's answer to a commit. */
class CommitResponse(private val time: Timestamp, private val results: List<WriteResult>) {
    fun commitTime() = time

    fun writeResultsCount() = results.size

    fun writeResult(index: Int) = results[index]
}
