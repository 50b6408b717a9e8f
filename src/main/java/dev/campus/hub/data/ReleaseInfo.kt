/*
 * Parses update release metadata and checks it against the installed app before use. parse throws
 * JSONException on a missing or mistyped key. validate throws IllegalArgumentException carrying a
 * user-facing message at the first failed check.
 */
package dev.campus.hub.data

import org.json.JSONObject

data class ReleaseInfo(
    val packageName: String,
    val code: Long,
    val version: String,
    val minSdk: Int,
    val sha256: String,
    val size: Long,
    val notes: String,
    val downloadPath: String,
) {
    companion object {
        fun parse(json: JSONObject) = ReleaseInfo(
            json.getString("package_name"),
            json.getLong("version_code"),
            json.getString("version_name"),
            json.getInt("min_sdk"),
            json.getString("sha256"),
            json.getLong("size"),
            json.getString("notes"),
            json.getString("download_path"),
        )
    }

    fun validate(installedPackage: String, installedCode: Long, sdk: Int) {
        require(packageName == installedPackage) { "更新包与当前应用不匹配" }
        require(code > installedCode) { "当前已是最新版本" }
        require(minSdk <= sdk) { "新版本暂不支持当前系统" }
        // Exactly 64 lowercase hex characters; uppercase hex is rejected.
        require(sha256.matches(Regex("[a-f0-9]{64}"))) { "更新校验信息无效" }
        // Accepts from 1 byte up to 512 MiB (512 × 1024 × 1024), both ends included.
        require(size in 1L..536_870_912L) { "更新包大小无效" }
        // The path must be derived exactly from the checksum: "/downloads/" + sha256 + ".apk".
        require(downloadPath == "/downloads/$sha256.apk") { "更新下载地址无效" }
    }
}
