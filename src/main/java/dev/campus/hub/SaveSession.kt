/*
 * Saves the login state into the view model's vault.
 */
package dev.campus.hub

import dev.campus.hub.data.LoginState

suspend fun saveSession(model: CampusViewModel, session: LoginState) = model.vault.save(session)
