/*
 * Tests CampusApi and CampusViewModel against FakeServer instances that answer only the routes
 * each test lists, so any other request gets a 404 with detail not_found. The tests cover how
 * error bodies become ApiFailure status and code, how failure codes become user messages, how a
 * failed bind job ends, how sync pages are followed and folded into state, and how often the
 * automatic update check runs. Each model comes from started(), which runs the main looper until
 * its first load is over. signedInTo first stores a session, so that load syncs against the given
 * server.
 */
package dev.campus.hub

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import dev.campus.hub.data.ApiFailure
import dev.campus.hub.data.AppPreferences
import dev.campus.hub.data.CampusApi
import dev.campus.hub.data.LoginState
import dev.campus.hub.data.SessionVault
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The client's error paths, the view model's messages and its sync and update rules. */
@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The looper is idled until the model is loaded and not busy, so later reads of state see the
     * finished start-up work rather than a half-done one.
     */
    private fun started() = CampusViewModel(app).also { model -> settle { model.state.value.loaded && !model.state.value.busy } }

    private fun signedInTo(server: FakeServer): CampusViewModel {
        // The session is saved before the model is built, and the records asserted in
        // pullFollowsPages show that the model's start-up load picks it up and syncs.
        SessionVault(app).save(LoginState(server.url, "u1", "ann", "t1"))
        return started()
    }

    private fun json(text: String) = 200 to text
    private val noAccounts = "GET /api/v1/accounts" to json("""{"accounts":[]}""")
    /**
     * has_more is false, so a pull that reads this reply stops after one page.
     */
    private val emptySync = "GET /api/v1/sync" to json("""{"changes":[],"cursor":"c","server_time":1,"has_more":false}""")

    @Test
    fun apiTurnsErrorBodiesIntoFailuresAndNoContentIntoEmpty() = FakeServer(mapOf(
        "POST /coded" to (409 to """{"detail":"username_unavailable"}"""),
        "GET /plain" to (502 to "Bad Gateway"),
        "POST /empty" to (204 to ""),
    )).use { server ->
        val api = CampusApi(server.url, "t1")
        // If request returns instead of throwing, exceptionOrNull is null and the cast fails,
        // which fails the test.
        val coded = runCatching { runBlocking { api.request("/coded", "POST") } }.exceptionOrNull() as ApiFailure
        // The code comes from the detail field of the JSON error body.
        assertEquals(409 to "username_unavailable", coded.status to coded.code)
        val plain = runCatching { runBlocking { api.request("/plain") } }.exceptionOrNull() as ApiFailure
        // A body that is not JSON still yields an ApiFailure with the HTTP status and the code
        // request_failed.
        assertEquals(502 to "request_failed", plain.status to plain.code)
        // FakeServer sends 204 with length -1, so no body, and request returns an object with no
        // keys.
        assertEquals(0, runBlocking { api.request("/empty", "POST") }.length())
    }

    @Test
    fun failuresBecomeMessages() {
        // something_new is not a known code, so it must fall back to the generic message.
        val messages = mapOf(
            "session_expired" to "登录已过期，请退出后重新登录；已有内容仍可查看",
            "try_later" to "操作较频繁，请稍后重试",
            "provider_not_implemented" to "此平台的登录接入仍在验证中",
            "reauthentication_required" to "平台需要重新验证登录，已暂停后台访问",
            "something_new" to "请求未完成，请稍后重试",
        )
        val model = started()
        for ((code, text) in messages) {
            // One model is reused for every code, each with its own server answering 400 to the
            // login.
            FakeServer(mapOf("POST /api/v1/auth/login" to (400 to """{"detail":"$code"}"""))).use { server ->
                model.login(server.url, "ann", PASSWORD, null)
                settle { model.state.value.message != null && !model.state.value.busy }
                assertEquals(text, model.state.value.message)
                // The message is cleared so the next settle waits for the new code's message and
                // does not match the one left from this round.
                model.dismissMessage()
            }
        }
        // The server is stopped before use, so the login fails to connect rather than getting an
        // error body, and no session may be set.
        val closed = FakeServer(emptyMap()).apply { close() }
        model.login(closed.url, "ann", PASSWORD, null)
        settle { model.state.value.message != null && !model.state.value.busy }
        assertEquals("暂时无法连接，已保留本机内容", model.state.value.message)
        assertNull(model.state.value.session)
    }

    @Test
    fun failedJobStopsTheBindWithItsMessage() = FakeServer(mapOf(
        noAccounts, emptySync,
        "POST /api/v1/accounts" to json("""{"job_id":"j1"}"""),
        "GET /api/v1/jobs/j1" to json("""{"state":"failed","error_code":"upstream_backoff"}"""),
    )).use { server ->
        val model = signedInTo(server)
        model.bindDemoSource()
        settle { model.state.value.message != null && !model.state.value.busy }
        assertEquals("平台暂时不可用，已暂停重试并保留缓存", model.state.value.message)
        // Exactly one sync, the one made at sign-in: the failed job ends the bind without a
        // further sync.
        assertEquals(1, server.requests.count { it == "GET /api/v1/sync" })
    }

    @Test
    fun pullFollowsPagesAndTakesTheOldestCheck() {
        // Builds an upsert change whose id and title are both the given id.
        fun change(id: String) = """{"id":"$id","kind":"task","operation":"upsert","payload":{"title":"$id"}}"""
        FakeServer(mapOf(
            "GET /api/v1/accounts" to json("""{"accounts":[{"id":"a","checked_at":250},{"id":"b","checked_at":100}]}"""),
            "GET /api/v1/sync" to json("""{"changes":[${change("x")}],"cursor":"p1","server_time":1000,"has_more":true}"""),
            "GET /api/v1/sync?cursor=p1" to json("""{"changes":[${change("y")}],"cursor":"p2","server_time":1001,"has_more":false}"""),
        )).use { server ->
            val state = signedInTo(server).state.value
            // has_more on the first page makes the model ask again with cursor=p1, and the second
            // page's false stops it, so both pages' records arrive in order.
            assertEquals(listOf("x", "y"), state.records.map { it.id })
            // checkedAt takes the server_time of the last page read, 1001, not the first page's
            // 1000.
            assertEquals(1001L, state.checkedAt)
            // sourceCheckedAt is the oldest account check: min(250, 100) = 100.
            assertEquals(100L, state.sourceCheckedAt)
        }
        // One account with a null checked_at makes sourceCheckedAt null, even though the other
        // account has 250.
        FakeServer(mapOf(emptySync, "GET /api/v1/accounts" to json("""{"accounts":[{"id":"a","checked_at":250},{"id":"b","checked_at":null}]}"""))).use { server ->
            assertNull(signedInTo(server).state.value.sourceCheckedAt)
        }
    }

    @Test
    fun automaticUpdateCheckWaitsSixHoursPerAddress() = FakeServer(mapOf("GET /api/v1/releases/android" to json("""{"release":null}"""))).use { server ->
        val prefs = AppPreferences(app).apply { updateBaseUrl = server.url }
        // An attempt 5 hours ago is inside the six-hour window, so the started model sends no
        // request.
        prefs.rememberUpdateAttempt(server.url, System.currentTimeMillis() - 5 * 3_600_000)
        started()
        assertTrue(server.requests.isEmpty())
        // At 7 hours the window has passed, so one check runs, and "release": null yields the
        // up-to-date message.
        prefs.rememberUpdateAttempt(server.url, System.currentTimeMillis() - 7 * 3_600_000)
        val model = started()
        settle { model.state.value.updateMessage == "当前已是最新版本" }
        assertEquals(listOf("GET /api/v1/releases/android"), server.requests)
    }
}
