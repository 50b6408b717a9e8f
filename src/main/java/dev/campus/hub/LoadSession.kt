/*
 * Returns the login state held in the view model's vault, or null.
 */
package dev.campus.hub

import dev.campus.hub.data.LoginState

suspend fun loadSession(model: CampusViewModel): LoginState? = model.vault.load()
