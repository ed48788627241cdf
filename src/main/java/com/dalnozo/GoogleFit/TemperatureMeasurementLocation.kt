/*
 * Sets the body temperature measurement location on a builder only when the code is positive; zero
 * or below returns the builder untouched, so chaining still works.
 */
package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.HealthFields

class TemperatureMeasurementLocation(private val measurementLocation: Int):((DataPoint.Builder)->DataPoint.Builder) {
    override fun invoke(p1: DataPoint.Builder): DataPoint.Builder {
        return if (measurementLocation > 0) {
            p1.setField(HealthFields.FIELD_BODY_TEMPERATURE_MEASUREMENT_LOCATION, measurementLocation)
        } else {
            p1
        }
    }
}
