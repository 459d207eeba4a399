package io.github.caldalin.nextep.framework

import android.graphics.Rect

/** Builds a WindowContainerTransaction and applies it through the window organizer controller. */
internal object WindowContainerTransactionCompat {
    /** Sets the bounds of the container behind [token]; an empty [bounds] clears its override. */
    fun applyTaskBounds(token: Any, bounds: Rect): Result<Unit> = runCatching {
        val tokenType = Class.forName("android.window.WindowContainerToken")
        val transactionType = Class.forName("android.window.WindowContainerTransaction")
        val transaction = transactionType.getConstructor().newInstance()
        transactionType.getMethod("setBounds", tokenType, Rect::class.java).invoke(transaction, token, bounds)
        val service = ActivityTaskManagerCompat.service()
        val controller = service.javaClass.getMethod("getWindowOrganizerController").invoke(service)
        controller.javaClass.getMethod("applyTransaction", transactionType).invoke(controller, transaction)
    }
}
