/*
 * Exposes the repository's automatic video capture setter as a (Boolean) -> Unit function.
 */
package io.github.caldalin.nextep.config

private class AutomaticVideoCaptureSetter(private val repository: SettingsRepository) :
    (Boolean) -> Unit by repository::setAutomaticVideoCaptureEnabled
