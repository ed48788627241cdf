package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.Field

object ExerciseDataPointCreator:((DataPoint.Builder, String)->DataPoint) {
    override fun invoke(builder: DataPoint.Builder, type: String): DataPoint {
        // The type string is stored as the activity field, an int field that takes the activity's
        // name through its own setter; the point is built immediately, so the builder is spent.
        return builder.setActivityField(Field.FIELD_ACTIVITY, type).build()
    }
}
