/*
 * Exposes the repository's navigation buttons setter as a (Boolean) -> Unit function.
 */
package io.github.caldalin.nextep.config

private class NavigationButtonsSetter(private val repository: SettingsRepository) :
    (Boolean) -> Unit by repository::setNavigationButtonsEnabled
