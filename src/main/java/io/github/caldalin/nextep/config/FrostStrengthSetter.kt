/*
 * Exposes the repository's frost strength setter as an (Int) -> Unit function.
 */
package io.github.caldalin.nextep.config

private class FrostStrengthSetter(private val repository: SettingsRepository) :
    (Int) -> Unit by repository::setFrostStrength
