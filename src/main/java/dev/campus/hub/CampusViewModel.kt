/*
 * Holds one CampusState flow that the UI observes, and runs every account action (login, demo
 * entry, logout, refresh, source binding) through one launcher. That launcher holds a mutex, marks
 * the state busy, turns failures into user-facing messages and clears busy at the end. On start it
 * restores the saved session or demo flag, loads cached records for that owner, and then syncs
 * from the server. A sync reads the accounts' check times, can start refresh jobs and poll them,
 * then pages change sets into the local store and reloads the cache after each page. Update checks
 * and downloads lock a second mutex, so they run independently of account work.
 */
package dev.campus.hub

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.campus.hub.data.ApiFailure
import dev.campus.hub.data.AppPreferences
import dev.campus.hub.data.AppUpdates
import dev.campus.hub.data.CampusApi
import dev.campus.hub.data.CampusStore
import dev.campus.hub.data.LoginState
import dev.campus.hub.data.ReleaseInfo
import dev.campus.hub.data.SessionVault
import dev.campus.hub.data.ThemeMode
import dev.campus.hub.data.validateUpdateBaseUrl
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

class CampusViewModel(application: Application) : AndroidViewModel(application) {
    internal val store = CampusStore(application)
    internal val vault = SessionVault(application)
    internal val prefs = application.getSharedPreferences("display", Context.MODE_PRIVATE)
    private val updates = AppUpdates(application)
    private val appPreferences = AppPreferences(application)
    /**
     * Account work and update work each have their own lock, so an update check can run during a
     * sync; a second call on the same lock is dropped, not queued.
     */
    private val mutex = Mutex()
    private val updateMutex = Mutex()
    /**
     * Theme and update server come from stored preferences so the first emitted state already
     * matches them.
     */
    internal val mutable = MutableStateFlow(CampusState(
        themeMode = appPreferences.themeMode,
        updateBaseUrl = appPreferences.updateBaseUrl,
    ))
    val state: StateFlow<CampusState> = mutable.asStateFlow()
    init {
        work {
            // The session must be in the state before loadCache runs, because loadCache picks the
            // cache owner from the current state.
            val session = withContext(Dispatchers.IO) { vault.load() }
            val demo = session == null && prefs.getBoolean("demo", false)
            mutable.update { it.copy(loaded = true, session = session, demo = demo) }
            loadCache()
            if (session != null) pull(session)
        }
        // Automatic checks skip themselves when no update server is set or one was tried within
        // the last six hours.
        checkForUpdate(automatic = true)
    }

    /**
     * Cache key is the 64-character hex SHA-256 of the server URL, a colon, then the session
     * owner, so the same owner name on two servers keeps separate caches.
     */
    internal fun owner(session: LoginState): String =
        "${MessageDigest.getInstance("SHA-256").digest(session.baseUrl.toByteArray()).joinToString("") { "%02x".format(it) }}:${session.owner}"

    internal suspend fun loadCache() {
        withContext(Dispatchers.IO) {
            val current = mutable.value
            // Uses the session key, or "local-demo" in demo mode; with neither, it returns without
            // touching the state.
            val owner = current.session?.let(::owner) ?: if (current.demo) "local-demo" else return@withContext
            val records = store.records(owner)
            val cachedAt = store.checkedAt(owner)
            val verifiedAt = store.sourceCheckedAt(owner)
            mutable.update { value ->
                value.copy(records = records, checkedAt = cachedAt, sourceCheckedAt = verifiedAt)
            }
        }
    }

    private fun work(block: suspend () -> Unit) {
        viewModelScope.launch {
            // tryLock makes a concurrent call return at once; the early return comes before try,
            // so unlock below only runs when the lock was taken.
            if (!mutex.tryLock()) return@launch
            mutable.update { it.copy(busy = true, message = null) }
            try {
                block()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                val text = when (cause) {
                    is ApiFailure -> when (cause.code) {
                        "session_expired", "authentication_required" -> "登录已过期，请退出后重新登录；已有内容仍可查看"
                        "refresh_too_soon", "try_later" -> "操作较频繁，请稍后重试"
                        "invalid_credentials" -> "账号或密码不正确"
                        "invalid_invite" -> "邀请码无效或已用完"
                        "username_unavailable" -> "用户名已被使用"
                        "provider_not_implemented" -> "此平台的登录接入仍在验证中"
                        "upstream_backoff" -> "平台暂时不可用，已暂停重试并保留缓存"
                        "reauthentication_required" -> "平台需要重新验证登录，已暂停后台访问"
                        else -> "请求未完成，请稍后重试"
                    }
                    is IllegalArgumentException -> cause.message ?: "请检查输入内容"
                    else -> "暂时无法连接，已保留本机内容"
                }
                // Setting loaded here lets the UI leave its loading state even when the startup
                // restore itself failed.
                mutable.update { it.copy(loaded = true, message = text) }
            } finally {
                mutable.update { it.copy(busy = false) }
                mutex.unlock()
            }
        }
    }

    fun login(base: String, username: String, password: String, invite: String?) {
        work {
            loginFlow(this@CampusViewModel, base, username, password, invite)
        }
    }

    fun enterDemo() {
        work {
            withContext(Dispatchers.IO) { seedDemo(this@CampusViewModel) }
            prefs.edit().putBoolean("demo", true).apply()
            mutable.update {
                // Records and timestamps are cleared before loadCache reads the demo owner; busy
                // stays true until work's finally clears it.
                it.copy(loaded = true, busy = true, session = null, demo = true, records = emptyList(), checkedAt = null, sourceCheckedAt = null, message = null)
            }
            loadCache()
        }
    }

    fun logout() {
        work {
            val session = mutable.value.session
            val demo = mutable.value.demo
            var remoteFailed = false
            if (session != null) {
                try {
                    // Server logout is attempted while the token is still held; local clearing
                    // below runs whatever its result.
                    CampusApi(session.baseUrl, session.token).request("/api/v1/auth/logout", method = "POST")
                } catch (cause: CancellationException) {
                    throw cause
                } catch (_: Exception) {
                    // Local sign-out continues; the message reports the unconfirmed server logout.
                    remoteFailed = true
                }
                withContext(Dispatchers.IO) { clearSession(this@CampusViewModel, session) }
            }
            if (demo) withContext(Dispatchers.IO) { clearDemo(this@CampusViewModel) }
            // The demo flag is cleared on every logout, including one with a session.
            prefs.edit().putBoolean("demo", false).apply()
            mutable.update {
                it.copy(loaded = true, session = null, demo = false, records = emptyList(), checkedAt = null, sourceCheckedAt = null, message = if (remoteFailed) "已清除本机登录；服务器会话撤销未确认" else null)
            }
        }
    }

    /**
     * Demo mode regenerates local data; with a session it forces server refresh jobs; with neither
     * it does nothing.
     */
    fun refresh() {
        work {
            if (mutable.value.demo) {
                withContext(Dispatchers.IO) { refreshDemo(this@CampusViewModel) }
                loadCache()
            } else mutable.value.session?.let { pull(it, fresh = true) }
        }
    }

    fun bindDemoSource() {
        work {
            // Without a session this returns quietly and no message is set.
            val session = mutable.value.session ?: return@work
            val api = CampusApi(session.baseUrl, session.token)
            val body = JSONObject().put("provider", "demo")
            val created = api.request("/api/v1/accounts", method = "POST", body = body)
            // Waits for the account-creation job before pulling, so the first sync can include the
            // new source.
            waitJob(api, created.getString("job_id"))
            pull(session)
        }
    }

    private suspend fun waitJob(api: CampusApi, id: String) {
        // Polls up to 20 times, sleeping 1.5 s after the first three polls and 4 s after the rest,
        // about 72.5 s at most (3×1.5 + 17×4).
        repeat(20) { index ->
            val job = api.request("/api/v1/jobs/$id")
            when (job.getString("state")) {
                "succeeded" -> return
                "failed", "cancelled" -> throw ApiFailure(503, job.optString("error_code"))
            }
            delay(if (index < 3) 1_500 else 4_000)
        }
        // Running out of polls is not an error: the caller goes on to pull whatever is already
        // there.
        mutable.update { it.copy(message = "同步仍在排队，已有内容可继续查看") }
    }

    internal suspend fun pull(session: LoginState, fresh: Boolean = false) {
        val api = CampusApi(session.baseUrl, session.token)
        var accounts = api.request("/api/v1/accounts").getJSONArray("accounts")
        // A fresh pull asks each account to refresh and waits only when the server returns a job
        // id.
        if (fresh) {
            for (index in 0 until accounts.length()) {
                val account = accounts.getJSONObject(index)
                val accepted = api.request("/api/v1/accounts/${account.getString("id")}/refresh", method = "POST")
                if (!accepted.isNull("job_id")) {
                    waitJob(api, accepted.getString("job_id"))
                }
            }
            // Accounts are fetched again so checked_at reflects the refreshes that just finished.
            accounts = api.request("/api/v1/accounts").getJSONArray("accounts")
        }
        val checkedTimes = mutableListOf<Long>()
        for (index in 0 until accounts.length()) {
            val account = accounts.getJSONObject(index)
            if (!account.isNull("checked_at")) checkedTimes += account.getLong("checked_at")
        }
        // Gives the oldest check time only when every account has one: with 3 accounts and 2 times
        // it is null, and with no accounts minOrNull yields null.
        val verifiedAt = checkedTimes.takeIf { it.size == accounts.length() }?.minOrNull()
        val owner = owner(session)
        var pages = 0
        while (true) {
            // The cursor is reread from the store each round, so store.apply must save the new
            // cursor for paging to advance.
            val since = withContext(Dispatchers.IO) { store.cursor(owner) }
            val page = api.sync(since)
            withContext(Dispatchers.IO) {
                store.apply(owner, page.getJSONArray("changes"), page.getString("cursor"), page.getLong("server_time"), verifiedAt)
            }
            // Reloading after every page lets the UI show records while later pages are still
            // loading.
            loadCache()
            // Pages count from 1, so the 1000th page is stored and then throws
            // IllegalStateException, which the launcher reports as a connection message.
            check(++pages < 1_000) { "Sync page limit" }
            if (!page.getBoolean("has_more")) return
        }
    }

    fun setThemeMode(mode: ThemeMode) {
        appPreferences.themeMode = mode
        mutable.update { it.copy(themeMode = mode) }
    }

    fun setUpdateBaseUrl(value: String) {
        // This runs outside the launcher, so the IllegalArgumentException from require or
        // validation goes straight to the caller.
        require(!mutable.value.updateBusy) { "请等待当前更新操作完成" }
        val safeUrl = validateUpdateBaseUrl(value)
        appPreferences.updateBaseUrl = safeUrl
        // Release, ready flag and message belonged to the previous server and are reset.
        mutable.update { it.copy(updateBaseUrl = safeUrl, release = null, updateReady = false, updateMessage = null) }
    }

    fun checkUpdate() {
        mutable.update { it.copy(showUpdateDialog = true) }
        checkForUpdate(automatic = false)
    }

    private fun checkForUpdate(automatic: Boolean) {
        viewModelScope.launch {
            if (!updateMutex.tryLock()) return@launch
            try {
                val baseUrl = mutable.value.updateBaseUrl
                val now = System.currentTimeMillis()
                // 6 hours is 21,600,000 ms; manual checks ignore both conditions.
                if (automatic && (baseUrl.isBlank() || now - appPreferences.lastUpdateAttempt(baseUrl) < 6 * 60 * 60 * 1_000)) return@launch
                mutable.update {
                    it.copy(
                        release = null,
                        updateReady = false,
                        updateBusy = true,
                        updateMessage = "正在检查更新…",
                        showUpdateDialog = if (automatic) it.showUpdateDialog else true,
                    )
                }
                // Only a manual check reaches this with a blank URL, because automatic ones
                // returned above; finally still clears busy and unlocks.
                if (baseUrl.isBlank()) {
                    mutable.update { it.copy(updateMessage = "尚未配置更新服务") }
                    return@launch
                }
                // The attempt is recorded before the request, so failed checks also delay the next
                // automatic one.
                appPreferences.rememberUpdateAttempt(baseUrl, now)
                val safeBaseUrl = validateUpdateBaseUrl(baseUrl)
                val body = CampusApi(safeBaseUrl).request("/api/v1/releases/android", "GET", null, false)
                require(body.has("release")) { "更新服务响应格式不正确" }
                val release = if (body.isNull("release")) null else ReleaseInfo.parse(body.getJSONObject("release"))
                val current = BuildConfig.VERSION_CODE.toLong()
                // Anything whose code is not above the installed VERSION_CODE counts as up to
                // date.
                if (release == null || release.code <= current) {
                    mutable.update { it.copy(release = null, updateMessage = "当前已是最新版本") }
                } else {
                    // A release that fails validation ends in the catch below and is never stored
                    // in the state.
                    release.validate(getApplication<Application>().packageName, current, Build.VERSION.SDK_INT)
                    mutable.update {
                        // A newer release opens the dialog even after an automatic check.
                        it.copy(release = release, updateMessage = "发现新版本 ${release.version}", showUpdateDialog = true)
                    }
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                val text = when (cause) {
                    is IllegalArgumentException -> cause.message ?: "更新信息不正确"
                    else -> "暂时无法连接更新服务，请稍后重试"
                }
                mutable.update { it.copy(updateMessage = text) }
            } finally {
                mutable.update { it.copy(updateBusy = false) }
                updateMutex.unlock()
            }
        }
    }

    fun downloadUpdate() {
        viewModelScope.launch {
            if (!updateMutex.tryLock()) return@launch
            try {
                // Without a checked release this returns; finally still unlocks.
                val release = mutable.value.release ?: return@launch
                val baseUrl = validateUpdateBaseUrl(mutable.value.updateBaseUrl)
                mutable.update { it.copy(updateBusy = true, updateReady = false) }
                // The callback reports 100 while verification runs, so the message changes from
                // progress to checking.
                updates.download(baseUrl, release) { percent ->
                    mutable.update { it.copy(updateMessage = if (percent == 100) "正在校验安装包…" else "正在下载 $percent%") }
                }
                // Ready is set only after download returns without throwing.
                mutable.update { it.copy(updateReady = true, updateMessage = "下载已校验，可以安装") }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                mutable.update {
                    it.copy(
                        updateMessage = if (cause is IllegalArgumentException) cause.message else "下载未完成，请稍后重试",
                    )
                }
            } finally {
                mutable.update { it.copy(updateBusy = false) }
                updateMutex.unlock()
            }
        }
    }

    fun dismissUpdateDialog() {
        mutable.update { it.copy(showUpdateDialog = false) }
    }

    fun installIntent(): Intent = updates.installationIntent()

    fun dismissMessage() {
        mutable.update { it.copy(message = null) }
    }

    override fun onCleared() {
        // The cache store is closed when the view model is destroyed.
        store.close()
    }
}
