/*
 * Runs the signed-in flows against a StubServer that accepts invite c1: binding the demo source,
 * refresh running each account's job, task filters and overdue grouping, and a record's link to
 * its source. signedIn registers ann, optionally binds the demo source, logs in from the screen
 * and waits for the first sync; checkedAt reads the first account's checked_at through CampusApi.
 */
package dev.campus.hub

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import dev.campus.hub.data.CampusApi
import dev.campus.hub.data.schoolZone
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The jobs on a signed-in session's records, against the stand-in server's demo provider. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp-mdpi")
class ServerJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Returns the token so tests can bind more sources or query the server as the same user.
     */
    private fun signedIn(server: StubServer, bound: Boolean = true): String {
        val token = server.register("ann", PASSWORD, "c1")
        if (bound) server.bindDemo(token)
        launchApp()
        rule.logIn(server.url, "ann")
        rule.waitForTabs()
        rule.waitUntilSynced()
        return token
    }

    private fun checkedAt(server: StubServer, token: String) = runBlocking {
        CampusApi(server.url, token).request("/api/v1/accounts").getJSONArray("accounts").getJSONObject(0).getLong("checked_at")
    }

    @Test
    fun bindDemoSourcePullsItsRecords() = StubServer("--invite", "c1").use { server ->
        signedIn(server, bound = false)
        rule.onNodeWithTag("nav-SERVICES").performClick()
        rule.waitForText("ann")
        // Without a bound source the account shows the unverified state until the connect action
        // is tapped.
        rule.waitForText("尚未完成来源核实")
        rule.tap("连接开发示例源")
        rule.waitForText("来源核实：", substring = true)
        rule.onNodeWithTag("nav-TODAY").performClick()
        rule.waitForText("编译原理")
    }

    @Test
    fun refreshRunsEachAccountsJobAndPulls() = StubServer("--invite", "c1").use { server ->
        val token = signedIn(server)
        rule.waitForText("编译原理")
        val before = checkedAt(server, token)
        // Waits over a second so the refresh's check time can be strictly greater even if
        // checked_at only moves in whole seconds.
        Thread.sleep(1_100)
        server.bindDemo(token)
        rule.onNodeWithContentDescription("刷新").performClick()
        // The open-task count goes from 2 to 4 once the second account's records are pulled.
        rule.waitForText("4")
        assertTrue(checkedAt(server, token) > before)
    }

    @Test
    fun tasksFilterGroupAndMarkOverdue() = StubServer("--invite", "c1").use { server ->
        signedIn(server)
        rule.onNodeWithTag("nav-TASKS").performClick()
        rule.waitForText("实验二：路由配置")
        // The overdue task sits under yesterday's heading in M月d日 EEEE form with Chinese weekday
        // names.
        val yesterday = LocalDate.now(schoolZone).minusDays(1)
        rule.waitForText(yesterday.format(DateTimeFormatter.ofPattern("M月d日 EEEE", Locale.CHINA)))
        rule.waitForText("已过截止时间 · 23:59")
        // The submitted task stays hidden under the default filter and appears only after
        // switching to the submitted one, which in turn hides the open lab task.
        assertFalse(rule.shows("课程报告提纲"))
        rule.tap("已提交")
        rule.waitForText("课程报告提纲")
        assertFalse(rule.shows("实验二：路由配置"))
    }

    @Test
    fun recordDialogOpensHttpsSource() = StubServer("--invite", "c1").use { server ->
        signedIn(server)
        rule.waitForText("编译原理")
        rule.tap("编译原理")
        rule.waitForText("前往原站")
        rule.tap("前往原站")
        // The source button must start an ACTION_VIEW activity for the record's HTTPS address.
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://campus.example/courses/a1-4", started.dataString)
        // This record's dialog offers only a close button, with no source button.
        rule.tap("习题 4")
        rule.waitForText("关闭")
        assertFalse(rule.shows("前往原站"))
    }
}
