/*
 * Imports raw measurement points by flattening all data sets, dropping points this app wrote, and
 * encoding each remaining point into a byte array for the listener. The array comes from
 * arrayCreator, gets its time from writeTime, then receives each field of the point's data type
 * through setter, in that order, before onImportData sends it.
 */
package com.dalnozo.GoogleFit

import android.content.Context

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.Value
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.Task
import com.dalnozo.logger.Logger

suspend fun importMeasurementPoints(response: Task<DataReadResponse>, readingTypeCode:Int,
                                    arrayCreator: suspend (DataPoint)->ByteArray,
                                    controller: GoogleFitController,
                                    setter: (ByteArray, Field, Value)->Unit,
                                    context: Context) {
    Logger.str("GoogleFitController:: processing points")
    // Reading result assumes the task already succeeded; otherwise the Task API throws.
    val dataSets = response.result.dataSets
    val points = ArrayList<DataPoint>()
    dataSets.forEach { points.addAll(it.dataPoints) }

    // Skip points that this app wrote itself
    val list = points.filter { (it.originalDataSource.appPackageName != context.packageName) }
    // With no remaining points this reports 0 and the loop is skipped.
    GoogleFitController.onImportStarted(GoogleFitController.mListenerPtr, readingTypeCode, list.size)
    for (point in list) {
        val bytes = arrayCreator(point)
        controller.writeTime(bytes, point, false)
        for (field in point.dataType.fields) {
            val value = point.getValue(field)
            setter(bytes, field, value)
        }
        GoogleFitController.onImportData(GoogleFitController.mListenerPtr, readingTypeCode, bytes)
    }
    GoogleFitController.onImportFinished(GoogleFitController.mListenerPtr, readingTypeCode, true,null)
}
