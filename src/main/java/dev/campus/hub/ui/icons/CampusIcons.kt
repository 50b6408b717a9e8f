/*
 * Builds the app's outline icons as Compose ImageVector values held by the CampusIcons object.
 * outlineIcon turns a name and a list of SVG path strings into one vector. It parses each string
 * with PathParser and adds it as a stroked path. Each property calls outlineIcon once, when the
 * object is first accessed, so every icon is parsed a single time and the same instance is shared
 * afterwards.
 */
package dev.campus.hub.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

// Outline icons: a single 1.5 stroke at a 24dp viewport, no fill,
// round caps and joins.

private fun outlineIcon(
    name: String,
    paths: Array<String>,
    autoMirror: Boolean = false,
): ImageVector {
    // The viewport matches the default size, so one path unit is 1dp at 24dp. The 1.5 stroke
    // scales with the icon when it is drawn larger or smaller.
    val builder = ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
        autoMirror = autoMirror,
    )
    // Each string becomes a separate path, added in array order so later ones draw over earlier
    // ones. An empty array builds an icon with no paths.
    paths.forEach { d ->
        builder.addPath(
            pathData = PathParser().parsePathString(d).toNodes(),
            fill = null,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.5f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
    }
    // The built ImageVector is stored in a val, so each icon is one shared instance.
    return builder.build()
}

/** Placeholder outline icons: one plain shape each. */
object CampusIcons {
    val calendar = outlineIcon("calendar", arrayOf("M4 5h16v15H4z"))
    /**
     * autoMirror = true lets the back arrow flip horizontally in right-to-left layouts. Every
     * other icon keeps the default false.
     */
    val arrowBack = outlineIcon("arrowBack", arrayOf("M15 5l-7 7 7 7"), autoMirror = true)
    val check = outlineIcon("check", arrayOf("M5 12l5 5 9-10"))
    val person = outlineIcon("person", arrayOf("M12 4a4 4 0 1 1 0 8a4 4 0 1 1 0-8z"))
    val palette = outlineIcon("palette", arrayOf("M12 3a9 9 0 1 1 0 18a9 9 0 1 1 0-18z"))
    val download = outlineIcon("download", arrayOf("M12 4v16"))
    val code = outlineIcon("code", arrayOf("M8 7l-5 5 5 5"))
    val refresh = outlineIcon("refresh", arrayOf("M20 12a8 8 0 1 1-3-6.2"))
    val close = outlineIcon("close", arrayOf("M6 6l12 12"))
    val today = outlineIcon("today", arrayOf("M12 7a5 5 0 1 1 0 10a5 5 0 1 1 0-10z"))
    val timetable = outlineIcon("timetable", arrayOf("M4 4h16v16H4z"))
    val tasks = outlineIcon("tasks", arrayOf("M5 12h14"))
    val services = outlineIcon("services", arrayOf("M12 3l8 4.5v9L12 21l-8-4.5v-9z"))
}
