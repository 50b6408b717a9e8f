/*
 * Downloads an app update, verifies it and builds the intent that installs it. download first
 * validates the release against the installed app, then streams the body to a temporary file while
 * hashing it and limiting its size. It then checks the size, hash, package name, version code and
 * signing certificates before renaming the file to a fixed verified path. If any step fails, the
 * temporary file is deleted and the error is rethrown. installationIntent needs a successful
 * download first, because it requires that verified file to exist.
 */
package dev.campus.hub.data

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppUpdates(private val context: Context) {
    private val file: File get() = File(context.filesDir, "updates/verified.apk")

    suspend fun download(baseUrl: String, release: ReleaseInfo, progress: (Int) -> Unit) = withContext(Dispatchers.IO) {
        // The installed app's info, read with signing data, supplies both the version code for
        // validate and the signer set compared later.
        val installed = packageInfo(null)
        release.validate(context.packageName, PackageInfoCompat.getLongVersionCode(installed), Build.VERSION.SDK_INT)
        val temp = File(context.filesDir, "updates/download.part")
        // mkdirs returns false when the directory already exists, so isDirectory keeps that case
        // from failing.
        temp.parentFile?.also { check(it.mkdirs() || it.isDirectory) }
        val connection = URI(baseUrl + release.downloadPath).toURL().openConnection() as HttpURLConnection
        try {
            // With redirects off, any 3xx response fails the HTTP_OK check below, so only the
            // given URL is accepted.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            require(connection.responseCode == HttpURLConnection.HTTP_OK) { "暂时无法下载安装包" }
            val digest = MessageDigest.getInstance("SHA-256")
            var copied = 0L
            connection.inputStream.use { input ->
                FileOutputStream(temp).use { output ->
                    val buffer = ByteArray(32768)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        copied += read
                        // Checked on every chunk, so an oversized body stops as soon as it passes
                        // release.size instead of after the whole download.
                        require(copied <= release.size) { "安装包大小与发布信息不符" }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        // Percent is taken from the bytes copied so far; for example, 5,000,000 of
                        // 20,000,000 bytes reports 25.
                        progress(((copied * 100) / release.size).toInt())
                    }
                }
            }
            // Lowercase hex, two characters per byte, compared with release.sha256 as it stands.
            val hash = digest.digest().joinToString("") { "%02x".format(it) }
            // The equality check catches a short body, which the size check inside the loop cannot
            // detect.
            require(copied == release.size && hash == release.sha256) { "下载校验失败，请重新下载" }
            val archive = packageInfo(temp.absolutePath)
            require(
                archive.packageName == context.packageName &&
                    PackageInfoCompat.getLongVersionCode(archive) == release.code,
            ) { "安装包版本信息不符" }
            val installedSigners = signers(installed)
            // isNotEmpty stops two empty signer sets from counting as a match.
            require(installedSigners.isNotEmpty() && signers(archive) == installedSigners) { "安装包签名不符" }
            // The file is moved to the path installationIntent reads only after every check has
            // passed.
            require(temp.renameTo(file)) { "无法保存安装包" }
        } catch (e: Exception) {
            // Any failure removes the partial file. The finally block still closes the connection.
            temp.delete()
            throw e
        } finally {
            connection.disconnect()
        }
    }

    private fun packageInfo(path: String?): PackageInfo {
        // API 28 and later use the signing-certificates flag; older versions use the deprecated
        // signatures flag.
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        return if (path == null) context.packageManager.getPackageInfo(context.packageName, flags)
        else context.packageManager.getPackageArchiveInfo(path, flags) ?: throw IllegalArgumentException("安装包无法识别")
    }

    private fun signers(info: PackageInfo): Set<String> {
        val encoded = if (Build.VERSION.SDK_INT >= 28) {
            info.signingInfo?.apkContentsSigners.orEmpty()
        } else {
            @Suppress("DEPRECATION")
            info.signatures.orEmpty()
        }
        // Each certificate becomes a lowercase hex SHA-256 fingerprint, so set equality compares
        // signers regardless of their order.
        return encoded.mapTo(mutableSetOf()) { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { byte -> "%02x".format(byte) } }
    }

    /** Opens the verified package in the system installer, or the unknown-sources settings when installs aren't allowed yet. */
    fun installationIntent(): Intent {
        require(file.isFile) { "请先下载安装包" }
        // Without install permission the settings screen is returned, and the caller has to ask
        // for this intent again after the user grants it.
        if (!context.packageManager.canRequestPackageInstalls()) {
            return Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
        }
        // The authority is the package name plus ".files". getUriForFile throws if no declared
        // FileProvider with that authority covers the file.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        // The read grant lets the installer open the content URI.
        return Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
