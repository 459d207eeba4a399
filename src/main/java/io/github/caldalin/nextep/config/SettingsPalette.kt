package io.github.caldalin.nextep.config

import android.content.Context
import android.content.res.Configuration

/** Text and surface colours of the settings screen, for the light and the dark theme. */
internal object SettingsPalette {
    private fun night(context: Context) =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    fun text(context: Context): Int = if (night(context)) 0xFFF2F2F2.toInt() else 0xFF1C1C1E.toInt()

    fun secondary(context: Context): Int = if (night(context)) 0xFFB0B0B5.toInt() else 0xFF5F5F66.toInt()

    fun container(context: Context): Int = if (night(context)) 0xFF2C2C30.toInt() else 0xFFE6E6EB.toInt()
}
