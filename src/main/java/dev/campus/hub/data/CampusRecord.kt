/*
 * Wraps one synced record as an id, a kind and a raw JSON payload, and reads typed fields from
 * that payload on every access.
 */
package dev.campus.hub.data

import java.time.OffsetDateTime
import org.json.JSONObject

data class CampusRecord(
    val id: String,
    val kind: String,
    val payload: JSONObject
) {
    /**
     * optString gives an empty string when the key is missing.
     */
    val title: String get() = payload.optString("title")
    val course: String get() = payload.optString("course")
    val location: String get() = payload.optString("location")
    val source: String get() = payload.optString("source")
    val startsAt: OffsetDateTime? get() = date("starts_at")
    val endsAt: OffsetDateTime? get() = date("ends_at")
    val deadline: OffsetDateTime? get() = date("deadline")
    val status: String get() = payload.optString("status", "unknown")
    val sourceUrl: String? get() = payload.optString("source_url")
        .takeIf { it.startsWith("https://") }

    /**
     * A missing or malformed timestamp yields null. A valid one keeps its instant and is
     * re-expressed at the schoolZone offset.
     */
    private fun date(key: String): OffsetDateTime? = try {
        OffsetDateTime.parse(payload.optString(key)).atZoneSameInstant(schoolZone).toOffsetDateTime()
    } catch (_: Throwable) {
        null
    }
}
