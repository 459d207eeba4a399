/*
 * Turns a fixed set of selected workspace metrics into display strings on each call to read. It
 * draws on a battery snapshot, sysfs and procfs files, Android system services, TrafficStats and
 * an optional OEM reflection hook. Rate metrics (CPU load, network speed, runtime counters) come
 * from diffing against the sample kept by the previous read, so the first read shows null for them
 * and every call moves the baseline forward. Per-call inputs such as battery, Wi-Fi and storage
 * are read at most once and shared by all metrics. The GPU trace fallback posts its result to the
 * worker executor, which writes the traced frequency fields later.
 */
package io.github.caldalin.nextep.monitoring

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.os.BatteryManager
import android.os.Bundle
import android.os.Environment
import android.os.Process
import android.os.StatFs
import android.os.SystemClock
import io.github.caldalin.nextep.R
import io.github.caldalin.nextep.config.AppLanguage
import java.io.File
import java.lang.reflect.Method
import java.util.Locale
import java.util.concurrent.Executor

/**
 * Samples the selected workspace metrics and keeps the delta baselines between samples.
 */
internal class WorkspaceMonitorSampler(
    private val context: Context,
    private val selected: Set<WorkspaceMetric>,
    private val worker: Executor,
) {
    /**
     * Supplies the Wi-Fi, cell signal, brightness and temperature readings used in read;
     * temperature index 0 feeds CPU_TEMPERATURE and index 1 feeds GPU_TEMPERATURE.
     */
    private val device = WorkspaceDeviceReadings(context)
    /**
     * Shares the worker executor; its read() value is shown for GPU_POWER with an approximate-sign
     * prefix.
     */
    private val gpuPower = GpuPowerMonitor(context, worker)
    // Resolved once; null when the OEM OifaceManager class or its methods are unavailable.
    private val oiface: Pair<Any?, Method>? by lazy {
        runCatching {
            val cls = Class.forName("com.oplus.oiface.OifaceManager")
            // getInstance is invoked with a null receiver and the package name as its String
            // argument; the instance is paired with the getGpuCurrentFreq method so gpuFrequency
            // can call it without looking it up again.
            cls.getMethod("getInstance", String::class.java)
                .invoke(null, context.packageName) to cls.getMethod("getGpuCurrentFreq")
        }.getOrNull()
    }
    /**
     * Latest frequency from the asynchronous GPU trace and the elapsed-realtime stamp of when the
     * worker stored it; gpuFrequency treats it as stale after 10 s.
     */
    private var tracedGpu: Double? = null
    private var tracedGpuAtMs = 0L
    /**
     * Starts at -5,000 so the first gpuFrequency call always passes the 4,000 ms gap check,
     * because elapsedRealtime is never negative.
     */
    private var lastGpuTraceRequestMs = -5_000L
    /**
     * Baselines from the previous read or cpuLoad call; each delta metric compares against them
     * and then replaces them, so they must be updated exactly once per sample.
     */
    private var previousCpu: CpuTimes? = null
    private var previousTraffic: TrafficSample? = null
    private var previousRuntime: RuntimeSample? = null
    /**
     * Set from the first non-null battery temperature and kept for the sampler's lifetime; while
     * the battery read fails it stays null and later reads try again.
     */
    private var initialTemperature: Double? = null
    /**
     * Running total and count of discharge power readings, accumulated only while
     * AVERAGE_DISCHARGE is selected and the battery sample reports a discharge power.
     */
    private var dischargeSum = 0.0
    private var dischargeSamples = 0L

    /** Returns a displayable value for every selected metric; null when the value is unavailable. */
    fun read(slots: Bundle?): Map<WorkspaceMetric, String?> {
        // The battery snapshot is taken only when at least one battery metric is selected; a
        // failed read becomes null, which blanks every battery metric for this call.
        val battery = if (selected.any { it in batteryMetrics }) {
            runCatching { BatterySample.read(context) }.getOrNull()
        } else {
            null
        }
        if (initialTemperature == null) initialTemperature = battery?.temperatureC
        // Readings of 1.2 W and 1.6 W give a sum of 2.8 over 2 samples, shown as "1.40 W"; a
        // single sample shows nothing.
        battery?.dischargePowerW?.takeIf { selected.contains(WorkspaceMetric.AVERAGE_DISCHARGE) }?.let {
            dischargeSum += it
            dischargeSamples++
        }
        // Bundle.getLong returns 0 when slot_frames is missing, and a null bundle also gives 0.
        val runtime = if (selected.any { it in runtimeMetrics }) {
            RuntimeSample(
                elapsedMs = SystemClock.elapsedRealtime(),
                hostCpuMs = Process.getElapsedCpuTime(),
                slotFrames = slots?.getLong("slot_frames") ?: 0L,
                taskQueries = WorkspaceEnergyDiagnostics.taskQueries.get(),
                previewCaptures = WorkspaceEnergyDiagnostics.previewCaptures.get(),
            )
        } else {
            null
        }
        // The old sample is captured before the field is overwritten; reversing the order would
        // diff each sample against itself and every rate would be 0.
        val previousBeforeRuntimeUpdate = previousRuntime
        previousRuntime = runtime
        val traffic = if (
            selected.contains(WorkspaceMetric.UPLOAD_SPEED) ||
            selected.contains(WorkspaceMetric.DOWNLOAD_SPEED)
        ) {
            runCatching {
                TrafficSample(
                    elapsedMs = SystemClock.elapsedRealtime(),
                    sentBytes = TrafficStats.getTotalTxBytes(),
                    receivedBytes = TrafficStats.getTotalRxBytes(),
                )
            }.getOrNull()
        } else {
            null
        }
        val previousTrafficBeforeUpdate = previousTraffic
        previousTraffic = traffic
        // Seconds between this and the previous runtime sample, for example 2,500 ms apart gives
        // 2.5; it is null on the first read or a non-positive gap, which blanks all runtime rate
        // metrics.
        val runtimeSeconds = runtime?.let { current ->
            previousBeforeRuntimeUpdate
                ?.let { previous -> (current.elapsedMs - previous.elapsedMs) / 1_000.0 }
                ?.takeIf { it > 0.0 }
        }

        val locale = AppLanguage.locale(context)
        // These lazies run only when a metric that needs them is evaluated, and then the result is
        // shared by every metric in this read.
        val noData by lazy { string(R.string.workspace_monitor_no_data) }
        // Kept as a Result so wifiReading can tell a failed read (noData) from a successful read
        // with no connection (the not-connected label).
        val wifi by lazy { runCatching(device::wifi) }
        val dataDirectory by lazy {
            runCatching { StatFs(Environment.getDataDirectory().path) }.getOrNull()
        }
        // Each metric is evaluated inside runCatching, so an exception in one reader yields a null
        // entry for that metric only.
        return selected.associateWith { metric ->
            runCatching {
                when (metric) {
                    // The nullable format extensions pass null through; a level of 87.4 becomes
                    // "87%".
                    WorkspaceMetric.BATTERY_LEVEL -> battery?.levelPercent.format(locale, "%.0f%%")
                    WorkspaceMetric.BATTERY_CYCLES -> battery?.cycleCount
                        ?.let { string(R.string.workspace_monitor_cycle_value, it) } ?: noData
                    WorkspaceMetric.BATTERY_TEMPERATURE -> battery?.temperatureC.format(locale, "%.1f °C")
                    // Measured against initialTemperature: a start of 31.0 and a current 33.4 give
                    // "+2.4 °C".
                    WorkspaceMetric.TEMPERATURE_CHANGE -> {
                        val current = battery?.temperatureC
                        val start = initialTemperature
                        (if (current == null || start == null) null else current - start)
                            .format(locale, "%+.1f °C")
                    }
                    // Unknown status codes map to a null resource id and therefore a null value.
                    WorkspaceMetric.CHARGE_STATE -> battery?.status?.let(::chargeLabel)?.let(::string)
                    WorkspaceMetric.BATTERY_VOLTAGE -> battery?.voltageV.format(locale, "%.2f V")
                    WorkspaceMetric.BATTERY_CURRENT -> battery?.currentMa.format(locale, "%+.0f mA")
                    WorkspaceMetric.BATTERY_POWER -> battery?.batteryPowerW.format(locale, "%+.2f W")
                    WorkspaceMetric.AVERAGE_DISCHARGE -> (if (dischargeSamples >= 2) dischargeSum / dischargeSamples else null)
                        .format(locale, "%.2f W")
                    // getOrNull turns an out-of-range thermal status into null instead of
                    // throwing.
                    WorkspaceMetric.THERMAL_STATUS -> battery?.thermalStatus
                        ?.let(thermalLabels::getOrNull)?.let(::string)
                    WorkspaceMetric.POWER_SAVE -> battery?.powerSave?.let {
                        string(if (it) R.string.energy_enabled else R.string.energy_disabled)
                    }
                    WorkspaceMetric.NETWORK -> networkLabel()?.let(::string)
                    WorkspaceMetric.WIFI_SIGNAL -> wifiReading(wifi, noData) { info ->
                        rssiLabel(locale, info.rssi)
                    }
                    WorkspaceMetric.WIFI_CHANNEL -> wifiReading(wifi, noData) { info ->
                        frequencyLabel(info)
                    }
                    WorkspaceMetric.WIFI_STANDARD -> wifiReading(wifi, noData) { info ->
                        standardLabel(info)
                    }
                    WorkspaceMetric.WIFI_TX_LINK -> wifiReading(wifi, noData) { info ->
                        speedLabel(locale, info.txLinkSpeedMbps)
                    }
                    WorkspaceMetric.WIFI_RX_LINK -> wifiReading(wifi, noData) { info ->
                        speedLabel(locale, info.rxLinkSpeedMbps)
                    }
                    // A failed or null cell reading falls back to the no-data label rather than
                    // null.
                    WorkspaceMetric.CELL_SIGNAL -> runCatching(device::cellSignal).getOrNull()
                        .format(locale, "%.0f dBm") ?: noData
                    WorkspaceMetric.UPLOAD_SPEED -> trafficRate(
                        traffic, previousTrafficBeforeUpdate, locale,
                        traffic?.sentBytes, previousTrafficBeforeUpdate?.sentBytes,
                    )
                    WorkspaceMetric.DOWNLOAD_SPEED -> trafficRate(
                        traffic, previousTrafficBeforeUpdate, locale,
                        traffic?.receivedBytes, previousTrafficBeforeUpdate?.receivedBytes,
                    )
                    // bytes rejects negative counters, so a negative TrafficStats total shows the
                    // no-data label.
                    WorkspaceMetric.TOTAL_UPLOAD -> bytes(locale, TrafficStats.getTotalTxBytes()) ?: noData
                    WorkspaceMetric.TOTAL_DOWNLOAD -> bytes(locale, TrafficStats.getTotalRxBytes()) ?: noData
                    WorkspaceMetric.TOTAL_MOBILE -> {
                        val sent = TrafficStats.getMobileTxBytes()
                        val received = TrafficStats.getMobileRxBytes()
                        // Both mobile counters must be non-negative before they are summed.
                        if (sent < 0 || received < 0) noData
                        else bytes(locale, sent + received) ?: noData
                    }
                    // cpuLoad keeps its own baseline, so CPU_LOAD is null on the first read.
                    WorkspaceMetric.CPU_LOAD -> cpuLoad().format(locale, "%.0f%%")
                    WorkspaceMetric.CPU_FREQUENCY -> cpuFrequency().format(locale, "%.0f MHz")
                    WorkspaceMetric.CPU_TEMPERATURE -> device.temperature(0).format(locale, "%.1f °C") ?: noData
                    WorkspaceMetric.GPU_LOAD -> gpuLoad().format(locale, "%.0f%%")
                    WorkspaceMetric.GPU_FREQUENCY -> gpuFrequency().format(locale, "%.0f MHz")
                    WorkspaceMetric.GPU_TEMPERATURE -> device.temperature(1).format(locale, "%.1f °C") ?: noData
                    WorkspaceMetric.GPU_POWER -> gpuPower.read().format(locale, "≈%.2f W")
                    WorkspaceMetric.MEMORY -> memoryLoad().format(locale, "%.0f%%")
                    // Binary units: 5,368,709,120 available bytes divide by 1,024 three times to
                    // "5.0 GiB".
                    WorkspaceMetric.FREE_STORAGE -> bytes(locale, dataDirectory?.availableBytes, binary = true) ?: noData
                    WorkspaceMetric.STORAGE_USAGE -> {
                        val stat = dataDirectory
                        // Used only when the totals are consistent: 128 GB total with 32 GB free
                        // gives (128 - 32) * 100 / 128 = 75%.
                        val usage = stat?.takeIf { it.totalBytes > 0L && it.freeBytes in 0..it.totalBytes }
                            ?.let { (it.totalBytes - it.freeBytes) * 100.0 / it.totalBytes }
                        usage.format(locale, "%.0f%%") ?: noData
                    }
                    // Whole minutes since boot; 125 minutes is shown by duration as 2 hours 5
                    // minutes.
                    WorkspaceMetric.UPTIME -> duration(SystemClock.elapsedRealtime() / 60_000L)
                    WorkspaceMetric.BRIGHTNESS -> runCatching(device::brightness).getOrNull()
                        .format(locale, "%.0f%%") ?: noData
                    WorkspaceMetric.AUTO_BRIGHTNESS -> runCatching(device::autoBrightness).getOrNull()
                        ?.let { string(if (it) R.string.energy_enabled else R.string.energy_disabled) }
                        ?: noData
                    WorkspaceMetric.WORKSPACE_STATE -> string(R.string.energy_enabled)
                    // Null only when the bundle itself is null; Bundle.getInt gives 0 for a
                    // missing key.
                    WorkspaceMetric.SLOTS -> slots?.getInt("slot_count")?.toString()
                    WorkspaceMetric.SLOT_FRAMES -> rate(
                        runtimeSeconds, runtime?.slotFrames, previousBeforeRuntimeUpdate?.slotFrames,
                    ).format(locale, "%.1f/s")
                    WorkspaceMetric.TASK_QUERIES -> rate(
                        runtimeSeconds, runtime?.taskQueries, previousBeforeRuntimeUpdate?.taskQueries,
                    ).format(locale, "%.1f/s")
                    WorkspaceMetric.PREVIEW_CAPTURES -> rate(
                        runtimeSeconds, runtime?.previewCaptures, previousBeforeRuntimeUpdate?.previewCaptures,
                    ).format(locale, "%.1f/s")
                    // hostCpuMs per wall second divided by 10 is percent of one core: 250 ms of
                    // CPU in 1 s gives 25.0%.
                    WorkspaceMetric.HOST_CPU -> rate(
                        runtimeSeconds, runtime?.hostCpuMs, previousBeforeRuntimeUpdate?.hostCpuMs,
                    )?.div(10.0).format(locale, "%.1f%%")
                }
            }.getOrNull()
        }
    }

    /**
     * Sources are tried in order and the first value inside 1–3,000 MHz wins; gpuclk and devfreq
     * are scaled from Hz. The OEM value is tried as MHz, then kHz, then Hz, so a raw 585,000 fails
     * the first check and is accepted as 585 MHz.
     */
    private fun gpuFrequency(): Double? {
        readNumber("$KGSL/gpuclk")?.div(1_000_000.0)?.validGpuFrequency()?.let { return it }
        readNumber("$KGSL/clock_mhz")?.validGpuFrequency()?.let { return it }
        readNumber("/sys/kernel/gpu/gpu_clock")?.validGpuFrequency()?.let { return it }
        readNumber("$KGSL/devfreq/cur_freq")?.div(1_000_000.0)?.validGpuFrequency()?.let { return it }
        // OEM OifaceManager fallback; its unit may be MHz, kHz or Hz.
        oiface?.let { (manager, getGpuCurrentFreq) ->
            (runCatching { getGpuCurrentFreq.invoke(manager) }.getOrNull() as? Number)
                ?.toDouble()?.let { raw ->
                    (raw.validGpuFrequency()
                        ?: (raw / 1_000.0).validGpuFrequency()
                        ?: (raw / 1_000_000.0).validGpuFrequency())
                ?.let { return it }
            }
        }
        // Last resort: an asynchronous trace query, requested at most every 4 s; its result is
        // applied on the worker and used for up to 10 s.
        val nowMs = SystemClock.elapsedRealtime()
        if (nowMs - lastGpuTraceRequestMs >= 4_000L) {
            lastGpuTraceRequestMs = nowMs
            // The callback is dispatched to the worker, so tracedGpu and tracedGpuAtMs are written
            // only there; a null frequency leaves the previous value in place.
            WorkspaceGpuTrace.query(context) { frequency ->
                frequency?.let { worker.execute {
                    tracedGpu = it
                    tracedGpuAtMs = SystemClock.elapsedRealtime()
                } }
            }
        }
        // This call's query has not answered yet, so the last traced value is returned if fresh:
        // traced at 20,000 ms and read at 31,000 ms gives null.
        return tracedGpu?.takeIf { nowMs - tracedGpuAtMs <= 10_000L }
    }

    /**
     * Reads the aggregate "cpu" line of /proc/stat; total sums up to eight counters, and idle adds
     * the fourth and fifth (idle and iowait).
     */
    private fun cpuLoad(): Double? {
        val line = runCatching {
            File("/proc/stat").bufferedReader().use { it.lineSequence().firstOrNull() }
        }.getOrNull()?.trim() ?: return null
        val fields = line.split(whitespace)
        if (fields.firstOrNull() != "cpu") return null
        // A non-numeric field returns null from cpuLoad through the inline map, before previousCpu
        // is touched, so the old baseline survives.
        val values = fields.drop(1).take(8).map { it.toLongOrNull() ?: return null }
        if (values.size < 4) return null
        val current = CpuTimes(
            total = values.sum(),
            idle = values[3] + values.getOrElse(4) { 0L },
        )
        val previous = previousCpu
        // The baseline is replaced even when the checks below reject this sample, so the next call
        // diffs against this one.
        previousCpu = current
        // A counter that did not advance or went backwards gives null rather than a negative or
        // divide-by-zero load.
        if (previous == null || current.total <= previous.total || current.idle < previous.idle) return null
        val elapsed = current.total - previous.total
        val idle = current.idle - previous.idle
        // Total going 1,000→1,400 and idle going 600→900 give elapsed 400 and idle 300, so load is
        // 100 * 100 / 400 = 25%.
        return if (idle <= elapsed) (elapsed - idle) * 100.0 / elapsed else null
    }

    /**
     * Each policy directory prefers cpuinfo_cur_freq and falls back to scaling_cur_freq, ignoring
     * non-positive values; the highest policy in kHz is divided by 1,000, so 2,841,600 becomes
     * 2841.6 and shows "2842 MHz".
     */
    private fun cpuFrequency() = File("/sys/devices/system/cpu/cpufreq").listFiles()
        ?.filter { it.name.startsWith("policy") }
        ?.mapNotNull {
            readNumber(File(it, "cpuinfo_cur_freq").path)?.takeIf { value -> value > 0.0 }
                ?: readNumber(File(it, "scaling_cur_freq").path)?.takeIf { value -> value > 0.0 }
        }
        ?.maxOrNull()
        ?.div(1_000.0)

    /**
     * A direct percentage file is tried first with any trailing "%" removed; values outside 0–100
     * fall through to the counter file.
     */
    private fun gpuLoad(): Double? {
        readText("$KGSL/gpu_busy_percentage")?.removeSuffix("%")?.trim()?.toDoubleOrNull()?.validPercent()
            ?.let { return it }
        // gpubusy publishes two counters: active cycles, then total elapsed cycles.
        val fields = readText("$KGSL/gpubusy")?.split(whitespace) ?: return null
        val busy = fields.getOrNull(0)?.toDoubleOrNull() ?: return null
        val total = fields.getOrNull(1)?.toDoubleOrNull()?.takeIf { it > 0.0 } ?: return null
        // Busy 300 of 1,200 cycles gives 25%; busy above total or negative gives null.
        return if (0.0 <= busy && busy <= total) busy * 100.0 / total else null
    }

    /**
     * Memory used is total minus available: 8 GB total with 2 GB available gives 75%.
     */
    private fun memoryLoad(): Double? {
        val manager = context.getSystemService(ActivityManager::class.java) ?: return null
        val info = ActivityManager.MemoryInfo().also(manager::getMemoryInfo)
        return if (info.totalMem > 0L && info.availMem in 0..info.totalMem) {
            (info.totalMem - info.availMem) * 100.0 / info.totalMem
        } else {
            null
        }
    }

    /**
     * No active network is reported as offline, while missing capabilities give null.
     */
    private fun networkLabel(): Int? {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val active = manager.activeNetwork ?: return R.string.workspace_monitor_network_offline
        val capabilities = manager.getNetworkCapabilities(active) ?: return null
        return when {
            // Transports are checked in this order, so a network reporting both VPN and Wi-Fi is
            // labelled VPN.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ->
                R.string.workspace_monitor_network_vpn
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                R.string.workspace_monitor_network_wifi
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                R.string.workspace_monitor_network_mobile
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                R.string.workspace_monitor_network_ethernet
            else -> R.string.workspace_monitor_network_other
        }
    }

    private fun chargeLabel(status: Int): Int? = when (status) {
        BatteryManager.BATTERY_STATUS_CHARGING -> R.string.energy_charging
        BatteryManager.BATTERY_STATUS_DISCHARGING -> R.string.energy_discharging
        BatteryManager.BATTERY_STATUS_NOT_CHARGING -> R.string.energy_not_charging
        BatteryManager.BATTERY_STATUS_FULL -> R.string.energy_full
        else -> null
    }

    /**
     * A failed Wi-Fi read gives the unknown label, a null WifiInfo the not-connected label, and
     * otherwise the reader's value, with null also mapped to unknown.
     */
    private fun wifiReading(
        wifi: kotlin.Result<WifiInfo?>,
        unknown: String,
        read: (WifiInfo) -> String?,
    ): String {
        if (wifi.isFailure) return unknown
        val info = wifi.getOrNull() ?: return string(R.string.workspace_monitor_wifi_not_connected)
        return read(info) ?: unknown
    }

    /**
     * RSSI outside -126..-1 is treated as invalid and becomes null, which wifiReading shows as
     * unknown.
     */
    private fun rssiLabel(locale: Locale, rssi: Int) = rssi.takeIf { it in -126..-1 }
        .format(locale, "%.0f dBm")

    /**
     * A non-positive link speed is treated as invalid and becomes null.
     */
    private fun speedLabel(locale: Locale, speedMbps: Int) = speedMbps.takeIf { it > 0 }
        .format(locale, "%.0f Mbps")

    /**
     * 5,180 MHz falls in the 5 GHz band and converts to channel 36, giving the channel label;
     * without a positive channel only the band is shown, and an unknown band with a positive
     * frequency shows raw MHz.
     */
    private fun frequencyLabel(info: WifiInfo): String? {
        val band = when (info.frequency) {
            in 2_400..2_500 -> "2.4 GHz"
            in 4_900..5_895 -> "5 GHz"
            in 5_925..7_125 -> "6 GHz"
            in 57_000..71_000 -> "60 GHz"
            else -> null
        }
        val channel = ScanResult.convertFrequencyMhzToChannelIfSupported(info.frequency)
        return when {
            band != null && channel > 0 -> string(R.string.workspace_monitor_channel_value, band, channel)
            band != null -> band
            info.frequency > 0 -> string(R.string.workspace_monitor_frequency_value, info.frequency)
            else -> null
        }
    }

    private fun standardLabel(info: WifiInfo): String? = when (info.wifiStandard) {
        ScanResult.WIFI_STANDARD_LEGACY -> string(R.string.workspace_monitor_wifi_legacy)
        ScanResult.WIFI_STANDARD_11N -> "Wi-Fi 4"
        ScanResult.WIFI_STANDARD_11AC -> "Wi-Fi 5"
        ScanResult.WIFI_STANDARD_11AX -> {
            // 802.11ax on a 6 GHz frequency is labelled Wi-Fi 6E.
            if (info.frequency in 5_925..7_125) "Wi-Fi 6E" else "Wi-Fi 6"
        }
        ScanResult.WIFI_STANDARD_11AD -> "802.11ad"
        ScanResult.WIFI_STANDARD_11BE -> "Wi-Fi 7"
        else -> null
    }

    /**
     * Every label goes through AppLanguage.string with this sampler's context; read formats
     * numbers with AppLanguage.locale from the same context.
     */
    private fun string(id: Int, vararg args: Any) = AppLanguage.string(context, id, *args)

    /**
     * 125 minutes passes 125 / 60 = 2 and 125 % 60 = 5 to the hours string; under 60 only minutes
     * are shown.
     */
    private fun duration(minutes: Long): String = if (minutes >= 60L) {
        string(R.string.workspace_monitor_duration_hours, minutes / 60L, minutes % 60L)
    } else {
        string(R.string.workspace_monitor_duration_minutes, minutes)
    }

    private fun trafficRate(
        current: TrafficSample?,
        previous: TrafficSample?,
        locale: Locale,
        currentBytes: Long?,
        previousBytes: Long?,
    ): String? {
        // Null when either sample or counter is missing, the old counter is negative, or the
        // counter went backwards.
        if (current == null || previous == null || currentBytes == null || previousBytes == null ||
            previousBytes < 0L || currentBytes < previousBytes
        ) return null
        val elapsed = current.elapsedMs - previous.elapsedMs
        if (elapsed <= 0L) return null
        // 3,000,000 bytes over 2,000 ms gives 1,500,000 B/s, which trafficRateScaled shows as
        // "1.5MB/s".
        val bytesPerSecond = (currentBytes - previousBytes) * 1_000.0 / elapsed
        return when {
            bytesPerSecond >= 1_000_000_000.0 ->
                trafficRateScaled(bytesPerSecond, locale, 1_000_000_000, "GB/s")
            bytesPerSecond >= 1_000_000.0 ->
                trafficRateScaled(bytesPerSecond, locale, 1_000_000, "MB/s")
            bytesPerSecond >= 1_000.0 -> trafficRateScaled(bytesPerSecond, locale, 1_000, "KB/s")
            else -> bytesPerSecond.format(locale, "%.0fB/s")
        }
    }

    private fun trafficRateScaled(
        bytesPerSecond: Double,
        locale: Locale,
        divisor: Int,
        suffix: String,
    ): String {
        val scaled = bytesPerSecond / divisor
        // Values of 10 or more and whole numbers drop the decimal: 12.34 gives "12", 2.0 gives
        // "2", and 1.5 keeps "1.5".
        val pattern = if (scaled >= 10.0 || scaled % 1.0 == 0.0) "%.0f" else "%.1f"
        return String.format(locale, pattern, scaled) + suffix
    }


    /**
     * Divides by 1,000 or 1,024 until the value is below the base or the largest unit is reached,
     * so huge values stay in TB or TiB. Decimal 123,456,789 gives 123.46 MB, shown as "123 MB"
     * because values of 100 or more drop the decimal.
     */
    private fun bytes(locale: Locale, value: Long?, binary: Boolean = false): String? {
        if (value == null || value < 0L) return null
        val base = if (binary) 1_024 else 1_000
        val units = if (binary) diskUnits else trafficUnits
        var scaled = value.toDouble()
        var unit = 0
        while (scaled >= base && unit < units.lastIndex) {
            scaled /= base
            unit++
        }
        val pattern = if (unit == 0 || scaled >= 100.0) "%.0f %s" else "%.1f %s"
        return pattern.format(locale, scaled, units[unit])
    }

    /**
     * Two overloads let Double, Int and Long values format through one pattern; a null receiver
     * gives null.
     */
    private fun Double?.format(locale: Locale, pattern: String): String? =
        this?.let { String.format(locale, pattern, it) }

    private fun Number?.format(locale: Locale, pattern: String): String? =
        this?.toDouble()?.let { String.format(locale, pattern, it) }

    /**
     * Counter change per second: 120 to 180 frames over 2.5 s gives 24.0; a counter that went down
     * gives null.
     */
    private fun rate(seconds: Double?, current: Long?, previous: Long?): Double? =
        if (seconds == null || current == null || previous == null || current < previous) null
        else (current - previous) / seconds

    /**
     * CpuTimes holds the summed and idle jiffies from /proc/stat; the other two hold the timed
     * snapshots diffed by trafficRate and rate.
     */
    private data class CpuTimes(val total: Long, val idle: Long)
    private data class TrafficSample(val elapsedMs: Long, val sentBytes: Long, val receivedBytes: Long)
    private data class RuntimeSample(
        val elapsedMs: Long,
        val hostCpuMs: Long,
        val slotFrames: Long,
        val taskQueries: Long,
        val previewCaptures: Long,
    )

    companion object {
        /**
         * Base directory of the GPU sysfs files read by gpuFrequency and gpuLoad.
         */
        private const val KGSL = "/sys/class/kgsl/kgsl-3d0"
        /**
         * Decimal units for traffic and binary units for storage; bytes picks one list by its
         * binary flag, and their order matches the divide count.
         */
        private val trafficUnits = arrayOf("B", "KB", "MB", "GB", "TB")
        private val diskUnits = arrayOf("B", "KiB", "MiB", "GiB", "TiB")
        private val whitespace = "\\s+".toRegex()

        /**
         * Battery data is read only when the selection includes one of these metrics.
         */
        private val batteryMetrics = setOf(
            WorkspaceMetric.BATTERY_LEVEL, WorkspaceMetric.BATTERY_CYCLES,
            WorkspaceMetric.BATTERY_TEMPERATURE, WorkspaceMetric.TEMPERATURE_CHANGE,
            WorkspaceMetric.CHARGE_STATE, WorkspaceMetric.BATTERY_VOLTAGE,
            WorkspaceMetric.BATTERY_CURRENT, WorkspaceMetric.BATTERY_POWER,
            WorkspaceMetric.AVERAGE_DISCHARGE, WorkspaceMetric.THERMAL_STATUS,
            WorkspaceMetric.POWER_SAVE,
        )
        /**
         * A runtime snapshot is taken only when the selection includes one of these metrics.
         */
        private val runtimeMetrics = setOf(
            WorkspaceMetric.SLOT_FRAMES, WorkspaceMetric.TASK_QUERIES,
            WorkspaceMetric.PREVIEW_CAPTURES, WorkspaceMetric.HOST_CPU,
        )

        /**
         * Indexed directly by the battery sample's thermal status, so position i must hold the
         * label for status i.
         */
        private val thermalLabels = intArrayOf(
            R.string.energy_thermal_none, R.string.energy_thermal_light,
            R.string.energy_thermal_moderate, R.string.energy_thermal_severe,
            R.string.energy_thermal_critical, R.string.energy_thermal_emergency,
            R.string.energy_thermal_shutdown,
        )

        /**
         * Any read failure gives null; the text is trimmed so trailing newlines don't break number
         * parsing.
         */
        private fun readText(path: String): String? =
            runCatching { File(path).readText().trim() }.getOrNull()

        /**
         * NaN, infinite and negative numbers are rejected as null.
         */
        private fun readNumber(path: String): Double? =
            readText(path)?.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0.0 }

        /**
         * Null outside the range sends gpuFrequency on to its next source.
         */
        private fun Double.validGpuFrequency() =
            takeIf { this in 1.0..3_000.0 } // plausible MHz range

        /**
         * Null outside 0–100 makes gpuLoad fall back to the gpubusy counters.
         */
        private fun Double.validPercent() = takeIf { it in 0.0..100.0 }
    }
}
