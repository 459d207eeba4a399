/*
 * Formats log calls into one line under one tag: each public level method forwards to write, which
 * prefixes process id, thread name, feature and SDK level to the message and appends any
 * throwable's stack trace after a newline.
 */
package io.github.caldalin.nextep.logging

import android.os.Build
import android.os.Process
import android.util.Log

internal object NeXtepLog {
    private const val TAG = "NeXtep"

    fun debug(feature: String, message: String) = write(Log.DEBUG, feature, message, null)

    fun info(feature: String, message: String) = write(Log.INFO, feature, message, null)

    fun warn(feature: String, message: String, error: Throwable? = null) =
        write(Log.WARN, feature, message, error)

    fun error(feature: String, message: String, error: Throwable? = null) =
        write(Log.ERROR, feature, message, error)

    /**
     * The caller's priority goes straight to Log.println, so debug and info never carry a stack
     * trace.
     */
    private fun write(priority: Int, feature: String, message: String, error: Throwable?) {
        val context = buildString {
            append("pid=").append(Process.myPid())
            append(" thread=").append(Thread.currentThread().name)
            append(" feature=").append(feature)
            append(" sdk=").append(Build.VERSION.SDK_INT)
            append(" message=").append(message)
        }
        Log.println(
            priority,
            TAG,
            if (error == null) context else "$context\n${Log.getStackTraceString(error)}",
        )
    }
}
