/*
 * Sends resolve-sign-in messages to a MultiHandler over MultiFactorResolverHostApi and collects
 * each reply from the callback. Each message holds a resolver id, a phone assertion and a TOTP
 * assertion id. The shared MultiFactorStore maps and the signIns entry for session pc are seeded
 * first.
 */
package app.bridge

import appcore.*
import authinternal.*
import authmodel.TotpMultiFactorAssertion
import com.google.firebase.auth.FirebaseAuth
import io.flutter.plugins.firebase.auth.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthMessageTest {
    @Test
    fun resolvesWithPhoneFirstElseStoredTotp() {
        val auth = FirebaseAuth.getInstance(FirebaseAppHandle.initialize(RuntimeEnvironment.getApplication(), "mfa", AppOptions("1:1:android:1")))
        auth.e.signIns["pc"] = "123" to "u1"
        MultiFactorStore.resolvers["r"] = MultiFactorResolverImpl("mfa", MultiFactorSession("pc"), null)
        MultiFactorStore.assertions["t"] = TotpMultiFactorAssertion("e", "999")
        val out = ArrayList<Any?>()
        val h = MultiHandler(MultiFactorResolverHostApi(), 0)
        // Phone code 123 matches the seeded pair, so sign-in succeeds as u1 even though a TOTP id
        // is also given.
        h.onMessage(arrayListOf("r", PigeonPhoneMultiFactorAssertion("v", "123"), "t")) { out.add(it) }
        h.onMessage(arrayListOf("r", null, "t")) { out.add(it) }
        h.onMessage(arrayListOf("x", null, null)) { out.add(it) }
        assertEquals(listOf("u1"), out[0]); assertEquals("u1", auth.uid)
        assertEquals("ERROR_INVALID_VERIFICATION_CODE", (out[1] as List<*>)[0])
        assertEquals("Resolver not found", (out[2] as List<*>)[1])
        // With neither assertion, the call throws instead of replying.
        assertThrows(NullPointerException::class.java) { h.onMessage(arrayListOf("r", null, null)) {} }
    }
}
