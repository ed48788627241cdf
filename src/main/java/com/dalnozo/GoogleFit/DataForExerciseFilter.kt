/*
 * Keeps a data point only when its original source's package differs from this app's, so the app's
 * own writes are skipped.
 */
package com.dalnozo.GoogleFit

import android.content.Context

import com.google.android.gms.fitness.data.DataPoint

class DataForExerciseFilter(private val context: Context):((DataPoint)->Boolean) {
    override fun invoke(dataPoint: DataPoint): Boolean {
        return (dataPoint.originalDataSource.appPackageName != context.packageName)
    }
}
