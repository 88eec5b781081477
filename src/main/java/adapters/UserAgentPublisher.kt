/*
 * Joins each entry as name/version, separated by single spaces, in the map's own iteration order.
 */
package adapters

import useragent.UserAgentSource

/** Publishes the user agent built from library names and versions, e.g. "fire-iid/21.1.0 fire-core/20.0.0". */
class UserAgentPublisher(private val versions: Map<String, String>) : UserAgentSource {
    override fun userAgent() = versions.entries.joinToString(" ") { it.key + "/" + it.value }
}
