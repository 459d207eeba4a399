/*
 * Exposes the repository's drag-share blocking setter as a (Boolean) -> Unit function.
 */
package io.github.caldalin.nextep.config

private class BlockSystemDragShareSetter(private val repository: SettingsRepository) :
    (Boolean) -> Unit by repository::setBlockSystemDragShareEnabled
