package dev.campus.hub

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Starts the real MainActivity in Robolectric, the app's host here, and prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp-mdpi")
class StartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun startShowsLoginScreen() {
        launchApp()
        rule.waitForText("平台用户名")
        println(rule.onRoot().printToString())
        rule.onAllNodesWithText("登录").fetchSemanticsNodes().single()
    }
}
