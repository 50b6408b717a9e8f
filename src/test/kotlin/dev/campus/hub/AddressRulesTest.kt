/*
 * Checks that validateBaseUrl and validateUpdateBaseUrl return a normalised address or throw with
 * a specific message, and that ReleaseInfo.validate refuses a release with one message per failed
 * check.
 */
package dev.campus.hub

import dev.campus.hub.data.ReleaseInfo
import dev.campus.hub.data.validateBaseUrl
import dev.campus.hub.data.validateUpdateBaseUrl
import org.junit.Assert.assertEquals
import org.junit.Test

/** The address rules of log in and update settings, and the checks a release must pass. */
class AddressRulesTest {
    /**
     * Returns the thrown message, or null when the block finishes, so an accepted input fails the
     * assertEquals against a refusal message.
     */
    private fun refusal(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message

    @Test
    fun serverAddress() {
        assertEquals("https://campus.example", validateBaseUrl(" https://campus.example/ "))
        // Plain HTTP passes only with debug = true and a local host; the next two lines refuse it
        // with debug off, and for a non-local host even with debug on.
        assertEquals("http://localhost:18768", validateBaseUrl("http://localhost:18768", debug = true))
        assertEquals("请使用 HTTPS；开发版仅允许本机 HTTP 地址", refusal { validateBaseUrl("http://localhost:18768", debug = false) })
        assertEquals("请使用 HTTPS；开发版仅允许本机 HTTP 地址", refusal { validateBaseUrl("http://campus.example", debug = true) })
        assertEquals("请输入不含账号、参数的服务器地址", refusal { validateBaseUrl("https://me:pw@campus.example") })
        assertEquals("请输入不含账号、参数的服务器地址", refusal { validateBaseUrl("https://campus.example?x=1") })
        assertEquals("服务器地址应填写域名和端口，不包含接口路径", refusal { validateBaseUrl("https://campus.example/api") })
        assertEquals("服务器地址格式不正确", refusal { validateBaseUrl("https://campus example") })
    }

    @Test
    fun updateAddress() {
        // The update address keeps its path and loses only the trailing slash, unlike the server
        // address, which refuses any path.
        assertEquals("https://updates.example/app", validateUpdateBaseUrl("https://updates.example/app/"))
        assertEquals("更新服务必须使用 HTTPS", refusal { validateUpdateBaseUrl("http://updates.example") })
        assertEquals("更新地址路径不正确", refusal { validateUpdateBaseUrl("https://updates.example/a/../b") })
        assertEquals("更新地址不能包含账号、查询参数或片段", refusal { validateUpdateBaseUrl("https://updates.example#top") })
    }

    @Test
    fun releaseChecksRunInOrder() {
        // 64 lowercase hex characters, which the download path must contain for the release to
        // pass.
        val hash = "ab".repeat(32)
        val good = ReleaseInfo("dev.campus.hub", 5, "0.3.0", 26, hash, 1_000, "", "/downloads/$hash.apk")
        good.validate("dev.campus.hub", 4, 35)
        // Each case changes one field of a passing release, so the message names the check that
        // fired: equal version codes of 5, a third argument of 25 below the release's 26, an
        // uppercase hash, sizes of 0 or 536_870_913, and a path without the hash.
        assertEquals("更新包与当前应用不匹配", refusal { good.copy(packageName = "other.app").validate("dev.campus.hub", 4, 35) })
        assertEquals("当前已是最新版本", refusal { good.validate("dev.campus.hub", 5, 35) })
        assertEquals("新版本暂不支持当前系统", refusal { good.validate("dev.campus.hub", 4, 25) })
        assertEquals("更新校验信息无效", refusal { good.copy(sha256 = hash.uppercase()).validate("dev.campus.hub", 4, 35) })
        assertEquals("更新包大小无效", refusal { good.copy(size = 0).validate("dev.campus.hub", 4, 35) })
        assertEquals("更新包大小无效", refusal { good.copy(size = 536_870_913).validate("dev.campus.hub", 4, 35) })
        assertEquals("更新下载地址无效", refusal { good.copy(downloadPath = "/other.apk").validate("dev.campus.hub", 4, 35) })
    }
}
