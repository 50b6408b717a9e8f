/*
 * Holds one snapshot of the hub's state (session, records, check timestamps, messages, release and
 * update progress, theme) as val properties, so a changed state is a new instance, usually made
 * with the generated copy.
 */
package dev.campus.hub

import dev.campus.hub.data.CampusRecord
import dev.campus.hub.data.LoginState
import dev.campus.hub.data.ReleaseInfo
import dev.campus.hub.data.ThemeMode

/**
 * Every property has a default, so CampusState() alone builds the starting value. Generated equals
 * compares all fifteen properties, including the records list.
 */
data class CampusState(
    val loaded: Boolean = false,
    val busy: Boolean = false,
    val session: LoginState? = null,
    val demo: Boolean = false,
    val records: List<CampusRecord> = emptyList(),
    val checkedAt: Long? = null,
    val sourceCheckedAt: Long? = null,
    val message: String? = null,
    val release: ReleaseInfo? = null,
    val updateReady: Boolean = false,
    val updateMessage: String? = null,
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val updateBaseUrl: String = "",
    val updateBusy: Boolean = false,
    val showUpdateDialog: Boolean = false
)
