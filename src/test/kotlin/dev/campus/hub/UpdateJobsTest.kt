/*
 * Drives the launched app through the update flow against a StubServer process. The flow covers a
 * check that finds no newer release, the settings dialog that rejects bad addresses before saving
 * one and checking, and a download that must be verified before install intents are started. Where
 * a test needs a fixed update address, it is written to AppPreferences before launchApp so the
 * started app uses it. The dialog test instead saves the address through the dialog and then reads
 * it back from preferences.
 */
package dev.campus.hub

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import dev.campus.hub.data.AppPreferences
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Update check, update settings and download, against the stand-in update server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp-mdpi")
class UpdateJobsTest {
    /**
     * An empty rule, because launchApp starts the activity itself through ActivityScenario.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun checkForUpdatesFindsNoNewerRelease() = StubServer().use { server ->
        AppPreferences(app).updateBaseUrl = server.url
        launchApp()
        rule.waitForText("检查更新")
        rule.tap("检查更新")
        rule.waitForText("当前已是最新版本")
    }

    /** The dialog is worked through its semantics actions, because a text field in a dialog keeps Compose from idling. */
    @Test
    fun updateSettingsDialogValidatesThenSavesAndChecks() = StubServer().use { server ->
        launchApp()
        rule.waitForText("检查更新")
        rule.tap("检查更新")
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("更新设置") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // From here on, frames move only through stepUntil, so this must be off before the dialog
        // opens.
        rule.mainClock.autoAdvance = false
        rule.tap("更新设置")
        fun save(address: String) {
            rule.stepUntil { windowsShow("HTTPS 更新地址") }
            // Windows are listed in the order they opened, so the last node with SetText is the
            // dialog's field and not one on the screen behind it.
            windowNodes().last { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(address))
            windowNodes().last { it.config.contains(SemanticsActions.OnClick) && "保存" in it.texts() }.config[SemanticsActions.OnClick].action!!()
        }
        // Plain http is rejected.
        save("http://updates.invalid")
        rule.stepUntil { windowsShow("更新服务必须使用 HTTPS") }
        // A path with a .. segment is rejected.
        save("https://updates.example/a/../b")
        rule.stepUntil { windowsShow("更新地址路径不正确") }
        // The trailing slash is accepted, and the assertion below shows it is stripped before
        // saving.
        save(server.url + "/")
        // Waits for both the check's result and the closed dialog, so the save has gone through.
        rule.stepUntil { windowsShow("当前已是最新版本") && !windowsShow("HTTPS 更新地址") }
        assertEquals(server.url, AppPreferences(app).updateBaseUrl)
    }

    @Test
    fun downloadIsCheckedThenInstallOpens() {
        // A 150,000-byte file that the stub serves as release version code 5.
        val apk = File.createTempFile("release", ".apk").apply { writeBytes(ByteArray(150_000) { (it % 251).toByte() }) }
        StubServer("--release-apk", apk.path, "--release-code", "5", "--release-version", "0.3.0", "--release-notes", "同步更快").use { server ->
            val signing = signers(7)
            val pm = shadowOf(app.packageManager)
            // The installed app and the downloaded file get the same signer, so the download can
            // reach the verified state the test waits for.
            pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signing
            // The download lands at this path, and the archive info below is registered for that
            // path.
            val part = File(app.filesDir, "updates/download.part").absolutePath
            pm.setPackageArchiveInfo(part, PackageInfo().apply { packageName = app.packageName; longVersionCode = 5; signingInfo = signing })
            AppPreferences(app).updateBaseUrl = server.url
            launchApp()
            rule.waitForText("发现新版本 0.3.0")
            rule.waitForText("同步更快")
            rule.tap("下载更新")
            rule.waitForText("下载已校验，可以安装")
            rule.tap("继续安装")
            // Without permission to install packages, the first tap opens the unknown-sources
            // settings screen.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
            pm.setCanRequestPackageInstalls(true)
            // Once installs are allowed, the same button opens the install view.
            rule.tap("继续安装")
            val install = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            // The file is offered through the app's content URI as verified.apk, not under the
            // .part path it was downloaded to.
            assertEquals("content://dev.campus.hub.files/updates/verified.apk", install.dataString)
        }
    }
}
