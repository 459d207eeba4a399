/*
 * Gathers one-shot device readings from system services on every call: Wi-Fi connection, cellular
 * signal, temperature, screen brightness and auto-brightness mode. Each reading returns null when
 * its service or data is unavailable. brightness() is the exception, since it can throw its
 * declared reflection exceptions. Brightness uses a Display method found by reflection and cached
 * once in the companion object.
 */
package io.github.caldalin.nextep.monitoring

import android.content.Context
import android.hardware.display.DisplayManager
import android.net.ConnectivityManager
import android.net.wifi.SupplicantState
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.HardwarePropertiesManager
import android.provider.Settings
import android.telephony.CellInfo
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.Display
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/** Reads device state from Android system services. */
class WorkspaceDeviceReadings(private val context: Context) {
    /**
     * Uses the active network's transport info first. When that is missing or not Wi-Fi, it falls
     * back to WifiManager's connection info, kept only once the supplicant reports COMPLETED.
     */
    fun wifi(): WifiInfo? = context.getSystemService(ConnectivityManager::class.java)?.let { manager ->
        manager.activeNetwork
            ?.let { manager.getNetworkCapabilities(it) }
            ?.transportInfo as? WifiInfo
    } ?: context.getSystemService(WifiManager::class.java)?.connectionInfo
        ?.takeIf { it.supplicantState == SupplicantState.COMPLETED }

    fun cellSignal(): Int? {
        // Returns null without a valid default data subscription, so no telephony lookup is
        // attempted.
        val id = SubscriptionManager.getDefaultDataSubscriptionId().takeIf(SubscriptionManager::isValidSubscriptionId) ?: return null
        val manager = context.getSystemService(TelephonyManager::class.java)?.createForSubscriptionId(id) ?: return null
        val strengths = manager.signalStrength?.cellSignalStrengths.orEmpty()
            .filter { it.dbm < 0 && it.dbm != CellInfo.UNAVAILABLE }
        // Prefer the signal of the radio that currently carries data.
        val networkType = runCatching { manager.dataNetworkType }.getOrNull()
        // On NR the first NR strength wins. If there is none, or the type is something else or
        // could not be read, the first remaining strength of any kind is used.
        val strength = when (networkType) {
            TelephonyManager.NETWORK_TYPE_NR -> strengths.firstOrNull { it is CellSignalStrengthNr }
            TelephonyManager.NETWORK_TYPE_LTE -> strengths.firstOrNull { it is CellSignalStrengthLte }
            else -> null
        } ?: strengths.firstOrNull()
        return strength?.dbm
    }

    fun temperature(type: Int): Double? = runCatching {
        // Takes the hottest valid sensor of the requested type, and any exception yields null.
        context.getSystemService(HardwarePropertiesManager::class.java)
            ?.getDeviceTemperatures(type, HardwarePropertiesManager.TEMPERATURE_CURRENT)
            ?.filter { it.isFinite() && it != HardwarePropertiesManager.UNDEFINED_TEMPERATURE }
            ?.maxOrNull()?.toDouble()
    }.getOrNull()

    @Throws(IllegalAccessException::class, NoSuchFieldException::class, InvocationTargetException::class)
    fun brightness(): Double? {
        val display = context.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY) ?: return null
        val method = brightnessInfoMethod ?: return null
        val info = method.invoke(display) ?: return null
        val type = info.javaClass
        val value = type.getField("brightness").getFloat(info)
        val minimum = type.getField("brightnessMinimum").getFloat(info)
        val maximum = type.getField("brightnessMaximum").getFloat(info)
        // Rejects non-finite or negative readings and an empty or inverted range, which would
        // divide by zero or give a meaningless ratio.
        if (listOf(value, minimum, maximum).any { !it.isFinite() } || value < 0f || maximum <= minimum) return null
        // Maps the value linearly onto 0–100. For example, value 0.3 with minimum 0.1 and maximum
        // 0.5 gives 0.2 / 0.4 = 0.5, so 50.0.
        return ((value - minimum).toDouble() / (maximum - minimum)).coerceIn(0.0, 1.0) * 100.0
    }

    /**
     * The setting defaults to -1 when absent, and that value or any unrecognised mode gives null.
     */
    fun autoBrightness(): Boolean? = when (
        Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1)
    ) {
        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL -> false
        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC -> true
        else -> null
    }

    private companion object {
        // Looked up reflectively since the method is not part of the public SDK.
        val brightnessInfoMethod: Method? by lazy {
            // Resolved once per process. When the method is absent, brightness() returns null.
            runCatching { Display::class.java.getMethod("getBrightnessInfo") }.getOrNull()
        }
    }
}
