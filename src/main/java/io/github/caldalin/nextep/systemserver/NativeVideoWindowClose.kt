/*
 * Forwards native video window close requests to NativeVideoWindowControls with the CLOSE action,
 * and returns the close control found in a hierarchy string.
 */
package io.github.caldalin.nextep.systemserver

import android.os.ParcelFileDescriptor

/** Requests the close action of a native video window. */
internal object NativeVideoWindowClose {
    fun request(
        isCurrent: () -> Boolean,
        execute: (command: String, errorMessage: String, expected: ParcelFileDescriptor?) -> Unit,
        onFinished: (Result<Unit>) -> Unit,
    ) = NativeVideoWindowControls.request(NativeVideoWindowControls.Action.CLOSE, isCurrent, execute, onFinished)

    internal fun findCloseTarget(hierarchy: String): String? =
        NativeVideoWindowControls.findControls(hierarchy).close
}
