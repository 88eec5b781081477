package app.session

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
    private fun api() = l9_2(j0_2(EndpointClient(Dispatcher(Runnable::run)), "key"))
    private fun tok() = s1_2("r0", "t0", 1L, "Bearer")
    private fun msg(a: a0_2) = (a.outcome as Status).statusMessage
    private fun users(vararg u: p1_2) = n1(o1().apply { a.addAll(u) })
    private fun post(path: String, reply: (Any?) -> JSONObject) = h5_2.endpoints.put(path, reply)

    @Test
    fun create() {
        val app = app("c")
        val q = Qualified.unqualified(Executor::class.java)
        val c = object : ComponentContainer {
            override fun get(type: Class<*>) = app
            override fun getQualified(qualified: Qualified) = Executor { it.run() }
        }
        assertSame(app, (MultiRoleHandler(q, q, q, q, q, 0, true).create(c) as FirebaseAuth).a)
    }

    @Test
    fun o3MergesReply() {
        val req = a2_2(0).apply { Z.a.addAll(listOf("EMAIL", "delete_passkey")); c = "Ann" }
        val p = p1_2().apply { b = "a@x"; e = "pic"; m = listOf("pk"); f.a.add("password") }
        val act = a0_2()
        val h = MultiRoleHandler(act, j_2(api(), act), p, tok(), req, api())
        h.o(c2_2(o1().apply { a.add("google.com") }, "t1", "r1", 9L))
        val (t, q) = act.outcome as Pair<*, *>
        assertSame(p, q); assertNull(p.b); assertEquals("Ann", p.d); assertEquals("pic", p.e); assertTrue(p.m.isEmpty())
        assertEquals(listOf("google.com"), p.f.a); t as s1_2; assertEquals("t1", t.b); assertEquals("r1", t.a); assertEquals("Bearer", t.d)
        h.o(c2_2(null, "t2", "", 9L))
        assertEquals("t0", ((act.outcome as Pair<*, *>).first as s1_2).b); assertTrue(p.f.a.isEmpty())
    }

    @Test
    fun o4UpdatesFirstUser() {
        post("/accounts:update") { JSONObject().put("idToken", "t-" + (it as a2_2).b).put("refreshToken", "r1") }
        val act = a0_2()
        val u = p1_2()
        val h = MultiRoleHandler(act, j_2(api(), act), tok(), a2_2(0), api())
        h.o(users(u, p1_2()))
        val (t, q) = act.outcome as Pair<*, *>
        assertSame(u, q); assertEquals("t-t0", (t as s1_2).b)
        h.o(users()); assertEquals("No users", msg(act))
    }

    @Test
    fun oOtherLinksEntry() {
        post("/accounts:update") { JSONObject().put("providerUserInfo", JSONArray().put(JSONObject().put("providerId", (it as a2_2).d0.a[0]))) }
        val act = a0_2()
        val cb = j_2(api(), act)
        val u = p1_2()
        val h = MultiRoleHandler(cb, cb, tok(), "google.com", act, 5)
        h.o(users(u)); assertSame(u, (act.outcome as Pair<*, *>).second); assertEquals(listOf("google.com"), u.f.a)
        h.o(users()); assertEquals("No users.", msg(act))
    }

    @Test
    fun zza2Role3() = a0_2().let { MultiRoleHandler(a0_2(), j_2(api(), it), p1_2(), tok(), a2_2(0), api()).zza_2("E3"); assertEquals("E3", msg(it)) }

    @Test
    fun zza2Role4() = a0_2().let { MultiRoleHandler(a0_2(), j_2(api(), it), tok(), a2_2(0), api()).zza_2("E4"); assertEquals("E4", msg(it)) }

    @Test
    fun zza2Other() = a0_2().let { MultiRoleHandler(null, null, null, null, it, 5).zza_2("E5"); assertEquals("E5", msg(it)) }

    @Test
    fun applyHeaders() {
        val app = app("h")
        val source = TokenSource("ac")
        app.components[AuthDependencies::class.java] = AuthDependencies({ null }, { source })
        val h = MultiRoleHandler(ctx, app, "1.0")
        h.quinary = "fr"
        val c = URL("https://example.com").openConnection() as HttpURLConnection
        h.applyHeaders(c)
        assertEquals("Android/Fallback/1.0/FirebaseCore-Android", c.getRequestProperty("X-Client-Version"))
        assertEquals("fr", c.getRequestProperty("X-Firebase-Locale")); assertEquals("ac", c.getRequestProperty("X-Firebase-AppCheck"))
        val c2 = URL("https://example.com").openConnection() as HttpURLConnection
        h.applyHeaders(c2); assertNull(c2.getRequestProperty("X-Firebase-Locale"))
        source.token = null
        val c3 = URL("https://example.com").openConnection() as HttpURLConnection
        h.applyHeaders(c3); assertEquals(TokenSource.PLACEHOLDER_TOKEN, c3.getRequestProperty("X-Firebase-AppCheck"))
    }

    @Test
    fun o6Finalizes() {
        post("/accounts/mfaEnrollment:finalize") { JSONObject().put("idToken", (it as f1_2).b + it.a!!.code) }
        val act = a0_2()
        DynamicHolder(api(), FactorInfo("s", "1"), "t", act).o(tok()); assertEquals("t01", (act.outcome as s1_2).b)
        assertThrows(NullPointerException::class.java) { DynamicHolder(null as l9_2?, FactorInfo("s", "1"), "t", act) }
    }

    @Test
    fun o7Withdraws() {
        post("/accounts/mfaEnrollment:withdraw") {
            if ((it as e1_2).d == "f1") JSONObject().put("idToken", "w" + it.b) else JSONObject("{error:{message:NO_ENROLLMENT}}")
        }
        val act = a0_2()
        DynamicHolder(api(), "t", "f1", act).o(tok()); assertEquals("wt0", (act.outcome as s1_2).b)
        DynamicHolder(api(), "t", "f2", act).o(tok()); assertEquals("NO_ENROLLMENT", msg(act))
    }

    @Test
    fun zza2Variant6() = a0_2().let { DynamicHolder(api(), FactorInfo("s", "1"), "t", it).zza_2("E6"); assertEquals("E6", msg(it)) }

    @Test
    fun zza2Variant7() = a0_2().let { DynamicHolder(api(), "t", "f", it).zza_2("E7"); assertEquals("E7", msg(it)) }

    @Test
    fun then16And17Recaptcha() {
        val auth = FirebaseAuth.getInstance(app("rc"))
        auth.e.siteKeys["tn"] = "sk"
        val calls = ArrayList<String>()
        val cont = TokenContinuation {
            calls.add(it)
            if (calls.size == 1) Tasks.forException(AuthError("ERROR_INVALID_RECAPTCHA_TOKEN", "")) else Tasks.forResult("ok")
        }
        val h = DynamicHolder(RecaptchaAction("login"), auth, "tn", cont, 16, true)
        assertEquals("ok", h.then(Tasks.forException(AuthError("ERROR_MISSING_RECAPTCHA_TOKEN", ""))).result)
        assertEquals(listOf("sk|login|1", "sk|login|2"), calls)
        assertEquals(5, h.then(Tasks.forResult(5)).result)
        val t = Tasks.forException<Any?>(AuthError("ERROR_X", ""))
        assertSame(t.exception, h.then(t).exception)
        assertSame(t, DynamicHolder("tn", TokenProvider(auth.a, auth), null, null).then(t))
    }

    @Test
    fun parseUser() {
        app("pu")
        val h = DynamicHolder(null, null, null, Logger("T"), 0, true)
        val j = JSONObject(
            """{"cachedTokenState":"{\"refresh_token\":\"r\",\"access_token\":\"a\"}","applicationName":"pu","anonymous":false,
            "version":"3","userInfos":["{\"userId\":\"u\",\"providerId\":\"p\"}"],"userMetadata":{"creationTimestamp":5},
            "userMultiFactorInfo":["{\"factorIdKey\":\"phone\",\"uid\":\"f\",\"phoneNumber\":\"+1\"}","{}"],
            "passkeyInfo":["{\"name\":\"n\",\"credentialId\":\"c\"}"]}"""
        )
        val u = h.parseUser(j)!!
        assertEquals("a", u.cachedTokenState!!.b); assertFalse(u.anonymous); assertEquals("3", u.version); assertEquals(5L, u.metadata!!.creationTimestamp)
        assertEquals("u", (u.userInfos[0] as UserInfos).uid); assertEquals("+1", (u.factors[0] as PhoneFactor).phoneNumber); assertNull(u.factors[1])
        assertEquals("c", (u.passkeys[0] as PasskeyInfo).credentialId)
        assertNull(h.parseUser(j.put("userInfos", JSONArray()))); assertNull(h.parseUser(j.put("userInfos", JSONArray().put("{"))))
    }

    @Test
    fun encryptedPrefs() {
        val p = ctx.getSharedPreferences("enc", 0)
        val h = DynamicHolder(ctx, p, "s", null, 0, true)
        h.encryptAndStore("k", "secret")
        assertTrue(p.getString("k", null)!!.startsWith("ENCRYPTED:")); assertEquals("secret", h.readEncryptedPref("k"))
        p.edit().putString("p", "plain").putString("f", "ENCRYPTED:AAAA").commit()
        assertEquals("plain", h.readEncryptedPref("p")); assertNull(h.readEncryptedPref("f")); assertNull(h.readEncryptedPref("x"))
    }

    @Test
    fun ctor12CopiesMaps() {
        val m = hashMapOf<Any?, Any?>("k" to 1)
        val h = DynamicHolder(bb(m, m, m, HashMap()))
        m["k"] = 2
        assertEquals(1, (h.primaryValue as Map<*, *>)["k"]); assertTrue((h.quaternaryValue as Map<*, *>).isEmpty())
    }
}
