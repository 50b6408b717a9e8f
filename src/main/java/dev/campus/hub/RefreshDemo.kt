/*
 * Replaces the demo records through the view model's store.
 */
package dev.campus.hub

suspend fun refreshDemo(model: CampusViewModel) = model.store.replaceDemo()
