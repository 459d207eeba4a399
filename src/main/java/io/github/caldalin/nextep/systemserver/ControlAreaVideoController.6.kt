/*
 * Builds descriptions of visible video surfaces from window-manager containers read through
 * reflection, and decides which packages count as video apps. A container yields a Source only
 * when its surface control is valid, it has visible windows and its bounds exceed one pixel on
 * each side; pinned tasks may use the owner's activity surface instead. Package checks combine two
 * fixed names, packages with playing or paused media sessions, and a cached category lookup run on
 * the main handler. While the host is active, a runnable re-posts itself every second to refresh
 * media sessions, publish them through volatile fields and request a traversal under the window
 * lock.
 */
package io.github.caldalin.nextep.systemserver

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Rect
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.view.SurfaceControl
import android.view.WindowManager
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Consumer

// Window and media-session discovery, the video package lookup, and the media refresh cycle.
internal object ControlAreaVideoController {
    private var context: Context? = null
    private var embedded: Embedded? = null
    private var host: Host? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Cached category results: absent means not yet checked, false means checked and not video,
     * including a failed lookup, which is never retried.
     */
    private val videoPackages = ConcurrentHashMap<String, Boolean>()
    /**
     * Packages whose lookup is posted but not finished, so each package is queued at most once at
     * a time.
     */
    private val packageQueries = ConcurrentHashMap.newKeySet<String>()
    /**
     * Both volatile sets are replaced whole by the refresh, so readers on other threads see either
     * the old or the new snapshot.
     */
    @Volatile private var mediaPackages = emptySet<String>()
    @Volatile private var mediaPlayback = emptyList<Playback>()

    /**
     * One runnable instance is re-posted on every cycle.
     */
    private val mediaRefresh = Runnable { pollMediaPackages() }

    /**
     * Tasks report bounds through getBounds and other containers through getFrame; any failed step
     * returns null.
     */
    private fun source(
        container: Any,
        owner: String,
        pip: Boolean,
        task: Boolean,
        windows: List<Any>,
    ): Source? {
        val control = ControlVideoReflect.call(container, "getSurfaceControl") as? SurfaceControl ?: return null
        if (!control.isValid || windows.isEmpty()) return null
        val bounds =
            (ControlVideoReflect.call(container, if (task) "getBounds" else "getFrame") as? Rect)
                ?.let(::Rect) ?: return null
        // A 1x720 frame, for example, is rejected.
        if (bounds.width() <= 1 || bounds.height() <= 1) return null
        // The content is protected if any single window is secure-locked or carries FLAG_SECURE.
        val protectedContent =
            windows.any { window ->
                ControlVideoReflect.call(window, "isSecureLocked") == true ||
                    ((attrs(window)?.flags ?: 0) and WindowManager.LayoutParams.FLAG_SECURE) != 0
            }
        // This takes the uid of the first window that exposes one as an Int, and is null if none
        // does.
        val ownerUid = windows.firstNotNullOfOrNull { ControlVideoReflect.field(it, "mOwnerUid") as? Int }
        if (pip) {
            // In pinned mode the owner's base application window leads to the activity surface.
            val record =
                windows.firstNotNullOfOrNull { window ->
                    if (
                        attrs(window)?.packageName == owner &&
                            attrs(window)?.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION
                    ) {
                        ControlVideoReflect.field(window, "mActivityRecord")
                    } else {
                        null
                    }
                }
            val surface = record?.let { ControlVideoReflect.call(it, "getSurfaceControl") as? SurfaceControl }
            // The activity surface is used only when it is valid and differs from the container's;
            // otherwise the code falls through to the container's own surface.
            if (record != null && surface != null && surface.isValid && !sameSurface(control, surface)) {
                return Source(container, record, surface, control, owner, pip, task, bounds, windows, protectedContent, ownerUid)
            }
        }
        // Here the container is its own surface owner, so inTransition(source) checks it only
        // once.
        return Source(container, container, control, null, owner, pip, task, bounds, windows, protectedContent, ownerUid)
    }

    private fun windows(container: Any): List<Any> {
        // This keeps only visible windows, in the order forAllWindows visits them.
        val list = ArrayList<Any>()
        ControlVideoReflect.call(
            container,
            "forAllWindows",
            Consumer<Any> { window -> if (visible(window)) list.add(window) },
            true,
        )
        return list
    }

    private fun attrs(window: Any): WindowManager.LayoutParams? =
        ControlVideoReflect.field(window, "mAttrs") as? WindowManager.LayoutParams

    /**
     * A requested visibility also counts, so windows that are still becoming visible are included.
     */
    private fun visible(container: Any): Boolean =
        ControlVideoReflect.call(container, "isVisible") == true ||
            ControlVideoReflect.call(container, "isVisibleRequested") == true

    // Windowing mode 2 is the pinned mode.
    private fun isPip(task: Any): Boolean =
        ControlVideoReflect.call(task, "inPinnedWindowingMode") == true ||
            ControlVideoReflect.call(task, "getWindowingMode") == 2

    private fun inTransition(container: Any): Boolean =
        ControlVideoReflect.call(container, "inTransition") == true ||
            (ControlVideoReflect.call(container, "getAnimationLeash") as? SurfaceControl)?.isValid == true

    private fun inTransition(source: Source): Boolean =
        inTransition(source.container) ||
            source.surfaceOwner !== source.container && inTransition(source.surfaceOwner)

    /**
     * This prefers a valid animation leash, then the parent surface control, then the surface
     * control of the parent container.
     */
    private fun nativeParent(container: Any): SurfaceControl? =
        (ControlVideoReflect.call(container, "getAnimationLeash") as? SurfaceControl)?.takeIf { it.isValid }
            ?: ControlVideoReflect.call(container, "getParentSurfaceControl") as? SurfaceControl
            ?: ControlVideoReflect.call(container, "getParent")?.let { parent ->
                ControlVideoReflect.call(parent, "getSurfaceControl") as? SurfaceControl
            }

    private fun newDock(parent: SurfaceControl): SurfaceControl {
        val builder = Class.forName("android.view.SurfaceControl\$Builder").getDeclaredConstructor().newInstance()
        ControlVideoReflect.callRequired(builder, "setName", "NeXtep-ControlVideo-Dock")
        ControlVideoReflect.callRequired(builder, "setContainerLayer")
        ControlVideoReflect.callRequired(builder, "setParent", parent)
        // checkNotNull throws IllegalStateException if build returns anything other than a
        // SurfaceControl.
        return checkNotNull(ControlVideoReflect.callRequired(builder, "build") as? SurfaceControl)
    }

    /**
     * For an unknown package "x", the first call returns false and queues a lookup. If the handler
     * finds CATEGORY_VIDEO, true is cached and the traversal it requests lets the next call return
     * true.
     */
    private fun videoPackage(packageName: String): Boolean {
        if (packageName in setOf("tv.danmaku.bili", "com.phoenix.read") || packageName in mediaPackages) return true
        if (videoPackages[packageName] == true) return true
        // Unknown packages are looked up once, off the caller, by their application category.
        if (!videoPackages.containsKey(packageName) && packageQueries.add(packageName)) {
            handler.post {
                videoPackages[packageName] =
                    runCatching {
                        context?.packageManager?.getApplicationInfo(packageName, 0)?.category ==
                            ApplicationInfo.CATEGORY_VIDEO
                    }.getOrDefault(false)
                packageQueries.remove(packageName)
                // This triggers a new traversal so callers can ask again now that the answer is
                // cached.
                withWindowLock { requestTraversal() }
            }
        }
        return false
    }

    private fun pollMediaPackages() {
        // The finally block reschedules even if the refresh throws. Polling stops on its own once
        // the host is no longer active.
        try {
            refreshMediaPackages()
        } finally {
            withWindowLock {
                if (host?.active == true) handler.postDelayed(mediaRefresh, 1_000L)
            }
        }
    }

    private fun refreshMediaPackages() {
        val context = this.context ?: return
        // The host session and embedded source are snapshotted under the lock, and sessions are
        // then queried outside it.
        val (session, source) =
            withWindowLock {
                host?.takeIf { it.active }?.let { it.session to embedded?.source }
            } ?: return
        // This is null when the service is missing or the query throws, which also suppresses the
        // fallback.
        val sessions =
            runCatching {
                context.getSystemService(MediaSessionManager::class.java)
                    ?.getActiveSessions(null)
                    ?.mapNotNull { readPlayback(it) }
            }.getOrNull()
        val ownerUid = source?.ownerUid
        // Falls back to the source owner's recorded session tokens when no active session matches it.
        val fallback =
            if (source != null && ownerUid != null && sessions != null) {
                if (sessions.any { it.matches(source) }) {
                    emptyList()
                } else {
                    ControlAreaVideoMediaSessions.tokensFor(source.packageName, ownerUid)
                        .mapNotNull { token ->
                            runCatching { readPlayback(MediaController(context, token)) }.getOrNull()
                        }
                        .filter {
                            it.matches(source) &&
                                (it.playing || it.state.state == PlaybackState.STATE_PAUSED)
                        }
                }
            } else {
                emptyList()
            }
        // Only active sessions that are playing or paused name packages; fallback entries never
        // do.
        val packages =
            sessions.orEmpty()
                .filter { it.playing || it.state.state == PlaybackState.STATE_PAUSED }
                .map { it.packageName }
                .toSet()
        withWindowLock {
            // Results are dropped if the host changed session or went inactive during the query.
            if (host?.session == session && host?.active == true) {
                // This keeps all active sessions regardless of state, followed by any fallback
                // entries.
                mediaPlayback = sessions.orEmpty() + fallback
                mediaPackages = packages
                requestTraversal()
            }
        }
        // This runs after every completed refresh, even when the write above was skipped.
        probeNativePlayback()
    }

    /**
     * This returns null when there is no playback state or any step throws. A missing or negative
     * duration becomes 0, a blank media id becomes null, and the uid is null if the token gives no
     * Int.
     */
    private fun readPlayback(controller: MediaController): Playback? =
        runCatching {
            val state = controller.playbackState ?: return@runCatching null
            val metadata = runCatching { controller.metadata }.getOrNull()
            val duration = (metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L).coerceAtLeast(0L)
            val uid = ControlVideoReflect.call(controller.sessionToken, "getUid") as? Int
            val mediaId = metadata?.getString(MediaMetadata.METADATA_KEY_MEDIA_ID)?.takeIf { it.isNotBlank() }
            Playback(controller, controller.packageName, uid, state, duration, mediaId)
        }.getOrNull()

    /**
     * This returns false for blank names and for the three listed packages.
     */
    private fun externalPackage(packageName: String): Boolean =
        packageName.isNotBlank() &&
            packageName !in setOf("android", "com.android.systemui", "io.github.example.nextep")

    /**
     * This returns false when the second surface is null or either surface is invalid. Otherwise
     * it checks identity first, then isSameSurface.
     */
    private fun sameSurface(first: SurfaceControl, second: SurfaceControl?): Boolean =
        second != null && first.isValid && second.isValid &&
            (first === second || ControlVideoReflect.call(first, "isSameSurface", second) == true)
}
