/*
 * Imports step counts in one-hour slices from startCal up to endCal and sends each non-zero hour
 * as a type 15 record. If requested, it then sends the current day's total as a type 1111 record.
 * startCal is advanced in place, so the caller's Calendar ends at or past endCal. Completion is
 * reported under type 15, with failure carrying no message.
 */
package com.belsavex.SHealth

import java.time.Instant
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope

internal class SHealthControllerImportActivityMeasurements1(private val startCal: Calendar, private val endCal: Calendar, private val controller: SHealthController, private val shouldNotifyRealtime: Boolean) {
    suspend operator fun invoke(scope: CoroutineScope) {
            try {
        while (startCal < endCal) {
            val endCal2 = Calendar.getInstance()
            endCal2.setTimeInMillis(startCal.timeInMillis)

            endCal2.add(Calendar.HOUR_OF_DAY, 1)

            val startDt = startCal.toInstant().atZone(startCal.timeZone.toZoneId()).toLocalDateTime()
            val endDt = endCal2.toInstant().atZone(endCal2.timeZone.toZoneId()).toLocalDateTime()

            // For example, when clocks fall back, 01:30 plus one hour of elapsed time is 01:30
            // again in local time, so this slice has no length.
            if (startDt >= endDt)
            {
                // Skip intervals that are empty in local time.
                startCal.add(Calendar.HOUR_OF_DAY , 1);
                continue;
            }

            val steps = controller.getSteps(startDt, endDt);
            if (steps != 0) {
                // writeTime fills the front with the hour's end instant and its offset, then four
                // dwords at offsets 9, 13, 17 and 21 (steps, then three zeros) end exactly at byte
                // 25.
                val importRecord = ByteArray(25);

                controller.writeTime(importRecord, endCal2.toInstant(), endCal2.timeZone.toZoneId().rules.getOffset(endCal2.toInstant()));

                controller.writeDword(importRecord, 9, steps);
                controller.writeDword(importRecord, 13, 0);
                controller.writeDword(importRecord, 17, 0);
                controller.writeDword(importRecord, 21, 0);

                SHealthController.onImportData(controller.listenerPtr, null, null, null, 15, importRecord);
            }

            startCal.add(Calendar.HOUR_OF_DAY , 1);
        }

        // The span is one calendar day from startDateCalFromTimestamp's result, so a
        // daylight-saving day can cover 23 or 25 hours; its 12-byte record holds the steps and two
        // zero dwords, with no timestamp.
        if (shouldNotifyRealtime) {
            // Try to get the current day's data
            var startDateCal = controller.startDateCalFromTimestamp(Instant.now().epochSecond)

                var endDateCal = Calendar.getInstance()
                endDateCal.setTimeInMillis(startDateCal.timeInMillis)
                endDateCal.add(Calendar.DAY_OF_MONTH, 1)

            val startDt = startDateCal.toInstant().atZone(startDateCal.timeZone.toZoneId()).toLocalDateTime()
            val endDt = endDateCal.toInstant().atZone(endDateCal.timeZone.toZoneId()).toLocalDateTime()

            val steps = controller.getSteps(startDt, endDt);
            if (steps != 0) {
                val importRecord = ByteArray(12);

                controller.writeDword(importRecord, 0, steps);
                controller.writeDword(importRecord, 4, 0);
                controller.writeDword(importRecord, 8, 0);

                SHealthController.onImportData(controller.listenerPtr, null, null, null, 1111, importRecord);
            }

        }

        SHealthController.onImportFinished(controller.listenerPtr, 15, true, null)
            } catch (e: Exception) {
                SHealthController.onImportFinished(controller.listenerPtr, 15, false, null);
            }
    }
}
