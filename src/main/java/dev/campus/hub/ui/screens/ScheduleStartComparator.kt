package dev.campus.hub.ui.screens

import dev.campus.hub.data.CampusRecord

// Orders schedule records by their start time.
class ScheduleStartComparator : Comparator<CampusRecord> {
    /**
     * Equal start times return 0, so a stable sort keeps their existing order.
     */
    override fun compare(a: CampusRecord, b: CampusRecord) = compareValues(a.startsAt, b.startsAt)
}
