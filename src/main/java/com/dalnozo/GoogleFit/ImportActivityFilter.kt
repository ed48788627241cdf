/*
 * Accepts a point only if the app that originally wrote it is not this app, comparing package
 * names.
 */
package com.dalnozo.GoogleFit

import android.content.Context

import com.google.android.gms.fitness.data.DataPoint

class ImportActivityFilter(private val context: Context):((DataPoint)->Boolean) {
    override fun invoke(dataPoint: DataPoint): Boolean {
        val source = dataPoint.originalDataSource.appPackageName
        val myPackage = context.packageName
        return  source != myPackage
    }
}
