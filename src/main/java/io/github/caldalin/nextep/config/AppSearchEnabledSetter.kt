/*
 * Exposes the repository's app-search setter as a (Boolean) -> Unit function.
 */
package io.github.caldalin.nextep.config

private class AppSearchEnabledSetter(private val repository: SettingsRepository) :
    (Boolean) -> Unit by repository::setAppSearchEnabled
