/*
 * Truncates a Date in the UTC calendar: it optionally resets the month and the day of month, and
 * by default resets the time of day.
 */
package com.ralritec.app.ui.common.actions

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

fun Date.clear(
	clearMonth: Boolean = false,
	clearDayOfMonth: Boolean = false,
	clearTime: Boolean = true
): Date {
	// Fields are read and set in UTC, not the device zone. For example, 15 Mar 14:30 UTC with
	// clearDayOfMonth becomes 1 Mar 00:00 UTC.
	val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
	calendar.time = this
	if (clearMonth) calendar.set(Calendar.MONTH, 0)
	if (clearDayOfMonth) calendar.set(Calendar.DAY_OF_MONTH, 1)
	if (clearTime) {
		calendar.set(Calendar.HOUR_OF_DAY, 0)
		calendar.set(Calendar.MINUTE, 0)
		calendar.set(Calendar.SECOND, 0)
		calendar.set(Calendar.MILLISECOND, 0)
	}
	return calendar.time
}
