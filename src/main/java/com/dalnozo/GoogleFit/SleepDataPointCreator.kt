/*
 * Ignores the type argument and always builds a point whose sleep segment type is the generic
 * sleep stage.
 */
package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.SleepStages

object SleepDataPointCreator:((DataPoint.Builder, String)->DataPoint) {
    override fun invoke(builder: DataPoint.Builder, type: String): DataPoint {
        return builder.setField(Field.FIELD_SLEEP_SEGMENT_TYPE, SleepStages.SLEEP).build()
    }
}
