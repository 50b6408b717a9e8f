/*
 * Builds a fixed set of sample records whose times are relative to today in the school time zone.
 * It makes two course entries with 90-minute slots and three pending tasks, each with a 23:59
 * deadline a given number of days ahead or no deadline at all.
 */
package dev.campus.hub.data

import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

val schoolZone: ZoneId = ZoneId.of("Asia/Shanghai")

fun demoRecords(): List<CampusRecord> {
    // Computed once, so every sample shares the same date even if the clock passes midnight during
    // the build.
    val today = LocalDate.now(schoolZone)
    // Example: hour 8 and minute 30 give a start of 08:30 and an end of 10:00 on today's date.
    fun course(id: String, title: String, place: String, hour: Int, minute: Int) =
        CampusRecord(
            id,
            "course",
            JSONObject()
                .put("title", title)
                .put("location", place)
                .put("teacher", "示例教师")
                .put("starts_at", today.atTime(hour, minute).atZone(schoolZone).toOffsetDateTime())
                .put("ends_at", today.atTime(hour, minute).atZone(schoolZone).plusMinutes(90).toOffsetDateTime())
                .put("source", "demo"),
        )
    fun task(id: String, title: String, course: String, days: Long?) =
        CampusRecord(
            id,
            "task",
            JSONObject()
                .put("title", title)
                .put("course", course)
                .put("source", "demo")
                .put("status", "pending")
                .put(
                    "deadline",
                    if (days == null) {
                        // JSONObject.NULL keeps the key present with a null value, so
                        // has("deadline") is still true.
                        JSONObject.NULL
                    } else {
                        // days = 1 gives tomorrow at 23:59 in the school zone.
                        today.plusDays(days).atTime(23, 59).atZone(schoolZone).toOffsetDateTime()
                    },
                ),
        )
    return listOf(
        course("demo-course-1", "软件工程", "实训楼 A302", 8, 30),
        course("demo-course-2", "概率论与数理统计", "教学楼 B205", 10, 20),
        task("demo-task-1", "第三章 · 需求分析", "软件工程", 1),
        task("demo-task-2", "实验报告：数据查询", "数据库原理", 3),
        task("demo-task-3", "课前阅读与讨论", "计算机网络", null),
    )
}
