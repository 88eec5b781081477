/*
 * Holds a token that one thread writes and another reads, which is why it is volatile.
 */
package iid

/** A pending token request; [token] is set once the token arrives. */
class TokenRequest {
    @Volatile
    var token: String? = null
}
