/*
 * Resizes a floating mini-player window to a size sent over a Messenger, and puts the native size
 * back when the video texture does not follow. `connect` sends READY with a reply Messenger.
 * `handleMessage` then takes sizes in FIT and FILL messages and schedules `resizeWindow`, which
 * records the native geometry once, applies the target from `BilibiliVideoResize.target` and
 * schedules `checkResult` to verify the texture. Every failure path ends in `stop`, which removes
 * callbacks and listeners and restores the size where allowed. The companion `active` lets only
 * one instance at a time drive a window.
 */
package io.github.caldalin.nextep.bilibili

import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.view.TextureView
import android.view.View
import android.view.View.OnAttachStateChangeListener
import android.view.View.OnLayoutChangeListener
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.workspace.BilibiliVideoResize
import io.github.caldalin.nextep.workspace.BilibiliVideoResize.Size

/**
 * A Handler on the main looper, so messages, posted runnables and listener callbacks all run on
 * the UI thread and do not race on the mutable fields.
 */
class BilibiliVideoWindow(
    private val root: View,
    private val token: IBinder,
) : Handler(Looper.getMainLooper()), OnAttachStateChangeListener {
    /**
     * Geometry recorded before the first change: layout width and height (height may be
     * WRAP_CONTENT), the texture size, and the textures of that size that `checkResult` later
     * verifies.
     */
    private data class Native(
        val width: Int,
        val height: Int,
        val texture: Size,
        val views: List<TextureView>,
    )

    private var panel = Size(0, 0)
    /**
     * The target last applied; null means no resize is in effect, which disables the layout
     * listener and `checkResult`.
     */
    private var expected: Size? = null
    private var original: Native? = null
    /**
     * The exact LayoutParams instance passed to `update`; `ownsSize` compares by identity, so
     * params replaced by any other writer end ownership.
     */
    private var applied: LayoutParams? = null
    private var fill = false
    private var attempts = 0
    /**
     * Never reset, so a stopped instance ignores all later messages and a new instance is needed.
     */
    private var closed = false

    private val resize = Runnable {
        runCatching { resizeWindow() }.onFailure {
            NeXtepLog.warn("bilibili_video", "Using native mini-player size", it)
            stop()
        }
    }

    /**
     * Passes only if the window is still owned, still has our size, is not secure, and at least
     * one attached, visible recorded texture exists and all such textures are available and match
     * the target.
     */
    private val checkResult = Runnable {
        expected?.let { size ->
            val applied = runCatching {
                val params = root.layoutParams as? LayoutParams
                params != null && ownsWindow() && ownsSize(params) &&
                    (params.flags and LayoutParams.FLAG_SECURE) == 0 &&
                    original?.views.orEmpty().filter { it.isAttachedToWindow && it.isShown }.let { views ->
                        views.isNotEmpty() &&
                            views.all { it.isAvailable && size.matches(it.width, it.height) }
                    }
            }.getOrDefault(false)

            if (applied) NeXtepLog.info("bilibili_video", "Mini-player texture resized to $size")
            else {
                NeXtepLog.info("bilibili_video", "Texture did not follow the window, restoring native size")
                stop()
            }
        }
    }

    /**
     * Reruns the check 350 ms after the last size change; posting again after each removal
     * debounces a burst of layouts into one check.
     */
    private val layoutListener = OnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
        if (
            expected != null &&
            (right - left != oldRight - oldLeft ||
                bottom - top != oldBottom - oldTop)
        ) {
            removeCallbacks(checkResult)
            postDelayed(checkResult, 350L)
        }
    }

    fun connect(channel: Messenger) {
        channel.send(Message.obtain(null, BilibiliVideoResize.READY).apply { replyTo = Messenger(this@BilibiliVideoWindow) })
    }

    override fun handleMessage(msg: Message) {
        // Drops messages unless they come from the system UID.
        if (closed || msg.sendingUid != Process.SYSTEM_UID) return
        when (msg.what) {
            // FIT and FILL both carry the panel size in arg1 and arg2; FILL also turns on fill.
            BilibiliVideoResize.FIT, BilibiliVideoResize.FILL -> {
                // The root now belongs to another window, so its params are not ours to restore.
                if (root.windowToken !== token) {
                    stop(restoreSize = false)
                    return
                }
                // Taking ownership stops the previous owner, restoring its size, and registers the
                // listeners only once per instance.
                if (active !== this@BilibiliVideoWindow) {
                    active?.stop()
                    active = this@BilibiliVideoWindow
                    root.addOnAttachStateChangeListener(this@BilibiliVideoWindow)
                    root.addOnLayoutChangeListener(layoutListener)
                }
                panel = Size(msg.arg1, msg.arg2)
                fill = msg.what == BilibiliVideoResize.FILL
                attempts = 0
                removeCallbacks(checkResult)
                removeCallbacks(resize)
                // Messages arriving within 120 ms collapse into one resize that uses the latest
                // panel.
                postDelayed(resize, 120L)
            }
            BilibiliVideoResize.RELEASE -> stop()
        }
    }

    private fun resizeWindow() {
        val params = root.layoutParams as? LayoutParams ?: run {
            stop()
            return
        }
        // Only application-overlay, non-secure windows with a positive width and a positive or
        // WRAP_CONTENT height are resized.
        if (
            !ownsWindow() ||
            params.type != LayoutParams.TYPE_APPLICATION_OVERLAY ||
            (params.flags and LayoutParams.FLAG_SECURE) != 0 ||
            params.width <= 0 ||
            (params.height <= 0 && params.height != LayoutParams.WRAP_CONTENT)
        ) {
            stop()
            return
        }
        val currentApplied = applied
        // A size applied earlier that is no longer in place means something else changed the
        // window, so this instance gives up.
        if (currentApplied != null && !ownsSize(params)) {
            stop()
            return
        }

        if (original == null) {
            val textures = playerTextures()
            val texture = textures.maxByOrNull { it.height }
            // Wait for the player texture and the window width to settle before recording the native geometry.
            if (texture == null || root.width != params.width) {
                // Attempts 1 to 3 retry after 180 ms; the fourth failure stops, so waiting lasts
                // at most about 120 + 3 × 180 ms.
                if (++attempts < 4) postDelayed(resize, 180L) else stop()
                return
            }
            val size = Size(texture.width, texture.height)
            // A fixed-height window must exactly match the texture; WRAP_CONTENT windows skip this
            // check.
            if (params.height > 0 && !size.matches(root.width, root.height)) {
                stop()
                return
            }
            original = Native(
                width = params.width,
                height = params.height,
                texture = size,
                views = textures.filter { size.matches(it.width, it.height) },
            )
        }
        // A null target means no resize is wanted: the native size comes back, but the instance
        // stays open for later messages.
        val target = BilibiliVideoResize.target(checkNotNull(original).texture, panel, fill) ?: run {
            restore()
            return
        }
        // An unchanged target only re-verifies.
        if (target == expected) {
            postDelayed(checkResult, 350L)
            return
        }

        // A fresh object keeps the identity check in `ownsSize` meaningful; a WRAP_CONTENT height
        // is left as is, which `ownsSize` expects.
        val next = LayoutParams().also { it.copyFrom(params); it.width = target.width }
        if (params.height > 0) next.height = target.height
        val previousExpected = expected
        applied = next
        expected = target
        try {
            update(next)
        } catch (error: RuntimeException) {
            // Rolls back only when the window still holds the previous params, then rethrows so
            // `resize` logs the error and stops.
            if (root.layoutParams === currentApplied) {
                applied = currentApplied
                expected = previousExpected
            }
            throw error
        }
        // Verify that the texture followed the window before keeping the new size.
        postDelayed(checkResult, 350L)
    }

    /**
     * Walks the whole hierarchy depth-first, collecting textures as wide as the root with a height
     * from 2 up to the root height. It returns them only if one of the listed controller classes
     * was seen, otherwise an empty list.
     */
    private fun playerTextures(): List<TextureView> {
        var controller = false
        val textures = mutableListOf<TextureView>()

        fun walk(view: View) {
            val name = view.javaClass.name
            if (
                name.endsWith(".MiniPlayerOutsideControl") ||
                name.endsWith(".UgcMiniPlayerFullScreenWidget") ||
                name == "com.bilibili.bililive.room.roomplayer.window.view.WindowRootConstraintLayout"
            ) {
                controller = true
            }
            if (
                view is TextureView &&
                view.isAvailable &&
                view.isShown &&
                view.width == root.width &&
                view.height > 1 &&
                view.height <= root.height
            ) textures += view
            if (view is ViewGroup) repeat(view.childCount) { view.getChildAt(it)?.let(::walk) }
        }

        walk(root)
        return if (controller) textures else emptyList()
    }

    private fun ownsWindow(): Boolean = !closed && active === this && root.windowToken === token

    private fun ownsSize(params: LayoutParams): Boolean {
        val expected = expected ?: return false
        // For a native WRAP_CONTENT height, the height in place must still be WRAP_CONTENT instead
        // of the target height.
        return params === applied &&
            params.width == expected.width &&
            params.height == (if (original?.height == LayoutParams.WRAP_CONTENT) LayoutParams.WRAP_CONTENT else expected.height)
    }

    private fun update(params: LayoutParams) {
        checkNotNull(root.context.getSystemService(WindowManager::class.java)).updateViewLayout(root, params)
    }

    /**
     * Writes the native size back only while this instance still owns the window and its size, but
     * always clears the state so a later resize records the geometry again.
     */
    private fun restore() {
        val params = root.layoutParams as? LayoutParams
        val native = original
        if (params == null || native == null) return
        if (ownsWindow() && ownsSize(params)) {
            val restored = LayoutParams().also { it.copyFrom(params); it.width = native.width; it.height = native.height }
            update(restored)
        }
        expected = null
        applied = null
        original = null
    }

    private fun stop(restoreSize: Boolean = true) {
        if (closed) return
        // Pending runnables are cleared first so none runs after teardown; `closed` is set only
        // after `restore`, because `ownsWindow` requires it to be false.
        removeCallbacksAndMessages(null)
        root.removeOnLayoutChangeListener(layoutListener)
        if (restoreSize) runCatching { restore() }.onFailure {
            NeXtepLog.warn("bilibili_video", "Mini-player restore failed", it)
        }
        closed = true
        if (active === this) active = null
        root.removeOnAttachStateChangeListener(this)
    }

    /**
     * The window is gone, so there is nothing to restore.
     */
    override fun onViewDetachedFromWindow(v: View) = stop(restoreSize = false)

    override fun onViewAttachedToWindow(v: View) = Unit

    /**
     * Shared by every instance in the process.
     */
    private companion object { var active: BilibiliVideoWindow? = null }
}
