/*
 * Fills in demo records only when the local-demo owner has none, so existing ones are kept.
 */
package dev.campus.hub

suspend fun seedDemo(model: CampusViewModel) {
    if (model.store.records("local-demo").isEmpty()) {
        model.store.replaceDemo()
    }
}
