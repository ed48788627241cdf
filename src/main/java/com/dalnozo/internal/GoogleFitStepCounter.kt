/*
 * Wraps Google Fit to check Play services availability, obtain read access to step data, start and
 * stop recording of step deltas, and read recorded steps from a given start time. A subscription
 * first asks for permission through the Google sign-in flow. The answer comes back only when the
 * host activity forwards its result to the companion's onActivityResult. The pending callback is
 * held in a companion field, so one permission request is awaited at a time. History reads report
 * each step entry and then a single completion, on a separate thread.
 */
package com.dalnozo.internal

import android.app.Activity
import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest
import com.dalnozo.logger.Logger
import java.util.Calendar
import java.util.concurrent.TimeUnit

class GoogleFitStepCounter {
    fun isAvailable(context: Context, listener: CompletionListener) {
        val availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)

        // Only invalid, missing or disabled Play services report false; any other status, such as
        // an update being required, reports true.
        when {
            availability == ConnectionResult.SUCCESS -> listener.onResult(true)
            availability == ConnectionResult.SERVICE_INVALID -> listener.onResult(false)
            availability == ConnectionResult.SERVICE_MISSING -> listener.onResult(false)
            availability == ConnectionResult.SERVICE_DISABLED -> listener.onResult(false)
            else -> listener.onResult(true)
        }
    }

    fun subscribe(activity: Activity, listener: CompletionListener) {
        requestPermissions(activity, object : RequestPermissionsListener {
            override fun onResult(isSuccess: Boolean) {
                Logger.str("GoogleFitStepCounter::requestPermissions::onResult($isSuccess)")

                // A refused permission ends the call here, so recording is never requested without
                // access.
                if (!isSuccess) {
                    listener.onResult(false)
                    return
                }

                val account = GoogleSignIn.getAccountForExtension(activity, fitnessOptions)
                // The listener receives whether the recording subscription task succeeded.
                Fitness.getRecordingClient(activity, account).subscribe(DataType.TYPE_STEP_COUNT_DELTA).addOnCompleteListener { result ->
                    Logger.str("GoogleFitStepCounter::onComplete(${result.isSuccessful}, ${result.exception?.message})")
                    listener.onResult(result.isSuccessful)
                }
            }
        })
    }

    fun unsubscribe(activity: Activity, listener: CompletionListener) {
        val account = GoogleSignIn.getAccountForExtension(activity, fitnessOptions)
        Fitness.getRecordingClient(activity, account).unsubscribe(DataType.TYPE_STEP_COUNT_DELTA).addOnCompleteListener { result ->
            Logger.str("GoogleFitStepCounter::onComplete(${result.isSuccessful})")
            listener.onResult(result.isSuccessful)
        }
    }

    fun getDataSince(context: Context, startTime: Long, listener: DataListener) {
        val account = GoogleSignIn.getAccountForExtension(context, fitnessOptions)

        // Reads the derived step stream named estimated_steps from the Play services package.
        val source = DataSource.Builder()
            .setAppPackageName("com.google.android.gms")
            .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
            .setType(DataSource.TYPE_DERIVED)
            .setStreamName("estimated_steps")
            .build()

        // The range runs from startTime, in epoch milliseconds, up to the moment of this call.
        val endTime = Calendar.getInstance().timeInMillis

        val request = DataReadRequest.Builder()
            .read(source)
            .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
            .build()

        Fitness.getHistoryClient(context, account).readData(request).addOnCompleteListener { result ->
            if (result.isSuccessful && result.result != null) {
                // Parsing runs on a new thread, so onData and onCompleted are called off the task
                // callback thread. For example, an entry from 10:00 to 10:05 holding 300 steps
                // gives onData with those two times and 300.
                Thread {
                    val response = result.result

                    response?.dataSets?.forEach { dataSet ->
                        dataSet.dataPoints.forEach { dataPoint ->
                            dataPoint.dataType.fields.forEach { field ->
                                if (Field.FIELD_STEPS == field) {
                                    val dateStart = Calendar.getInstance().apply { setTimeInMillis(dataPoint.getStartTime(TimeUnit.MILLISECONDS)) }
                                    val dateEnd = Calendar.getInstance().apply { setTimeInMillis(dataPoint.getEndTime(TimeUnit.MILLISECONDS)) }

                                    listener.onData(dateStart, dateEnd, dataPoint.getValue(field).asInt())
                                }
                            }
                        }
                    }

                    // Called once after every entry, and also when no entry was found.
                    listener.onCompleted(true)
                }.start()
            } else {
                Logger.str("GoogleFitStepCounter::getDataSince::onComplete(${result.isSuccessful}, ${result.exception?.message})")
                // A failed read gives false. A successful read with a null result also lands here
                // and gives true with no data.
                listener.onCompleted(result.isSuccessful)
            }
        }
    }

    private fun requestPermissions(activity: Activity, listener: RequestPermissionsListener) {
        val fitnessOptions = this.fitnessOptions
        val account = GoogleSignIn.getAccountForExtension(activity, fitnessOptions)

        // Both the granted scope and a signed-in account are needed to skip the request flow.
        if (GoogleSignIn.hasPermissions(account, fitnessOptions) && GoogleSignIn.getLastSignedInAccount(activity) != null) {
            listener.onResult(true)
        } else {
            // Stored before the request starts so onActivityResult can find it; a second request
            // made before the first returns replaces it.
            setListener(listener)

            Logger.str("GoogleFitStepCounter::requestPermissions: requesting")
            GoogleSignIn.requestPermissions(activity, REQUEST_CODE, account, fitnessOptions)
        }
    }

    /**
     * Built anew on each access and asks only for read access to step deltas.
     */
    private val fitnessOptions: FitnessOptions
        get() = FitnessOptions.builder().addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ).build()

    private interface RequestPermissionsListener {
        fun onResult(isSuccess: Boolean)
    }

    interface CompletionListener {
        fun onResult(isSuccess: Boolean)
    }

    interface DataListener {
        fun onData(startTime: Calendar, endTime: Calendar, steps: Int)
        fun onCompleted(isSuccess: Boolean)
    }

    companion object {
        private const val REQUEST_CODE = 36946
        private var mListener: RequestPermissionsListener? = null

        /**
         * Results with any other request code are ignored. The listener is cleared after one call,
         * so a later result with the same code reaches nobody.
         */
        fun onActivityResult(requestCode: Int, resultCode: Int) {
            if (requestCode == REQUEST_CODE) {
                Logger.str("GoogleFitStepCounter::onActivityResult($resultCode)")

                mListener?.onResult(resultCode == Activity.RESULT_OK)
                setListener(null)
            }
        }

        private fun setListener(listener: RequestPermissionsListener?) {
            mListener = listener
        }
    }
}
