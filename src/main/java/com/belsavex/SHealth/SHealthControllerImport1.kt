/*
 * Runs one typed import: it reads the points matched by the controller's time filter and skips any
 * the controller rejects. For each remaining point, it hands the point's processor a writer that
 * forwards every buffer to onImportData under this import's type, tagged with the source device's
 * id, model and manufacturer. onImportFinished then reports success, or failure with the
 * exception's message.
 */
package com.belsavex.SHealth

import com.samsung.android.sdk.health.data.DeviceManager
import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.device.Device
import com.samsung.android.sdk.health.data.request.ReadDataRequest
import kotlinx.coroutines.CoroutineScope

internal class SHealthControllerImport1(
    private val builder: ReadDataRequest.DualTimeBuilder<HealthDataPoint>,
    private val controller: SHealthController,
    private val startTime: Long,
    private val endTime: Long,
    private val type: Int,
    private val pointProcessor: suspend HealthDataPoint.(writeData: (ByteArray) -> Unit) -> Unit
) {
    suspend operator fun invoke(scope: CoroutineScope) {
            try {
                val request = builder
                    .setInstantTimeFilter(controller.buildFilter(startTime, endTime))
                    .build()
                val data = controller.store.readData(request)
                for (point in data.getDataList()) {
                    if (!controller.shouldImport(point))
                        continue
                    val deviceManager: DeviceManager = controller.store.getDeviceManager();
                    var curDevice: Device? = null;
                    // A failed device lookup is not fatal: curDevice stays null, so model and
                    // manufacturer go out as null while the raw device id is still passed.
                    point.dataSource?.deviceId?.let {
                        try {
                            curDevice = deviceManager.getDevice(it);
                        } catch (e: Exception) {
                            // Ignore: we'll pass null/empty values
                        }
                    }
                    point.pointProcessor({ buf ->
                        SHealthController.onImportData(controller.listenerPtr, curDevice?.model, curDevice?.manufacturer, point.dataSource?.deviceId, type, buf)
                    })
                }

                // Reached only after every point is processed; any exception above, including one
                // from the processor, goes to the failure report instead.
                SHealthController.onImportFinished(controller.listenerPtr, type, true, null)
            } catch (e: Exception) {
                SHealthController.onImportFinished(controller.listenerPtr, type, false, e.message)
            }
    }
}
