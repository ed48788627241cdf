/*
 * Turns bucketed step and distance reads into one (timestamp, steps, distance) record per bucket,
 * sent through dataSender between start and finish notifications on the controller's listener.
 * When the range reaches exactly end, a final record with today's totals from the controller is
 * appended, timestamped now.
 */
package com.dalnozo.GoogleFit

import android.content.Context

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.Task
import com.dalnozo.logger.Logger

import java.util.Calendar
import java.util.concurrent.TimeUnit

suspend fun importActivityBuckets(response: Task<DataReadResponse>, cal: Calendar, end: Long,
                                  filter: (DataPoint)->Boolean,
                                  dataSender: (Long, Int, Int)->Unit, controller: GoogleFitController,
                                  account : GoogleSignInAccount, context: Context) {
    Logger.str("GoogleFitController:: processing points")
    // One extra entry for today's daily totals when the range ends now
    GoogleFitController.onImportStarted(GoogleFitController.mListenerPtr, 15, response.result.buckets.size +
            if (cal.timeInMillis == end) 1 else 0)
    // Overwritten for each bucket, then reused for today's totals.
    var steps = 0
    var distance = 0
    for (bucket in response.result.buckets) {
        // Takes the largest filtered step delta, not the sum; a missing data set or no surviving
        // points gives 0.
        steps = bucket.getDataSet(DataType.TYPE_STEP_COUNT_DELTA)?.dataPoints?.filter(filter)?.map { it.getValue(
            Field.FIELD_STEPS).asInt() }?.maxOrNull() ?: 0
        // Float metres are truncated by toInt, e.g. 1234.9 becomes 1234.
        distance = bucket.getDataSet(DataType.TYPE_DISTANCE_DELTA)?.dataPoints?.filter(filter)?.map { it.getValue(
            Field.FIELD_DISTANCE).asFloat() }?.maxOrNull()?.toInt() ?: 0
        val ts = bucket.getEndTime(TimeUnit.MILLISECONDS)
        dataSender(ts, steps, distance)
    }
    // Must match the test used for the count passed to onImportStarted.
    if (cal.timeInMillis == end) {
        steps = controller.getDailySteps(account, context)
        distance = controller.getDailyDistance(account, context)
        val ts = Calendar.getInstance().timeInMillis
        dataSender(ts, steps, distance)
        GoogleFitController.onImportFinished(GoogleFitController.mListenerPtr, 15, true, null)
    } else {
        GoogleFitController.onImportFinished(GoogleFitController.mListenerPtr, 15, true, null)
    }

}
