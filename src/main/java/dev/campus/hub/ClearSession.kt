/*
 * Clears the session owner's stored records, then the saved login vault.
 */
package dev.campus.hub

import dev.campus.hub.data.LoginState

suspend fun clearSession(model: CampusViewModel, session: LoginState) {
    model.store.clear(model.owner(session))
    model.vault.clear()
}
