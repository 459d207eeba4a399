/*
 * Request origins; the broker receiver tags toggles and set requests with them.
 */
package io.github.caldalin.nextep.trigger

enum class TriggerSource {
    QUICK_SETTINGS_TILE,
    TOP_RIGHT_STATUS_BAR_GESTURE,
    SYSTEM_RECOVERY,
}
