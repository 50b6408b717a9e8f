package dev.campus.hub

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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

    /**
     * What the update settings dialog's 保存 runs. The dialog itself is not driven: under Robolectric a
     * text field inside a dialog window keeps recomposing, so Compose's test idling never returns.
     */
    @Test
    fun updateSettingsValidateThenCheck() = StubServer().use { server ->
        val model = CampusViewModel(app)
        model.checkUpdate()
        settle { !model.state.value.updateBusy }
        val refused = runCatching { model.setUpdateBaseUrl("http://updates.example") }.exceptionOrNull()
        assertEquals("更新服务必须使用 HTTPS", refused?.message)
        model.setUpdateBaseUrl(server.url + "/")
        model.checkUpdate()
        settle { model.state.value.updateMessage == "当前已是最新版本" }
        assertEquals(server.url, AppPreferences(app).updateBaseUrl)
    }

    @Test
    fun downloadIsCheckedThenInstallOpens() {
        val apk = File.createTempFile("release", ".apk").apply { writeBytes(ByteArray(150_000) { (it % 251).toByte() }) }
        StubServer("--release-apk", apk.path, "--release-code", "5", "--release-version", "0.3.0", "--release-notes", "同步更快").use { server ->
            val signers = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(ByteArray(16) { 7 }))) }
            val pm = shadowOf(app.packageManager)
            pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signers
            val part = File(app.filesDir, "updates/download.part").absolutePath
            pm.setPackageArchiveInfo(part, PackageInfo().apply { packageName = app.packageName; longVersionCode = 5; signingInfo = signers })
            AppPreferences(app).updateBaseUrl = server.url
            launchApp()
            rule.waitForText("发现新版本 0.3.0")
            rule.waitForText("同步更快")
            rule.tap("下载更新")
            rule.waitForText("下载已校验，可以安装")
            rule.tap("继续安装")
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
            pm.setCanRequestPackageInstalls(true)
            rule.tap("继续安装")
            val install = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("content://dev.campus.hub.files/updates/verified.apk", install.dataString)
        }
    }
}
