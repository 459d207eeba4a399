/*
 * Exposes the repository's auto-minimize setter as a (Boolean) -> Unit function.
 */
package io.github.caldalin.nextep.config

private class AutoMinimizeMainOnTopAppSwitchSetter(private val repository: SettingsRepository) :
    (Boolean) -> Unit by repository::setAutoMinimizeMainOnTopAppSwitch
