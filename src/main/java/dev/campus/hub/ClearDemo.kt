/*
 * Clears the stored records filed under the fixed "local-demo" owner.
 */
package dev.campus.hub

suspend fun clearDemo(model: CampusViewModel) = model.store.clear("local-demo")
