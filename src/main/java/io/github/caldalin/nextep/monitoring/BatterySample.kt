/*
 * Takes a one-shot snapshot of battery and power state and turns current and voltage into watts.
 * read combines the sticky battery-changed broadcast, the current reading from BatteryManager and
 * thermal and power-save state from PowerManager, leaving a field null when its source is missing
 * or throws.
 */
package io.github.caldalin.nextep.monitoring

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.PowerManager
import android.os.SystemClock

internal data class BatterySample(
    val elapsedMs: Long,
    val levelPercent: Double?,
    val temperatureC: Double?,
    val voltageV: Double?,
    val currentMa: Double?,
    val status: Int,
    val plugged: Int?,
    val thermalStatus: Int?,
    val powerSave: Boolean?,
    val cycleCount: Int?,
) {
    /**
     * Milliamps times volts gives milliwatts, hence the division: -500 mA at 4.0 V yields -2.0 W.
     * Null if either input is missing.
     */
    val batteryPowerW: Double?
        get() {
            val current = currentMa ?: return null
            val voltage = voltageV ?: return null
            return current * voltage / 1_000
        }

    val dischargePowerW: Double?
        get() {
            val power = batteryPowerW ?: return null
            // Counts only when plugged is exactly 0, status is discharging and power is negative,
            // so the -2.0 W example becomes 2.0 W; a null plugged value also yields null.
            if (plugged != 0 || status != BatteryManager.BATTERY_STATUS_DISCHARGING || !(power < 0)) return null
            return -power
        }

    companion object {
        fun read(context: Context): BatterySample {
            // Registering a null receiver returns the current sticky intent without subscribing;
            // if it fails, intent-based fields become null and status falls back to unknown.
            val intent = runCatching {
                context.registerReceiver(
                    null,
                    IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                )
            }.getOrNull()
            val batteryManager = context.getSystemService(BatteryManager::class.java)
            val powerManager = context.getSystemService(PowerManager::class.java)
            val instantaneousCurrent = runCatching {
                batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
            }.getOrNull()
                ?.takeUnless { it == Int.MIN_VALUE }

            val level = intent.value(BatteryManager.EXTRA_LEVEL)
            // A percentage is produced only with a positive scale and a level in 0..scale: 45 of
            // 50 gives 90.0.
            val scale = intent.value(BatteryManager.EXTRA_SCALE)?.takeIf { it > 0 }
            return BatterySample(
                elapsedMs = SystemClock.elapsedRealtime(),
                levelPercent = level
                    ?.takeIf { value -> scale != null && value in 0..scale }
                    ?.let { value -> value * 100.0 / scale!! },
                temperatureC = intent.value(BatteryManager.EXTRA_TEMPERATURE)?.div(10.0),
                voltageV = intent.value(BatteryManager.EXTRA_VOLTAGE)
                    ?.takeIf { it > 0 }
                    ?.div(1_000.0),
                currentMa = instantaneousCurrent?.div(1_000.0),
                status = intent.value(BatteryManager.EXTRA_STATUS)
                    ?: BatteryManager.BATTERY_STATUS_UNKNOWN,
                plugged = intent.value(BatteryManager.EXTRA_PLUGGED),
                thermalStatus = runCatching { powerManager?.currentThermalStatus }.getOrNull(),
                powerSave = runCatching { powerManager?.isPowerSaveMode }.getOrNull(),
                cycleCount = intent.value(BatteryManager.EXTRA_CYCLE_COUNT)?.takeIf { it >= 0 },
            )
        }

        private fun Intent?.value(name: String): Int? = if (this == null || !hasExtra(name)) null
        else getIntExtra(name, 0)
    }
}
