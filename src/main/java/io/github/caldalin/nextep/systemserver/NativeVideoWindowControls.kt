package io.github.caldalin.nextep.systemserver

import android.os.ParcelFileDescriptor
import io.github.caldalin.nextep.workspace.BilibiliVideoResize
import io.github.caldalin.nextep.workspace.ControlAreaVideoButtonBounds
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Finds and presses a video window's own controls from system_server through its window client's
 * executeCommand, the view debug commands that every app window answers: DUMP writes the window's
 * view hierarchy, and INVOKE_METHOD calls a method on one of its views by its ClassName@hash name.
 * Each request runs on a worker thread, since the app answers on its own main thread.
 */
internal object NativeVideoWindowControls {
    enum class Action { CLOSE, TOGGLE_PLAYBACK, FULLSCREEN }

    /** The window holds no visible control for the action, or the app did not press it. */
    class NotInvokedException(message: String) : Exception(message)

    /** Ties requests to one embedding of a window; once closed, requests under it stop. */
    class ChromeLease {
        @Volatile
        private var closed = false

        val isOpen: Boolean get() = !closed

        fun close() {
            closed = true
        }
    }

    /**
     * The views that carry each control, by their ClassName@hash names, whether the window shows a
     * seek bar, and where its close control sits, which the control area's own close replaces.
     */
    data class Controls(
        val close: String? = null,
        val playbackToggle: String? = null,
        val fullscreen: String? = null,
        val seekable: Boolean = false,
        val replacedClose: ControlAreaVideoButtonBounds? = null,
    ) {
        /**
         * A window with a fullscreen control can return to its app. The bilibili player hides its
         * controls after a while, so once it has shown that control it still can.
         */
        fun canReturnToApp(packageName: String, previous: Boolean): Boolean =
            fullscreen != null || previous && packageName == BilibiliVideoResize.PACKAGE
    }

    private val worker = Executors.newSingleThreadExecutor { Thread(it, "NeXtepNativeControls").apply { isDaemon = true } }
    private val timeouts = Executors.newSingleThreadScheduledExecutor { Thread(it, "NeXtepNativeTimeout").apply { isDaemon = true } }
    private const val REPLY_TIMEOUT_MS = 3_000L

    fun request(
        action: Action,
        isCurrent: () -> Boolean,
        execute: (command: String, parameters: String, output: ParcelFileDescriptor?) -> Unit,
        onFinished: (Result<Unit>) -> Unit,
    ) {
        worker.execute {
            onFinished(runCatching {
                val controls = findControls(command(execute, "DUMP", "-1"))
                val target = when (action) {
                    Action.CLOSE -> controls.close
                    Action.TOGGLE_PLAYBACK -> controls.playbackToggle
                    Action.FULLSCREEN -> controls.fullscreen
                } ?: throw NotInvokedException("No visible $action control")
                check(isCurrent()) { "Video window changed before $action" }
                // The third parameter holds the method's arguments, a count of none.
                val reply = command(execute, "INVOKE_METHOD", "$target performClick AAAAAA==")
                // The window answers 1, or -1 and a message. It calls performClick and then fails to
                // cast its primitive result, so -1 alone does not mean that nothing was pressed;
                // only a failure before the call does.
                if (reply.lineSequence().firstOrNull()?.trim() != "1" && NOT_CALLED.any { it in reply }) {
                    throw NotInvokedException("$action control was not pressed: $reply")
                }
            })
        }
    }

    fun inspect(
        currentSource: () -> Boolean,
        execute: (command: String, parameters: String, output: ParcelFileDescriptor?) -> Unit,
        lease: ChromeLease,
        onResult: (Result<Controls>) -> Unit,
    ) {
        worker.execute {
            onResult(runCatching {
                check(lease.isOpen && currentSource()) { "Video window changed before inspection" }
                findControls(command(execute, "DUMP", "-1"))
            })
        }
    }

    /**
     * Reads a DUMP of a view hierarchy: one view a line, indented by depth, its ClassName@hash name
     * first and then name=length,value properties. Only visible views count, and the first
     * clickable view whose id or description names a control carries it; positions are relative
     * to the root.
     */
    fun findControls(hierarchy: String): Controls {
        var controls = Controls()
        val hidden = ArrayList<Boolean>()
        var root: IntArray? = null
        for (line in hierarchy.lines()) {
            val name = line.trimStart().substringBefore(' ')
            if ('@' !in name) continue
            val depth = line.length - line.trimStart().length
            val properties = properties(line.trimStart().substring(name.length))
            fun number(key: String) = properties[key]?.toFloatOrNull()?.toInt() ?: 0
            while (hidden.size > depth) hidden.removeAt(hidden.size - 1)
            val invisible = hidden.lastOrNull() == true || properties["getVisibility()"] != "VISIBLE"
            hidden += invisible
            val x = number("layout:getLocationOnScreen_x()")
            val y = number("layout:getLocationOnScreen_y()")
            val width = number("layout:getWidth()")
            val height = number("layout:getHeight()")
            if (depth == 0) root = intArrayOf(x, y, width, height)
            if (invisible || width <= 0 || height <= 0) continue
            if (name.substringBefore('@').endsWith("SeekBar")) controls = controls.copy(seekable = true)
            if (properties["isClickable()"] != "true") continue
            val label = listOfNotNull(properties["mID"], properties["accessibility:getContentDescription()"])
                .joinToString(" ").lowercase()
            controls = when {
                controls.close == null && CLOSE_WORDS.any { it in label } -> controls.copy(
                    close = name,
                    replacedClose = root?.let { (rootX, rootY, rootWidth, rootHeight) ->
                        ControlAreaVideoButtonBounds.decode(intArrayOf(x - rootX, y - rootY, width, height, rootWidth, rootHeight))
                    },
                )
                controls.fullscreen == null && FULLSCREEN_WORDS.any { it in label } -> controls.copy(fullscreen = name)
                controls.playbackToggle == null && PLAY_WORDS.any { it in label } -> controls.copy(playbackToggle = name)
                else -> controls
            }
        }
        return controls
    }

    /** Splits `name=length,value` properties, whose values may hold spaces. */
    private fun properties(text: String): Map<String, String> {
        val found = HashMap<String, String>()
        var index = 0
        while (index < text.length) {
            while (index < text.length && text[index] == ' ') index++
            val equals = text.indexOf('=', index)
            val comma = if (equals < 0) -1 else text.indexOf(',', equals)
            val length = if (comma < 0) null else text.substring(equals + 1, comma).toIntOrNull()
            if (length == null || comma + 1 + length > text.length) break
            found[text.substring(index, equals)] = text.substring(comma + 1, comma + 1 + length)
            index = comma + 1 + length
        }
        return found
    }

    /** Runs one command on the window and reads its whole reply, giving up after a while. */
    private fun command(
        execute: (String, String, ParcelFileDescriptor?) -> Unit,
        command: String,
        parameters: String,
    ): String {
        val (input, output) = ParcelFileDescriptor.createPipe()
        val timeout = timeouts.schedule({ runCatching { input.close() } }, REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        try {
            // The reading end is closed too when the command itself fails.
            ParcelFileDescriptor.AutoCloseInputStream(input).bufferedReader().use { reply ->
                output.use { execute(command, parameters, it) }
                return reply.readText()
            }
        } finally {
            timeout.cancel(false)
        }
    }

    private val NOT_CALLED = listOf("View not found", "No such method", "Missing parameter")
    private val CLOSE_WORDS = listOf("close", "关闭")
    private val FULLSCREEN_WORDS = listOf("full", "全屏")
    private val PLAY_WORDS = listOf("play", "pause", "播放", "暂停")
}
