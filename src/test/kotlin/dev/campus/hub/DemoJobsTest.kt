/*
 * Drives the app through its screens in demo mode under Robolectric with no server: today's
 * courses and tasks, week turning in the timetable, refresh restoring deleted demo records, the
 * appearance choice surviving a restart, the licence dialog, and leaving demo mode. The empty
 * compose rule attaches to whatever launchApp starts, the qualifiers fix a 400 by 860 dp mdpi
 * screen, and a separate CampusStore reads the same database to check records.
 */
package dev.campus.hub

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import dev.campus.hub.data.CampusStore
import dev.campus.hub.data.schoolZone
import java.time.DayOfWeek
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The jobs that need no server, driven from the screen in demo mode. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp-mdpi")
class DemoJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Opened on first use and closed after each test; it sees the rows the running app writes
     * under owner local-demo.
     */
    private val store by lazy { CampusStore(ApplicationProvider.getApplicationContext()) }

    @After
    fun closeStore() = store.close()

    /**
     * Waits for the tabs and the first sync, so each test starts with the demo records in place.
     */
    private fun enterDemo() {
        launchApp()
        rule.waitForText("查看示例")
        rule.tap("查看示例")
        rule.waitForTabs()
        rule.waitUntilSynced()
    }

    @Test
    fun demoShowsTodayWithCoursesAndOpenTasks() {
        enterDemo()
        rule.waitForText("示例数据")
        for (title in listOf("软件工程", "概率论与数理统计", "第三章 · 需求分析", "实验报告：数据查询", "课前阅读与讨论")) {
            rule.waitForText(title)
        }
        // A due time of tomorrow at 23:59, with the date taken in schoolZone rather than the
        // device zone.
        rule.waitForText("${LocalDate.now(schoolZone).plusDays(1)} 23:59")
        rule.onAllNodesWithText("3").assertCountEquals(2)
    }

    @Test
    fun timetableTurnsWeeksAndPicksDays() {
        enterDemo()
        rule.onNodeWithTag("nav-TIMETABLE").performClick()
        rule.onNodeWithTag("week-grid").assertExists()
        // with(MONDAY) stays within the current Monday-to-Sunday week, so on a Sunday it goes back
        // six days; each end of the range carries its own month, so a week crossing a month end
        // shows two months.
        val monday = LocalDate.now(schoolZone).with(DayOfWeek.MONDAY)
        fun range(start: LocalDate) = "${start.monthValue}月${start.dayOfMonth}日 — ${start.plusDays(6).monthValue}月${start.plusDays(6).dayOfMonth}日"
        rule.waitForText(range(monday))
        // Next, back twice, then next again, which ends on the current week before switching to
        // the day view.
        rule.onNodeWithContentDescription("下一周").performClick()
        rule.waitForText(range(monday.plusWeeks(1)))
        rule.onNodeWithContentDescription("上一周").performClick()
        rule.onNodeWithContentDescription("上一周").performClick()
        rule.waitForText(range(monday.minusWeeks(1)))
        rule.onNodeWithContentDescription("下一周").performClick()
        rule.tap("日程")
        rule.waitForText("软件工程")
        // Picks a weekday other than today: Tuesday when today is Monday, Monday otherwise.
        val other = if (LocalDate.now(schoolZone).dayOfWeek == DayOfWeek.MONDAY) "二" else "一"
        rule.tap(other)
        rule.waitForText("这一天没有课程")
    }

    @Test
    fun demoRefreshRestoresDemoRecords() {
        enterDemo()
        // Deletes one demo task directly in the store; tapping refresh must bring the count from 4
        // back to 5.
        store.apply("local-demo", org.json.JSONArray().put(org.json.JSONObject().put("id", "demo-task-1").put("operation", "delete")), "demo", 1)
        assertEquals(4, store.records("local-demo").size)
        rule.onNodeWithContentDescription("刷新").performClick()
        rule.waitUntil(15_000) { store.records("local-demo").size == 5 }
    }

    @Test
    fun appearanceIsKeptAcrossRestarts() {
        // Closing the first launch before the second means the dark choice can only come from
        // stored settings.
        launchApp().use {
            rule.waitForText("外观")
            rule.tap("外观")
            rule.tap("深色")
        }
        launchApp()
        rule.waitForText("外观")
        rule.tap("外观")
        rule.onNode(hasText("深色") and hasContentDescription("已选择")).assertExists()
    }

    @Test
    fun licencesShowTheThreeAssetFiles() {
        enterDemo()
        rule.onNodeWithTag("nav-SERVICES").performClick()
        // The dialog's text is read on Dispatchers.IO; the compose test's unconfined effect dispatcher
        // writes it back from that thread, and now and then the write does not reach the screen, so
        // the dialog is opened again until it shows.
        rule.waitUntil(30_000) {
            rule.scrollTo("开源许可").performClick()
            runCatching { rule.waitUntil(3_000) { rule.shows("ISC License", substring = true) } }.isSuccess ||
                run { rule.tap("关闭"); false }
        }
        rule.onNodeWithText("Campus Hub 0.2.1-dev", substring = true).assertExists()
        rule.onNodeWithText("Apache License, Version 2.0", substring = true).assertExists()
    }

    @Test
    fun leavingDemoClearsItsRecords() {
        enterDemo()
        rule.onNodeWithTag("nav-SERVICES").performClick()
        rule.scrollTo("退出示例").performClick()
        rule.waitForText("平台用户名")
        assertTrue(store.records("local-demo").isEmpty())
    }
}
