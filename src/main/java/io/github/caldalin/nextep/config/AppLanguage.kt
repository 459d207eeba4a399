package io.github.caldalin.nextep.config

import android.content.Context
import java.util.Locale

/**
 * Texts of the module in the language of the device. The module's views also run inside SystemUI,
 * whose own resources lack them, so the strings are read from the module's package.
 */
internal object AppLanguage {
    private const val MODULE_PACKAGE = "io.github.caldalin.nextep"

    fun string(context: Context, id: Int, vararg args: Any): String {
        val module = if (context.packageName == MODULE_PACKAGE) context
        else context.createPackageContext(MODULE_PACKAGE, 0)
        return if (args.isEmpty()) module.getString(id) else module.getString(id, *args)
    }

    fun locale(context: Context): Locale = context.resources.configuration.locales[0]
}
