/*
 * Samples the device's GPU energy counter and turns two successive readings into an average power
 * figure. read() starts at most one asynchronous request at a time through request(). The
 * request's callbacks run on the worker executor and update the shared fields. read() returns
 * whatever the latest completed callback stored, so a value lags one call behind. The first
 * request only enumerates monitors, and later requests fetch readings.
 */
package io.github.caldalin.nextep.monitoring

import android.content.Context
import android.os.OutcomeReceiver
import android.os.PowerMonitor
import android.os.PowerMonitorReadings
import android.os.SystemClock
import android.os.health.SystemHealthManager
import java.util.concurrent.Executor

/** Optional GPU power rail sampler; reports null when no GPU monitor is available. */
internal class GpuPowerMonitor(
    private val context: Context,
    private val worker: Executor,
) {
    /**
     * Stays null when enumeration found zero or several matching monitors, which stops all later
     * requests.
     */
    private var monitor: PowerMonitor? = null
    private var enumerated = false
    /**
     * True while a request is outstanding, so repeated reads do not stack requests.
     */
    private var pending = false
    private var previousEnergy: Long? = null
    private var previousTimestamp = 0L
    private var watts: Double? = null

    fun read(): Double? {
        if (!pending) runCatching { request() }.onFailure { pending = false; watts = null }
        // An old rail reading must not keep driving GPU metrics after its monitor
        // stops reporting.
        return watts?.takeIf { SystemClock.elapsedRealtime() - previousTimestamp <= 15_000L }
    }

    private fun request() {
        // Enumeration has finished and found no single GPU monitor, so nothing is requested again.
        if (enumerated && monitor == null) return
        val manager = context.getSystemService(SystemHealthManager::class.java) ?: return
        pending = true
        if (!enumerated) {
            manager.getSupportedPowerMonitors(worker) { monitors ->
                monitor = monitors.filter {
                    it.type == PowerMonitor.POWER_MONITOR_TYPE_CONSUMER &&
                        it.name.equals("GPU", true)
                }.singleOrNull()
                enumerated = true
                pending = false
            }
            return
        }
        val gpu = checkNotNull(monitor)
        manager.getPowerMonitorReadings(
            listOf(gpu),
            worker,
            object : OutcomeReceiver<PowerMonitorReadings, RuntimeException> {
                override fun onResult(result: PowerMonitorReadings) {
                    pending = false
                    val energy = result.getConsumedEnergy(gpu)
                    val timestamp = result.getTimestampMillis(gpu)
                    // A negative energy value discards the baseline, so the next valid sample
                    // starts a new pair.
                    if (energy < 0L) {
                        previousEnergy = null
                        watts = null
                        return
                    }
                    // Skip samples whose timestamp has not advanced past the previous one.
                    if (previousEnergy != null && timestamp <= previousTimestamp) return
                    // This needs a previous sample and a counter that has not dropped. For
                    // example, a rise of 2_000_000 over 1_000 ms gives 2_000_000 / 1_000 / 1000 =
                    // 2.0. The first sample or a counter drop leaves watts null but still resets
                    // the baseline below.
                    watts = previousEnergy?.takeIf { energy >= it }?.let {
                        (energy - it).toDouble() / (timestamp - previousTimestamp) / 1000.0
                    }
                    previousEnergy = energy
                    previousTimestamp = timestamp
                }
                override fun onError(error: RuntimeException) {
                    pending = false; previousEnergy = null; watts = null
                }
            },
        )
    }
}
