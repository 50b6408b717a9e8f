/*
 * Sends JSON requests to a configured campus server and checks the server and update addresses a
 * user enters. request runs on the IO dispatcher and builds its URL by appending a path to
 * baseUrl. It adds a bearer token when asked, reads a body capped in size and turns any reply
 * outside 2xx into ApiFailure. sync builds on request with an optional URL-encoded cursor, and the
 * two validators produce base URLs with no trailing slash for use as baseUrl.
 */
package dev.campus.hub.data

import dev.campus.hub.BuildConfig
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CampusApi(val baseUrl: String, private val token: String? = null) {
    suspend fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        authenticated: Boolean = true
    ): JSONObject = withContext(Dispatchers.IO) {
        require(path.startsWith("/") && !path.startsWith("//"))
        val connection = URI(baseUrl + path).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            // Redirects are not followed, so a 3xx status lands in the non-2xx branch and raises
            // ApiFailure.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            if (authenticated && token != null) {
                connection.setRequestProperty("Authorization", "Bearer $token")
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val statusCode = connection.responseCode
            // A 204 reply returns an empty object without reading any stream.
            if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                return@withContext JSONObject()
            }
            // errorStream can be null, so the read below is skipped and the body stays empty.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val output = ByteArrayOutputStream()
            stream?.use { source ->
                val buffer = ByteArray(8_192)
                while (true) {
                    val size = source.read(buffer)
                    if (size < 0) break
                    // Response bodies are capped at 2 MiB
                    require(output.size() + size <= 2 * 1024 * 1024)
                    output.write(buffer, 0, size)
                }
            }
            // An empty or non-JSON body becomes an empty object, so an error message falls back to
            // "request_failed".
            val payload = runCatching { JSONObject(output.toString("UTF-8")) }.getOrElse { JSONObject() }
            if (statusCode !in 200..299) {
                throw ApiFailure(statusCode, payload.optString("detail", "request_failed"))
            }
            payload
        } finally {
            connection.disconnect()
        }
    }

    suspend fun sync(cursor: String?): JSONObject {
        // A null cursor gives a bare "/api/v1/sync"; a cursor of "a b" becomes "?cursor=a+b".
        val query = cursor?.let { "?cursor=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
        return request("/api/v1/sync$query")
    }
}

fun validateBaseUrl(input: String, debug: Boolean = BuildConfig.DEBUG): String {
    val uri = try {
        URI(input.trim())
    } catch (_: Throwable) {
        throw IllegalArgumentException("服务器地址格式不正确")
    }
    require(uri.host != null && uri.userInfo == null && uri.query == null && uri.fragment == null) {
        "请输入不含账号、参数的服务器地址"
    }
    require(uri.rawPath.isNullOrEmpty() || uri.rawPath == "/") { "服务器地址应填写域名和端口，不包含接口路径" }
    val localDebug = uri.host in listOf("localhost", "", "10.0.2.2")
    require(uri.scheme == "https" || (debug && localDebug && uri.scheme == "http")) {
        "请使用 HTTPS；开发版仅允许本机 HTTP 地址"
    }
    return uri.toString().trimEnd('/')
}

/**
 * Unlike validateBaseUrl, a path is allowed, but no "." or ".." segments. The result is the ASCII
 * form, so any non-ASCII characters come out percent-encoded.
 */
fun validateUpdateBaseUrl(input: String, debug: Boolean = BuildConfig.DEBUG): String {
    val uri = try {
        URI(input.trim())
    } catch (_: Throwable) {
        throw IllegalArgumentException("更新地址格式不正确")
    }
    require(uri.host != null && uri.userInfo == null && uri.query == null && uri.fragment == null) {
        "更新地址不能包含账号、查询参数或片段"
    }
    val localDebug = uri.host in listOf("localhost", "", "10.0.2.2")
    require(uri.scheme == "https" || (debug && localDebug && uri.scheme == "http")) {
        "更新服务必须使用 HTTPS"
    }
    val path = uri.path.split('/')
    require(path.none { it == "." || it == ".." }) { "更新地址路径不正确" }
    return uri.toASCIIString().trimEnd('/')
}
