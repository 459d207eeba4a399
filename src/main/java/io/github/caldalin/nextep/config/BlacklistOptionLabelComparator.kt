/*
 * Orders blacklist options by label, ignoring case; lowercasing with Locale.ROOT keeps the order
 * the same on any device language.
 */
package io.github.caldalin.nextep.config

import java.util.Comparator
import java.util.Locale

class BlacklistOptionLabelComparator : Comparator<SettingsScreen.BlacklistOption> {
    override fun compare(left: SettingsScreen.BlacklistOption, right: SettingsScreen.BlacklistOption): Int =
        compareValues(left.label.lowercase(Locale.ROOT), right.label.lowercase(Locale.ROOT))
}
