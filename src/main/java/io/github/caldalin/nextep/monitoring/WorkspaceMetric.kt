/*
 * Lists every metric a control-panel monitor slot can show, each with a full label, a short label
 * and a stable string id. The companion resolves stored ids back to entries and turns any stored
 * slot list into exactly nine ids. That cleanup maps three earlier default layouts to the current
 * default. Otherwise it keeps only known ids, keeps only the first copy of each, and pads or cuts
 * the list so it lines up with the slot positions.
 */
package io.github.caldalin.nextep.monitoring

import io.github.caldalin.nextep.R

/** One value that can identify an optional control-panel monitor slot. */
enum class WorkspaceMetric(
    @param:androidx.annotation.StringRes val label: Int,
    @param:androidx.annotation.StringRes val compactLabel: Int = label,
    val id: String,
) {
    /**
     * Entries that pass only a label, such as this one, NETWORK, UPTIME, BRIGHTNESS and
     * AUTO_BRIGHTNESS, reuse it as their compact label. They must name the id argument because the
     * defaulted compactLabel is skipped.
     */
    BATTERY_LEVEL(R.string.energy_battery_level, id = "battery_level"),
    BATTERY_CYCLES(R.string.workspace_monitor_battery_cycles, R.string.workspace_monitor_short_battery_cycles, id = "battery_cycles"),
    BATTERY_TEMPERATURE(R.string.energy_battery_temperature, R.string.workspace_monitor_short_temperature, id = "battery_temperature"),
    TEMPERATURE_CHANGE(R.string.energy_temperature_change, R.string.workspace_monitor_short_temperature_change, id = "temperature_change"),
    CHARGE_STATE(R.string.energy_charge_state, R.string.workspace_monitor_short_charge_state, id = "charge_state"),
    BATTERY_VOLTAGE(R.string.energy_voltage, R.string.workspace_monitor_short_voltage, id = "battery_voltage"),
    BATTERY_CURRENT(R.string.energy_current, R.string.workspace_monitor_short_current, id = "battery_current"),
    BATTERY_POWER(R.string.energy_battery_power, R.string.workspace_monitor_short_battery_power, id = "battery_power"),
    AVERAGE_DISCHARGE(R.string.energy_average_discharge, R.string.workspace_monitor_short_average_discharge, id = "average_discharge"),
    THERMAL_STATUS(R.string.energy_thermal_status, R.string.workspace_monitor_short_thermal_status, id = "thermal_status"),
    POWER_SAVE(R.string.energy_power_save, R.string.workspace_monitor_short_power_save, id = "power_save"),
    NETWORK(R.string.workspace_monitor_network, id = "network"),
    WIFI_SIGNAL(R.string.workspace_monitor_wifi_signal, R.string.workspace_monitor_short_wifi_signal, id = "wifi_signal"),
    WIFI_CHANNEL(R.string.workspace_monitor_wifi_channel, R.string.workspace_monitor_short_wifi_channel, id = "wifi_channel"),
    WIFI_STANDARD(R.string.workspace_monitor_wifi_standard, R.string.workspace_monitor_short_wifi_standard, id = "wifi_standard"),
    WIFI_TX_LINK(R.string.workspace_monitor_wifi_tx_link, R.string.workspace_monitor_short_wifi_tx_link, id = "wifi_tx_link"),
    WIFI_RX_LINK(R.string.workspace_monitor_wifi_rx_link, R.string.workspace_monitor_short_wifi_rx_link, id = "wifi_rx_link"),
    CELL_SIGNAL(R.string.workspace_monitor_cell_signal, R.string.workspace_monitor_short_cell_signal, id = "cell_signal"),
    UPLOAD_SPEED(R.string.workspace_monitor_upload_speed, R.string.workspace_monitor_short_upload, id = "upload_speed"),
    DOWNLOAD_SPEED(R.string.workspace_monitor_download_speed, R.string.workspace_monitor_short_download, id = "download_speed"),
    TOTAL_UPLOAD(R.string.workspace_monitor_total_upload, R.string.workspace_monitor_short_total_upload, id = "total_upload"),
    TOTAL_DOWNLOAD(R.string.workspace_monitor_total_download, R.string.workspace_monitor_short_total_download, id = "total_download"),
    TOTAL_MOBILE(R.string.workspace_monitor_total_mobile, R.string.workspace_monitor_short_total_mobile, id = "total_mobile"),
    CPU_LOAD(R.string.workspace_monitor_cpu_load, R.string.workspace_monitor_short_cpu_load, id = "cpu_load"),
    CPU_FREQUENCY(R.string.workspace_monitor_cpu_frequency, R.string.workspace_monitor_short_cpu_frequency, id = "cpu_frequency"),
    CPU_TEMPERATURE(R.string.workspace_monitor_cpu_temperature, R.string.workspace_monitor_short_cpu_temperature, id = "cpu_temperature"),
    GPU_LOAD(R.string.workspace_monitor_gpu_load, R.string.workspace_monitor_short_gpu_load, id = "gpu_load"),
    GPU_FREQUENCY(R.string.workspace_monitor_gpu_frequency, R.string.workspace_monitor_short_gpu_frequency, id = "gpu_frequency"),
    GPU_TEMPERATURE(R.string.workspace_monitor_gpu_temperature, R.string.workspace_monitor_short_gpu_temperature, id = "gpu_temperature"),
    GPU_POWER(R.string.workspace_monitor_gpu_power, R.string.workspace_monitor_short_gpu_power, id = "gpu_power"),
    MEMORY(R.string.workspace_monitor_memory, R.string.workspace_monitor_short_memory, id = "memory"),
    FREE_STORAGE(R.string.workspace_monitor_free_storage, R.string.workspace_monitor_short_free_storage, id = "free_storage"),
    STORAGE_USAGE(R.string.workspace_monitor_storage_usage, R.string.workspace_monitor_short_storage_usage, id = "storage_usage"),
    UPTIME(R.string.workspace_monitor_uptime, id = "uptime"),
    BRIGHTNESS(R.string.workspace_monitor_brightness, id = "brightness"),
    AUTO_BRIGHTNESS(R.string.workspace_monitor_auto_brightness, id = "auto_brightness"),
    WORKSPACE_STATE(R.string.energy_workspace_state, R.string.workspace_monitor_short_workspace_state, id = "workspace_state"),
    SLOTS(R.string.energy_slots, R.string.workspace_monitor_short_slots, id = "slots"),
    SLOT_FRAMES(R.string.energy_slot_frames, R.string.workspace_monitor_short_slot_frames, id = "slot_frames"),
    TASK_QUERIES(R.string.energy_task_queries, R.string.workspace_monitor_short_task_queries, id = "task_queries"),
    PREVIEW_CAPTURES(R.string.energy_preview_captures, R.string.workspace_monitor_short_preview_captures, id = "preview_captures"),
    HOST_CPU(R.string.energy_host_cpu, R.string.workspace_monitor_short_host_cpu, id = "host_cpu");
    companion object {
        const val COLUMN_COUNT = 3
        /**
         * Every list returned by slots has exactly this many entries, whatever the length of its
         * input.
         */
        private const val SLOT_COUNT = 9
        /**
         * Lookup table for fromId and for the validity check in slots; with distinct ids each
         * entry has its own key.
         */
        private val byId = entries.associateBy { it.id }
        /**
         * Whole earlier default layouts in exact order. Some hold ids no entry carries, such as
         * "display_refresh", "device_power" or "battery_remaining", which slots would otherwise
         * blank. A stored list equal to one of these is swapped for the current defaults, while a
         * reordered or edited copy is not matched.
         */
        private val retiredDefaultSlots = setOf(
            listOf("upload_speed", "memory", "battery_temperature", "download_speed", "cpu_frequency", "battery_voltage", "display_refresh", "gpu_frequency", "battery_current"),
            listOf("upload_speed", "memory", "battery_temperature", "download_speed", "cpu_frequency", "cpu_load", "device_power", "gpu_frequency", "gpu_load"),
            listOf("upload_speed", "memory", "battery_temperature", "download_speed", "cpu_frequency", "cpu_load", "battery_remaining", "gpu_frequency", "gpu_load"),
        )
        /**
         * Kept as ids rather than entries so it can be returned directly from slots in place of a
         * stored list; it holds nine distinct known ids.
         */
        val defaultSlots =
            listOf(UPLOAD_SPEED, MEMORY, BATTERY_TEMPERATURE, DOWNLOAD_SPEED, CPU_FREQUENCY, CPU_LOAD, FREE_STORAGE, GPU_FREQUENCY, GPU_LOAD).map { it.id }

        /**
         * Returns null for any id that no entry carries, including the retired ids above.
         */
        fun fromId(id: String): WorkspaceMetric? = byId[id]

        /**
         * Example: ["cpu_load", "cpu_load", "bogus"] yields ["cpu_load", "", ""] followed by six
         * more empty strings. The repeat is blanked because it is already used, "bogus" is blanked
         * because byId lacks it, and missing positions are padded.
         */
        fun slots(ids: List<String>): List<String> {
            // Checked before filtering, so a retired layout is replaced whole instead of keeping
            // its still-valid ids and blanking the rest.
            if (ids in retiredDefaultSlots) return defaultSlots
            // Tracks ids already placed. add returns false on a repeat, so only the first
            // occurrence survives. Unknown ids never reach add because the membership test fails
            // first.
            val used = linkedSetOf<String>()
            // Index-driven so each id stays in its original position; input beyond nine items is
            // ignored and short input is filled with empty strings.
            return List(SLOT_COUNT) { index ->
                ids.getOrNull(index)?.takeIf { it in byId && used.add(it) }.orEmpty()
            }
        }
    }
}
