/*
 * Logs in, or registers when an invite code is given, against a validated server URL. It then
 * builds a session from the response, saves it, turns demo mode off, resets the view state, and
 * loads cached and then remote records.
 */
package dev.campus.hub

import dev.campus.hub.data.CampusApi
import dev.campus.hub.data.LoginState
import dev.campus.hub.data.validateBaseUrl

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun loginFlow(
    model: CampusViewModel,
    base: String,
    username: String,
    password: String,
    invite: String?
) {
    val url = validateBaseUrl(base)
    val api = CampusApi(url)
    // The password is sent untrimmed, unlike the username and invite code.
    val body = JSONObject().put("username", username.trim()).put("password", password)
    if (invite != null) body.put("invite_code", invite.trim())
    // An invite code registers a new account instead of logging in.
    val response = api.request(
        "/api/v1/auth/${if (invite == null) "login" else "register"}",
        "POST",
        body,
        false
    )
    val user = response.getJSONObject("user")
    val session =
        LoginState(url, user.getString("id"), user.getString("username"), response.getString("token"))
    withContext(Dispatchers.IO) { saveSession(model, session) }
    model.prefs.edit().putBoolean("demo", false).apply()
    // Clearing the records and check times keeps earlier demo or account data from showing before
    // the new load.
    model.mutable.update {
        it.copy(loaded = true, busy = true, session = session, demo = false, records = emptyList(), checkedAt = null, sourceCheckedAt = null, message = null)
    }
    model.loadCache()
    model.pull(session)
}
