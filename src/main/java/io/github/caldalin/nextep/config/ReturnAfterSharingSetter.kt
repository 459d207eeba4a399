/*
 * Exposes the repository's return-after-sharing setter as a (Boolean) -> Unit function.
 */
package io.github.caldalin.nextep.config

private class ReturnAfterSharingSetter(private val repository: SettingsRepository) :
    (Boolean) -> Unit by repository::setReturnAfterSharingEnabled
