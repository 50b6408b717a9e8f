package dev.campus.hub

import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpServer
import dev.campus.hub.data.CampusApi
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Runs stubs/campus_server.py on a free port of 127.0.0.1 for one test. */
class StubServer(vararg args: String) : AutoCloseable {
    private val process = ProcessBuilder(listOf("python3", "stubs/campus_server.py", "--port", "0") + args)
        .redirectErrorStream(true).start()
    val url: String = process.inputStream.bufferedReader().readLine()?.substringAfter(" on ")
        ?: error("stub server did not start")

    /** Registers a user through the API and returns its token. */
    fun register(username: String, password: String, invite: String): String = runBlocking {
        val body = JSONObject().put("username", username).put("password", password).put("invite_code", invite)
        CampusApi(url).request("/api/v1/auth/register", "POST", body, false).getString("token")
    }

    fun bindDemo(token: String): String = runBlocking {
        CampusApi(url, token).request("/api/v1/accounts", "POST", JSONObject().put("provider", "demo")).getString("job_id")
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

/** A server whose answers a test writes ("GET /path?query" to status and body), for replies the stand-in never gives. */
class FakeServer(routes: Map<String, Pair<Int, String>>) : AutoCloseable {
    val requests = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val request = "${exchange.requestMethod} ${exchange.requestURI}"
            synchronized(requests) { requests += request }
            val (status, body) = routes[request] ?: (404 to "{\"detail\":\"not_found\"}")
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, if (status == 204) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://localhost:${server.address.port}"

    override fun close() = server.stop(0)
}

/** Signing info with one 16-byte certificate per byte given, each filled with that byte. */
fun signers(vararg bytes: Byte) = SigningInfo().also { info ->
    shadowOf(info).setSignatures(bytes.map { b -> Signature(ByteArray(16) { b }) }.toTypedArray())
}

const val PASSWORD = "correct horse battery"

/** Polls with short pauses, so that work on other threads that waits for the main thread can run. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { shows(text, substring) || run { Thread.sleep(20); false } }

/** Waits until no sync job runs: the header's refresh button is back and enabled. */
fun ComposeTestRule.waitUntilSynced() =
    waitUntil(15_000) { onAllNodes(hasContentDescription("刷新") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

/** Waits for the tab bar, which shows only with a session or in demo. */
fun ComposeTestRule.waitForTabs() = waitUntil(15_000) { onAllNodesWithTag("nav-TODAY").fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.tap(text: String) = onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()

fun ComposeTestRule.scrollTo(text: String): SemanticsNodeInteraction {
    onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text))
    return onAllNodesWithText(text).onFirst()
}

fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.fill(label: String, value: String) {
    onNodeWithText(label).performTextClearance()
    onNodeWithText(label).performTextInput(value)
}

/** Fills the login screen and submits it; with an invite it registers instead. */
fun ComposeTestRule.logIn(server: String, username: String, password: String = PASSWORD, invite: String? = null) {
    waitForText("平台用户名")
    if (invite != null && !shows("邀请码")) tap("邀请码注册")
    if (invite != null) fill("邀请码", invite)
    fill("平台用户名", username)
    fill("平台密码", password)
    if (!shows("服务器地址")) tap("服务器设置")
    fill("服务器地址", server)
    tap(if (invite != null) "创建账号" else "登录")
}

/**
 * Starts the app as its launcher does. Robolectric keeps statics from test to test, and the view-model
 * factory's static instance holds the first test's Application, so it is dropped first.
 */
fun launchApp(): ActivityScenario<MainActivity> {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    return ActivityScenario.launch(MainActivity::class.java)
}

/**
 * Runs the main looper, for tests that hold a view model without a screen, until the condition holds;
 * step replaces the looper run where a test moves time by hand.
 */
fun settle(step: () -> Unit = { shadowOf(Looper.getMainLooper()).idle() }, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (true) {
        step()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met in 15 s" }
        Thread.sleep(20)
    }
}

/**
 * Every semantics node of every window, read without waiting for idle: under Robolectric, Compose's
 * test idling never returns while a dialog holds a text field. Windows come in the order they opened.
 */
fun windowNodes(): List<SemanticsNode> {
    val global = Class.forName("android.view.WindowManagerGlobal")
    val manager = global.getMethod("getInstance").invoke(null)
    val names = global.getMethod("getViewRootNames").invoke(manager) as Array<*>
    fun View.views(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).views() } } ?: emptyList())
    fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
    return names.map { global.getMethod("getRootView", String::class.java).invoke(manager, it) as View }
        .flatMap { it.views() }.filterIsInstance<RootForTest>()
        .flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() }
}

fun SemanticsNode.texts(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }

fun windowsShow(text: String) = windowNodes().any { text in it.texts() }

/** Steps frames and the main looper by hand, for a test that has set mainClock.autoAdvance to false. */
fun ComposeTestRule.stepUntil(condition: () -> Boolean) =
    settle({ mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }, condition)
