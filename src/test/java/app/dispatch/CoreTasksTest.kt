/*
 * Runs TaskRunner and the handler classes over core component plumbing. The cases cover restoring
 * a stored App Check token, one-shot and lazy-set providers, a thread factory, callable futures
 * and a permit-limited executor. They also cover component factories, a token RPC request and its
 * headers, an event scheduler and paged storage listing. The executor ex runs tasks inline, so
 * every result is ready when run returns.
 */
package app.dispatch

import adapters.UserAgentPublisher
import android.content.Context
import android.os.*
import app.bridge.MultiHandler
import app.session.MultiRoleHandler
import appcore.*
import com.google.android.gms.tasks.*
import com.google.firebase.iid.*
import com.google.firebase.storage.*
import componentruntime.RestrictedContainer
import components.Qualified
import e7.Provider
import heartbeat.*
import java.io.IOException
import java.util.concurrent.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CoreTasksTest {
    private val ctx = getApplication()
    private val ex = Executor { it.run() }
    private val p = ctx.getSharedPreferences("ac", Context.MODE_PRIVATE)
    /**
     * Stores a token type and a JSON token under the App Check keys, runs kind 0 to restore them,
     * and returns what the state cached.
     */
    private fun restore(type: String): AppCheckToken? {
        val k = "com.google.firebase.appcheck."
        p.edit().putString(k + "TOKEN_TYPE", type).putString(k + "APP_CHECK_TOKEN", """{"token":"t","expireTimeMillis":9}""").commit()
        val s = AppCheckState(Provider { p }); val c = TaskCompletionSource<Any?>()
        TaskRunner(0, s, c).run(); assertTrue(c.task.isSuccessful)
        return s.cachedToken
    }
    @Test fun restoresToken() {
        val t = restore("DEFAULT_APP_CHECK_TOKEN")!!; assertEquals("t" to 9L, t.token to t.expireTimeMillis)
        // An unknown token type restores nothing and leaves the preferences empty.
        assertNull(restore("X")); assertTrue(p.all.isEmpty())
    }
    @Test fun providesOnce() {
        val got = ArrayList<Any?>(); val r = f6.OptionalProvider { got.add(it) }; val v = Provider { 7 }
        TaskRunner(12, r, v).run(); TaskRunner(12, r, Provider { 8 }).run()
        // Only the first provider is taken, and the second call logs an error while the value
        // stays 7.
        assertEquals(listOf(v), got); assertEquals(7, r.get())
        assertEquals("provide() can be called only once.", ShadowLog.getLogsForTag("Errors").last().msg)
    }
    @Test fun addsToLazySet() {
        val q = f6.LazySet(); TaskRunner(13, q, Provider { 1 }).run(); assertNull(q.b); assertEquals(setOf(1), q.get())
        TaskRunner(13, q, Provider { 2 }).run(); assertEquals(setOf(1, 2), q.b)
    }
    @Test fun setsPriorityAndPolicy() {
        val pol = StrictMode.ThreadPolicy.Builder().detectDiskReads().build(); var seen = ""
        // The runnable runs with priority 10 and the given policy already applied.
        TaskRunner(21, g6.PriorityThreadFactory(10, pol), Runnable { seen = "${Process.getThreadPriority(Process.myTid())} ${StrictMode.getThreadPolicy()}" }).run()
        assertEquals("10 $pol", seen)
    }
    @Test fun completesFuture() {
        val ok = g6.CallableFuture(); val bad = g6.CallableFuture()
        TaskRunner(22, Callable { 5 }, f4.FutureCarrier(ok)).run(); TaskRunner(22, Callable { throw IOException() }, f4.FutureCarrier(bad)).run()
        // A thrown IOException reaches get() as the cause of an ExecutionException.
        assertEquals(5, ok.get()); assertTrue(assertThrows(ExecutionException::class.java) { bad.get() }.cause is IOException)
    }
    @Test fun releasesPermitWhenTaskThrows() {
        val ran = ArrayList<Int>(); val e = g6.LimitedExecutor(ex, 1)
        e.permits.acquire(); e.execute { ran.add(2) }
        // The only permit is already taken, so task 2 is queued. The wrapped task runs and throws,
        // yet the queued task still runs afterward and the permit is returned.
        assertThrows(IllegalStateException::class.java) { TaskRunner(23, e, Runnable { ran.add(1); error("x") }).run() }
        assertEquals(listOf(1, 2), ran); assertEquals(1, e.permits.availablePermits())
    }
    private fun u(t: Class<*>) = Qualified.unqualified(t)
    @Test fun buildsHeartbeatController() {
        val app = AppInstance.initialize(ctx, "hb", AppOptions("a")); val q = Qualified(Runnable::class.java, Executor::class.java)
        val hc = object : HeartbeatConsumer {}; val ua = UserAgentPublisher(mapOf())
        val h = MultiHandler(q, 1).create(RestrictedContainer(u(android.content.Context::class.java) to ctx, u(AppInstance::class.java) to app,
            u(HeartbeatConsumer::class.java) to hc, u(UserAgentPublisher::class.java) to ua, q to ex)) as HeartbeatController
        // The controller gets the context, a persistence key, the consumers as a set, the
        // publisher from its provider and the Runnable-qualified executor.
        assertEquals(listOf(ctx, "aGI+YQ", setOf(hc), ua, ex), listOf(h.context, h.persistenceKey, h.consumers, h.userAgentProvider.get(), h.executor))
    }
    @Test fun defersToStorageElseReturnsDelegate() {
        val app = AppInstance.initialize(ctx, "st", AppOptions("a")); val c = RestrictedContainer(u(AppInstance::class.java) to app)
        // StorageRegistrar builds a FirebaseStorage bound to the app, and kind 5 over a plain
        // context returns that same context.
        assertSame(app, (MultiHandler(StorageRegistrar(), 9).create(c) as FirebaseStorage).app); assertSame(ctx, MultiHandler(ctx, 5).create(c))
    }
    @Test fun runsVoidCallback() {
        val got = ArrayList<Any?>(); val cb: VoidCallback = { got.add(it); null }
        // Kind 2 passes its argument to the callback and returns null.
        assertNull(MultiHandler(cb, 2).applyFunction("x")); assertEquals(listOf("x"), got)
    }
    @Test fun requestsAndStoresToken() {
        val rpc = cloudrpc.RpcClient(mapOf("42" to "tok")); val hb = HeartBeatController(ctx, "k", setOf(), Provider { null }, ex)
        fun ask(fis: String?, r: iid.TokenRequest) = FirebaseInstanceId(ex, GmsRpc(AppInstance.initialize(ctx, "iid", AppOptions("a")),
            metadata.PackageMetadata(ctx), installations.InstallationsClient(fis), Provider { hb }, Provider { UserAgentPublisher(mapOf("fire-iid" to "21")) }, rpc))
            .also { MultiRoleHandler(it, "pkg", "42", "*", r, 0, true).requestToken() }
        // The first request carries installation id fis, and the second has none.
        val r = iid.TokenRequest(); val id = ask("fis", r); ask(null, iid.TokenRequest())
        val (b, b2) = rpc.requests
        // Firebase-Client is built from the publisher's fire-iid entry as fire-iid/21.
        assertEquals(listOf("*", "42", "pkg", "a", "35", "Uu-pB8qJEE22Nx7wlMWUHghDkSE", "fis", "2", "fire-iid/21"), listOf("scope", "sender", "appid",
            "gmp_app_id", "osv", "firebase-app-name-hash", "Goog-Firebase-Installations-Auth", "Firebase-Client-Log-Type", "Firebase-Client").map { b.getString(it) })
        // The RPC answers tok for sender 42. The token is stored under appid, T, sender and scope
        // joined by |, giving pkg|T|42|*.
        assertEquals("tok" to "tok", r.token to id.tokens["pkg|T|42|*"])
        // Same day, no installation token: neither the auth nor the client-log headers go out.
        assertEquals(null to null, b2.getString("Goog-Firebase-Installations-Auth") to b2.getString("Firebase-Client"))
    }
    @Test fun buildsEventScheduler() {
        val bl = backends.BackendLookup(); val s1 = eventstore.EventStoreHandle(); val s2 = eventstore.EventStoreHandle()
        val s = MultiRoleHandler(Provider { s1 }, Provider { ex }, Provider { bl }, workers.WorkScheduling(), Provider { s2 }, 0).get() as scheduling.EventScheduler
        // The constructor providers map as follows: the first to guard, the second to executor,
        // the third to backends and the fifth to eventStore.
        assertEquals(listOf(ex, bl, s2, s1), listOf(s.executor, s.backends, s.eventStore, s.guard))
    }
    @Test fun listsEveryPage() {
        val p = StorageReference(listOf("a", "d/", "b", "c", "e"), 2); val t = TaskCompletionSource<Any>(); val f = TaskCompletionSource<Any>()
        fun h(s: TaskCompletionSource<Any>) = MultiRoleHandler(ArrayList<Any>(), ArrayList<Any>(), ex, s, p, 0, true)
        h(t).then(p.list(null, null) as Task<Any?>); h(f).then(Tasks.forException(IOException()))
        // Entries ending in / come back as prefixes and the rest as items, in order, across every
        // page.
        val r = t.task.result as ListResult; assertEquals(listOf(listOf("a", "b", "c", "e"), listOf("d/")), listOf(r.items, r.prefixes))
        // A failed page task fails the collecting source with the same exception.
        assertTrue(f.task.exception is IOException)
    }
}
