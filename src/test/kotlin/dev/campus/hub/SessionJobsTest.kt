/*
 * Covers log in, registration with invite codes, log out and restarts from the screen against a
 * StubServer. The vault property opens a fresh SessionVault on each read, so assertions see what
 * the app committed to its preferences. Log out is checked three ways: the saved session, the
 * owner's cached records and the revoked token on the server.
 */
package dev.campus.hub

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import dev.campus.hub.data.ApiFailure
import dev.campus.hub.data.CampusApi
import dev.campus.hub.data.CampusStore
import dev.campus.hub.data.SessionVault
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Log in, register, log out and restart, driven from the screen against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp-mdpi")
class SessionJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val vault get() = SessionVault(ApplicationProvider.getApplicationContext())

    /**
     * Waits up to 15 s until no node shows the text, confirming a dismissed message is gone.
     */
    private fun gone(text: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun logInSavesSessionAndPullsRecords() = StubServer("--invite", "c1").use { server ->
        server.bindDemo(server.register("ann", PASSWORD, "c1"))
        launchApp()
        rule.logIn(server.url, "ann")
        rule.waitForText("编译原理")
        assertEquals("ann", vault.load()?.username)
        assertEquals(server.url, vault.load()?.baseUrl)
    }

    @Test
    fun logInErrorsShowDismissableMessages() = StubServer("--invite", "c1").use { server ->
        server.register("ann", PASSWORD, "c1")
        launchApp()
        rule.logIn(server.url, "ann", "wrong password!")
        rule.waitForText("账号或密码不正确")
        rule.tap("账号或密码不正确")
        gone("账号或密码不正确")
        // A plain HTTP non-local address is refused, and after both failures the vault is still
        // empty.
        rule.logIn("http://campus.example", "ann")
        rule.waitForText("请使用 HTTPS；开发版仅允许本机 HTTP 地址")
        assertNull(vault.load())
    }

    @Test
    fun registerWithInviteLogsIn() = StubServer("--invite", "c1").use { server ->
        launchApp()
        // Giving an invite code registers a new user, and success leads straight to the tabs with
        // a saved session.
        rule.logIn(server.url, "bea", invite = "c1")
        rule.waitForTabs()
        assertEquals("bea", vault.load()?.username)
    }

    @Test
    fun registerRefusesUsedInviteAndTakenName() = StubServer("--invite", "c1", "--invite", "c2").use { server ->
        server.register("bea", PASSWORD, "c1")
        launchApp()
        rule.logIn(server.url, "cid", invite = "c1")
        rule.waitForText("邀请码无效或已用完")
        rule.logIn(server.url, "bea", invite = "c2")
        rule.waitForText("用户名已被使用")
    }

    @Test
    fun logOutRevokesTokenAndClearsCache() = StubServer("--invite", "c1").use { server ->
        server.bindDemo(server.register("ann", PASSWORD, "c1"))
        val scenario = launchApp()
        rule.logIn(server.url, "ann")
        rule.waitUntilSynced()
        val session = vault.load()!!
        var owner = ""
        // ViewModelProvider on the activity returns the app's own CampusViewModel, whose
        // owner(session) names the store rows to check.
        scenario.onActivity { owner = ViewModelProvider(it)[CampusViewModel::class.java].owner(session) }
        assertTrue(CampusStore(ApplicationProvider.getApplicationContext()).records(owner).isNotEmpty())
        rule.onNodeWithTag("nav-SERVICES").performClick()
        rule.scrollTo("退出登录").performClick()
        rule.waitForText("平台用户名")
        assertNull(vault.load())
        assertTrue(CampusStore(ApplicationProvider.getApplicationContext()).records(owner).isEmpty())
        // The saved token, reused after log out, is now rejected by the server with
        // session_expired.
        val failure = runCatching { runBlocking { CampusApi(session.baseUrl, session.token).request("/api/v1/accounts") } }.exceptionOrNull()
        assertEquals("session_expired", (failure as ApiFailure).code)
    }

    @Test
    fun restartShowsCacheThenPulls() {
        // Not opened with use, because the server is closed by hand later to make the last launch
        // run offline.
        val server = StubServer("--invite", "c1")
        val token = server.register("ann", PASSWORD, "c1")
        server.bindDemo(token)
        launchApp().use {
            rule.logIn(server.url, "ann")
            rule.waitForText("编译原理")
        }
        // A second demo binding made while the app is closed; the next launch must show cached
        // records first and then pull the new ones.
        server.bindDemo(token)
        launchApp().use {
            rule.waitForText("编译原理")
            // The pending-task count goes from 2 to 4 once the second account's records are pulled.
            rule.waitUntil(15_000) { rule.onAllNodesWithText("4").fetchSemanticsNodes().isNotEmpty() }
        }
        server.close()
        // With the server gone, the app keeps its cached content and says it can't connect.
        launchApp()
        rule.waitForText("暂时无法连接，已保留本机内容")
        rule.waitForText("编译原理")
    }
}
