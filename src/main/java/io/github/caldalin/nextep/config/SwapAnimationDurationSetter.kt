/*
 * Exposes the repository's swap animation duration setter as an (Int) -> Unit function.
 */
package io.github.caldalin.nextep.config

private class SwapAnimationDurationSetter(private val repository: SettingsRepository) :
    (Int) -> Unit by repository::setSwapAnimationDurationMs
