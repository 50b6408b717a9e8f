/*
 * Runs AppUpdates.download against a FakeServer and checks the refusal message for wrong bytes, a
 * missing route, an unreadable archive, a wrong version code and wrong signers. The shadow package
 * manager supplies both the installed app's signers and the PackageInfo reported for the
 * downloaded part file.
 */
package dev.campus.hub

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.SigningInfo
import androidx.test.core.app.ApplicationProvider
import dev.campus.hub.data.AppUpdates
import dev.campus.hub.data.ReleaseInfo
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The checks a downloaded package must pass before it is kept for installing. */
@RunWith(RobolectricTestRunner::class)
class AppUpdatesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val pm = shadowOf(app.packageManager)
    /**
     * "package bytes " repeated 2,000 times is 28,000 ASCII bytes; the release announces that
     * length and its lowercase hex SHA-256.
     */
    private val body = "package bytes ".repeat(2_000)
    private val hash = MessageDigest.getInstance("SHA-256").digest(body.toByteArray()).joinToString("") { "%02x".format(it) }
    private val release = ReleaseInfo(app.packageName, 5, "0.3.0", 26, hash, body.length.toLong(), "", "/downloads/$hash.apk")
    private val part = File(app.filesDir, "updates/download.part")
    private val verified = File(app.filesDir, "updates/verified.apk")

    /**
     * Registers what parsing the part file reports; the defaults match the release's version code
     * 5 and the signers(7) that the tests set on the installed app.
     */
    private fun archive(code: Long = 5, signing: SigningInfo? = signers(7)) =
        pm.setPackageArchiveInfo(part.absolutePath, PackageInfo().apply { packageName = app.packageName; longVersionCode = code; signingInfo = signing })

    /**
     * Serves the body with status 200 at the given path only, and after each call asserts that
     * neither the part file nor the verified file is left behind.
     */
    private fun refusal(served: String = body, of: ReleaseInfo = release, path: String = of.downloadPath): String? =
        FakeServer(mapOf("GET $path" to (200 to served))).use { server ->
            runCatching { runBlocking { AppUpdates(app).download(server.url, of) {} } }.exceptionOrNull()?.message
        }.also { assertFalse(part.exists() || verified.exists()) }

    @Test
    fun bytesMustMatchTheAnnouncedSizeAndHash() {
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signers(7)
        archive()
        // One byte too many is reported as a size mismatch, while one byte short reaches the
        // checksum message instead.
        assertEquals("安装包大小与发布信息不符", refusal(body + "x"))
        assertEquals("下载校验失败，请重新下载", refusal(body.dropLast(1)))
        val other = "cd".repeat(32)
        assertEquals("下载校验失败，请重新下载", refusal(of = release.copy(sha256 = other, downloadPath = "/downloads/$other.apk")))
        assertEquals("暂时无法下载安装包", refusal(path = "/downloads/elsewhere.apk"))
    }

    @Test
    fun packageMustBeThisAppsReleaseWithItsSigners() {
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signers(7)
        // No archive info is registered yet, so the part file can't be read as a package.
        assertEquals("安装包无法识别", refusal())
        archive(code = 6)
        assertEquals("安装包版本信息不符", refusal())
        archive(signing = signers(8))
        assertEquals("安装包签名不符", refusal())
        // An extra signer is refused just like a different one, and so is a package with no
        // signing info when the installed app has none either.
        archive(signing = signers(7, 8))
        assertEquals("安装包签名不符", refusal())
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = null
        archive(signing = null)
        assertEquals("安装包签名不符", refusal())
    }
}
