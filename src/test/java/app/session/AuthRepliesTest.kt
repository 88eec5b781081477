/*
 * Exercises the auth-side MultiRoleHandler and DynamicHolder, whose constructor overloads pick the
 * role that decides how onResponse, onFailure, then and the other methods act. Backend replies are
 * faked per path through AuthBackend.endpoints. Every result lands in ApiCallback.outcome as a
 * token, a (token, user) pair, or a Status holding the error text. Work dispatched through api()
 * runs inline, so outcome can be read right after each call.
 */
package app.session

import android.content.Context
import appcheck.TokenSource
import appcore.*
import authcore.AuthDependencies
import authmodel.*
import authuser.*
import com.google.android.gms.common.api.Status
import com.google.android.gms.internal.firebase_auth_api.*
import com.google.android.gms.tasks.Tasks
import com.google.android.recaptcha.RecaptchaAction
import com.google.firebase.auth.FirebaseAuth
import components.*
import java.net.*
import java.util.concurrent.Executor
import logging.Logger
import org.json.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import recaptcha.TokenProvider

@RunWith(RobolectricTestRunner::class)
class AuthRepliesTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private fun app(n: String) = FirebaseAppHandle.initialize(ctx, n, AppOptions("1:1:android:1"))
    private fun api() = AuthApi(AccountsApi(EndpointClient(Dispatcher(Runnable::run)), "key"))
    private fun tok() = TokenResponse("r0", "t0", 1L, "Bearer")
    private fun msg(a: ApiCallback) = (a.outcome as Status).statusMessage
    private fun users(vararg u: AccountInfo) = LookupResponse(ValueList().apply { a.addAll(u) })
    /**
     * The reply lambda gets the request object sent to that path and returns the backend's JSON.
     */
    private fun post(path: String, reply: (Any?) -> JSONObject) = AuthBackend.endpoints.put(path, reply)

    @Test
    fun create() {
        val app = app("c")
        val q = Qualified.unqualified(Executor::class.java)
        // Returns the app for every type and an inline executor for every qualified lookup, which
        // is all create needs here.
        val c = object : ComponentContainer {
            override fun get(type: Class<*>) = app
            override fun getQualified(qualified: Qualified) = Executor { it.run() }
        }
        assertSame(app, (MultiRoleHandler(q, q, q, q, q, 0, true).create(c) as FirebaseAuth).a)
    }

    @Test
    fun onResponseRole3MergesReply() {
        // The request deletes EMAIL and the passkeys and sets c, so the merge has something to
        // apply for each.
        val req = UpdateAccountRequest(0).apply { deleteAttributes.a.addAll(listOf("EMAIL", "delete_passkey")); c = "Ann" }
        val p = AccountInfo().apply { b = "a@x"; e = "pic"; m = listOf("pk"); f.a.add("password") }
        val act = ApiCallback()
        val h = MultiRoleHandler(act, LinkCallback(api(), act), p, tok(), req, api())
        h.onResponse(UpdateAccountResponse(ValueList().apply { a.add("google.com") }, "t1", "r1", 9L))
        val (t, q) = act.outcome as Pair<*, *>
        // The merge clears p.b for the EMAIL deletion, copies the request's c into p.d, leaves p.e
        // alone, empties p.m for delete_passkey and replaces p.f.a with the reply's providers.
        assertSame(p, q); assertNull(p.b); assertEquals("Ann", p.d); assertEquals("pic", p.e); assertTrue(p.m.isEmpty())
        assertEquals(listOf("google.com"), p.f.a); t as TokenResponse; assertEquals("t1", t.idToken); assertEquals("r1", t.refreshToken); assertEquals("Bearer", t.tokenType)
        // A reply with an empty refresh token and null providers passes on the original token,
        // still idToken t0, and leaves p.f.a empty.
        h.onResponse(UpdateAccountResponse(null, "t2", "", 9L))
        assertEquals("t0", ((act.outcome as Pair<*, *>).first as TokenResponse).idToken); assertTrue(p.f.a.isEmpty())
    }

    @Test
    fun onResponseRole4UpdatesFirstUser() {
        // The fake builds the id token from the request's b, so t-t0 shows that the handler sent
        // the current token t0 in b.
        post("/accounts:update") { JSONObject().put("idToken", "t-" + (it as UpdateAccountRequest).b).put("refreshToken", "r1") }
        val act = ApiCallback()
        val u = AccountInfo()
        val h = MultiRoleHandler(act, LinkCallback(api(), act), tok(), UpdateAccountRequest(0), api())
        h.onResponse(users(u, AccountInfo()))
        val (t, q) = act.outcome as Pair<*, *>
        assertSame(u, q); assertEquals("t-t0", (t as TokenResponse).idToken)
        // Only the first user was updated above, and an empty lookup ends in the Status text No
        // users.
        h.onResponse(users()); assertEquals("No users", msg(act))
    }

    @Test
    fun onResponseOtherLinksEntry() {
        // The fake answers with one provider whose id is the first entry of the request's links
        // list.
        post("/accounts:update") { JSONObject().put("providerUserInfo", JSONArray().put(JSONObject().put("providerId", (it as UpdateAccountRequest).links.a[0]))) }
        val act = ApiCallback()
        val cb = LinkCallback(api(), act)
        val u = AccountInfo()
        val h = MultiRoleHandler(cb, cb, tok(), "google.com", act, 5)
        h.onResponse(users(u)); assertSame(u, (act.outcome as Pair<*, *>).second); assertEquals(listOf("google.com"), u.f.a)
        h.onResponse(users()); assertEquals("No users.", msg(act))
    }

    /**
     * For the update roles the error reaches the ApiCallback inside the LinkCallback, not the
     * ApiCallback passed first.
     */
    @Test
    fun onFailureRole3() = ApiCallback().let { MultiRoleHandler(ApiCallback(), LinkCallback(api(), it), AccountInfo(), tok(), UpdateAccountRequest(0), api()).onFailure("E3"); assertEquals("E3", msg(it)) }

    @Test
    fun onFailureRole4() = ApiCallback().let { MultiRoleHandler(ApiCallback(), LinkCallback(api(), it), tok(), UpdateAccountRequest(0), api()).onFailure("E4"); assertEquals("E4", msg(it)) }

    @Test
    fun onFailureOther() = ApiCallback().let { MultiRoleHandler(null, null, null, null, it, 5).onFailure("E5"); assertEquals("E5", msg(it)) }

    @Test
    fun applyHeaders() {
        val app = app("h")
        val source = TokenSource("ac")
        // The second provider returns source, whose token ends up in the X-Firebase-AppCheck
        // header.
        app.components[AuthDependencies::class.java] = AuthDependencies({ null }, { source })
        val h = MultiRoleHandler(ctx, app, "1.0")
        h.quinary = "fr"
        val c = URL("https://example.com").openConnection() as HttpURLConnection
        h.applyHeaders(c)
        assertEquals("Android/Fallback/1.0/FirebaseCore-Android", c.getRequestProperty("X-Client-Version"))
        assertEquals("fr", c.getRequestProperty("X-Firebase-Locale")); assertEquals("ac", c.getRequestProperty("X-Firebase-AppCheck"))
        val c2 = URL("https://example.com").openConnection() as HttpURLConnection
        // The locale in quinary is sent once, and the next request carries no X-Firebase-Locale
        // header.
        h.applyHeaders(c2); assertNull(c2.getRequestProperty("X-Firebase-Locale"))
        source.token = null
        val c3 = URL("https://example.com").openConnection() as HttpURLConnection
        // With no App Check token the placeholder token is sent instead of leaving the header out.
        h.applyHeaders(c3); assertEquals(TokenSource.PLACEHOLDER_TOKEN, c3.getRequestProperty("X-Firebase-AppCheck"))
    }

    @Test
    fun onResponseVariant6Finalizes() {
        // The fake joins the request's id token and the factor's code, so the expected value shows
        // that both were filled in.
        post("/accounts/mfaEnrollment:finalize") { JSONObject().put("idToken", (it as FinalizeMfaEnrollmentRequest).idToken + it.factor!!.code) }
        val act = ApiCallback()
        DynamicHolder(api(), FactorInfo("s", "1"), "t", act).onResponse(tok()); assertEquals("t01", (act.outcome as TokenResponse).idToken)
        assertThrows(NullPointerException::class.java) { DynamicHolder(null as AuthApi?, FactorInfo("s", "1"), "t", act) }
    }

    @Test
    fun onResponseVariant7Withdraws() {
        post("/accounts/mfaEnrollment:withdraw") {
            if ((it as WithdrawMfaRequest).mfaEnrollmentId == "f1") JSONObject().put("idToken", "w" + it.idToken) else JSONObject("{error:{message:NO_ENROLLMENT}}")
        }
        val act = ApiCallback()
        // wt0 shows that the withdraw request uses the id token of the TokenResponse given to
        // onResponse, t0, not the constructor's t.
        DynamicHolder(api(), "t", "f1", act).onResponse(tok()); assertEquals("wt0", (act.outcome as TokenResponse).idToken)
        DynamicHolder(api(), "t", "f2", act).onResponse(tok()); assertEquals("NO_ENROLLMENT", msg(act))
    }

    @Test
    fun onFailureVariant6() = ApiCallback().let { DynamicHolder(api(), FactorInfo("s", "1"), "t", it).onFailure("E6"); assertEquals("E6", msg(it)) }

    @Test
    fun onFailureVariant7() = ApiCallback().let { DynamicHolder(api(), "t", "f", it).onFailure("E7"); assertEquals("E7", msg(it)) }

    @Test
    fun then16And17Recaptcha() {
        val auth = FirebaseAuth.getInstance(app("rc"))
        auth.e.siteKeys["tn"] = "sk"
        val calls = ArrayList<String>()
        // The continuation receives the site key, the action name and the attempt number joined by
        // bars. It fails once with an invalid-token error and then succeeds.
        val cont = TokenContinuation {
            calls.add(it)
            if (calls.size == 1) Tasks.forException(AuthError("ERROR_INVALID_RECAPTCHA_TOKEN", "")) else Tasks.forResult("ok")
        }
        val h = DynamicHolder(RecaptchaAction("login"), auth, "tn", cont, 16, true)
        // A missing-token error starts the continuation, and its invalid-token failure leads to
        // one more call with attempt 2, whose ok becomes the result.
        assertEquals("ok", h.then(Tasks.forException(AuthError("ERROR_MISSING_RECAPTCHA_TOKEN", ""))).result)
        assertEquals(listOf("sk|login|1", "sk|login|2"), calls)
        // A success passes its value through and an unrelated error keeps its exception, while the
        // last holder returns the very task it receives.
        assertEquals(5, h.then(Tasks.forResult(5)).result)
        val t = Tasks.forException<Any?>(AuthError("ERROR_X", ""))
        assertSame(t.exception, h.then(t).exception)
        assertSame(t, DynamicHolder("tn", TokenProvider(auth.a, auth), null, null).then(t))
    }

    @Test
    fun parseUser() {
        app("pu")
        val h = DynamicHolder(null, null, null, Logger("T"), 0, true)
        // cachedTokenState and the userInfos, factor and passkey entries are JSON strings inside
        // the JSON and are parsed a second time. The access_token becomes the idToken.
        val j = JSONObject(
            """{"cachedTokenState":"{\"refresh_token\":\"r\",\"access_token\":\"a\"}","applicationName":"pu","anonymous":false,
            "version":"3","userInfos":["{\"userId\":\"u\",\"providerId\":\"p\"}"],"userMetadata":{"creationTimestamp":5},
            "userMultiFactorInfo":["{\"factorIdKey\":\"phone\",\"uid\":\"f\",\"phoneNumber\":\"+1\"}","{}"],
            "passkeyInfo":["{\"name\":\"n\",\"credentialId\":\"c\"}"]}"""
        )
        val u = h.parseUser(j)!!
        assertEquals("a", u.cachedTokenState!!.idToken); assertFalse(u.anonymous); assertEquals("3", u.version); assertEquals(5L, u.metadata!!.creationTimestamp)
        assertEquals("u", (u.userInfos[0] as UserInfos).uid); assertEquals("+1", (u.factors[0] as PhoneFactor).phoneNumber); assertNull(u.factors[1])
        assertEquals("c", (u.passkeys[0] as PasskeyInfo).credentialId)
        // No user info, or a user info string that is not valid JSON, makes parseUser return null
        // rather than throw.
        assertNull(h.parseUser(j.put("userInfos", JSONArray()))); assertNull(h.parseUser(j.put("userInfos", JSONArray().put("{"))))
    }

    @Test
    fun encryptedPrefs() {
        val p = ctx.getSharedPreferences("enc", Context.MODE_PRIVATE)
        val h = DynamicHolder(ctx, p, "s", null, 0, true)
        h.encryptAndStore("k", "secret")
        // Stored values carry the ENCRYPTED: prefix. Values without it come back as they are,
        // while a prefixed value that cannot be decrypted or a missing key gives null.
        assertTrue(p.getString("k", null)!!.startsWith("ENCRYPTED:")); assertEquals("secret", h.readEncryptedPref("k"))
        p.edit().putString("p", "plain").putString("f", "ENCRYPTED:AAAA").commit()
        assertEquals("plain", h.readEncryptedPref("p")); assertNull(h.readEncryptedPref("f")); assertNull(h.readEncryptedPref("x"))
    }

    @Test
    fun ctor12CopiesMaps() {
        val m = hashMapOf<Any?, Any?>("k" to 1)
        val h = DynamicHolder(SerializationRegistry(m, m, m, HashMap()))
        m["k"] = 2
        // primaryValue keeps 1 after m is changed to 2, so the constructor copies the maps rather
        // than keeping m.
        assertEquals(1, (h.primaryValue as Map<*, *>)["k"]); assertTrue((h.quaternaryValue as Map<*, *>).isEmpty())
    }
}
