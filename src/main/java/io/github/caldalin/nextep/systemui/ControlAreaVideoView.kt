/*
 * Hosts a video picture supplied through ControlAreaVideoContract inside a rotatable, page-cropped
 * panel. It publishes a container SurfaceControl, parented under its SurfaceView's surface,
 * together with the viewport size and UI flags. It then renders whatever state the remote side
 * broadcasts back under the matching session Binder. Capture is requested by a button or by a
 * main-thread timer, and ControlAreaVideoCapturePolicy paces it. Embedded video gets auto-hiding
 * overlay controls for playback, sizing, seeking, returning and closing. Before a published host
 * surface is dropped, the remote side is asked to release it with the release token. If that
 * release is not confirmed, the surface is quarantined and a fresh session replaces the old one.
 */
package io.github.caldalin.nextep.systemui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Region
import android.graphics.drawable.GradientDrawable
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.SurfaceControl
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import io.github.caldalin.nextep.R
import io.github.caldalin.nextep.config.AppLanguage
import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.workspace.ControlAreaVideoContract
import io.github.caldalin.nextep.workspace.ControlAreaVideoGeometry
import io.github.caldalin.nextep.workspace.ControlAreaVideoState
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * onStateChanged receives every state this view adopts, whether it was received, un-embedded
 * locally or reset. onReleaseRequested runs after a release command, even if sending it failed.
 * canAutomaticallyCapture is checked when the timer fires; while it returns false, the capture is
 * pushed back by at least 150 ms.
 */
class ControlAreaVideoView(
    context: Context,
    private val onStateChanged: (ControlAreaVideoState) -> Unit,
    private val onReleaseRequested: () -> Unit,
    private val canAutomaticallyCapture: () -> Boolean = { true },
) : FrameLayout(context), SurfaceHolder.Callback {
    // Identity under which the host is published and commands are sent; broadcasts carrying any
    // other session are dropped. It is replaced only when a host surface is quarantined, so
    // replies to the old publication stop matching.
    private var session: IBinder = Binder()
    // Taken from the latest broadcast that carries one; a broadcast without a token keeps the
    // previous one. It is required for capture, immediate release and docked PiP, and is cleared
    // on quarantine.
    private var releaseToken: IBinder? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var workspaceVisible = false
    private var locked = false
    // Tracks the SurfaceHolder callbacks; publishing a real host and capturing both require it.
    private var surfaceReady = false
    // Fill instead of fit, toggled by the sizing button and forced back to fit when a new source
    // id arrives.
    private var fillViewport = false
    // Last positive source id seen, so fill mode is reset once per new source rather than on every
    // broadcast.
    private var sizingSourceId = 0L
    // Only the sign matters for control placement and coordinate mapping: positive, negative and
    // zero each select a different mapping.
    private var panelRotation = 0f
    // Container layer published to the remote side; surfaceParent is the SurfaceView surface it
    // was built under.
    private var hostSurface: SurfaceControl? = null
    private var surfaceParent: SurfaceControl? = null
    // Becomes false once a geometry transaction throws and stays false until a new host is built,
    // which blocks capture and makes geometry updates fail.
    private var hostGeometrySupported = true
    private var receiverRegistered = false
    private var pageActive = false
    // Set when a capture command is sent; a broadcast's embedded flag is honoured only while this
    // is true.
    private var captureRequested = false
    // True once the remote side acknowledged an immediate release, so teardown does not ask again.
    private var releaseConfirmed = false
    // Set when capture is requested and cleared after a confirmed release or a docked PiP
    // hand-off; while true, teardown without a token or a confirmed release leads to quarantine.
    private var remoteMayOwnSource = false
    private var automaticCaptureEnabled = false
    private var automaticCaptureScheduled = false
    // Uptime millisecond time of the pending automatic capture; it is compared together with
    // automaticCaptureSourceId to decide whether a new schedule replaces the old one.
    private var automaticCaptureAt = 0L
    private var automaticCaptureSourceId = 0L
    private val capturePolicy = ControlAreaVideoCapturePolicy()
    // When the gate refuses, the runnable reschedules instead of capturing; requestCapture then
    // still applies all the capture checks.
    private val automaticCapture = Runnable {
        automaticCaptureScheduled = false
        if (!canAutomaticallyCapture()) {
            scheduleAutomaticCapture()
            return@Runnable
        }
        requestCapture(automatic = true)
    }
    // Horizontal slice of this view still visible on the current page; it serves both as the
    // view's clipBounds and as the clip of every viewport computation.
    private val pageCrop = Rect()
    // Resolved reflectively on first use. Any lookup failure surfaces inside updateHostGeometry's
    // runCatching and disables host geometry.
    private val surfaceMatrixMethod by lazy {
        SurfaceControl.Transaction::class.java.getMethod(
            "setMatrix",
            SurfaceControl::class.java,
            Float::class.javaPrimitiveType,
            Float::class.javaPrimitiveType,
            Float::class.javaPrimitiveType,
            Float::class.javaPrimitiveType,
        )
    }
    private var nativeInputAvailable = false
    private var controlsVisible = false
    private val hideControls = Runnable { setControlsVisible(false) }
    // onDown returns true so the detector keeps receiving the gesture; a single tap goes through
    // performClick, which toggles the overlay.
    private val controlTapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(event: MotionEvent): Boolean = true

        override fun onSingleTapUp(event: MotionEvent): Boolean = performClick()
    })
    private var state = ControlAreaVideoState()
    // The translucent surface stays in the layout but is fully transparent until the state is
    // embedded, so the empty content shows instead.
    private val surfaceView = SurfaceView(context).apply {
        holder.setFormat(PixelFormat.TRANSLUCENT)
        holder.addCallback(this@ControlAreaVideoView)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val titleView = TextView(context).apply {
        textSize = 16f
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
    }
    private val hintView = TextView(context).apply {
        textSize = 12f
        setTextColor(Color.rgb(212, 222, 232))
        gravity = Gravity.CENTER
        setPadding(dp(16), dp(3), dp(16), dp(6))
    }
    private val captureButton = actionButton().apply {
        setOnClickListener { captureVideo() }
    }
    private val playbackButton = VideoGlassButton(context, VideoGlassButton.Icon.PAUSE).apply {
        setOnClickListener { changePlayback() }
    }
    // Toggling re-renders the icon and republishes, because the fill flag is part of the host
    // publication.
    private val sizingButton = VideoGlassButton(context, VideoGlassButton.Icon.FILL).apply {
        setOnClickListener {
            if (!canShowControls()) return@setOnClickListener
            fillViewport = !fillViewport
            renderState()
            refreshHost()
            scheduleControlsHide()
        }
    }
    private val releaseButton = VideoGlassButton(context, VideoGlassButton.Icon.RETURN).apply {
        setOnClickListener { releaseVideo() }
    }
    private val closeButton = VideoGlassButton(context, VideoGlassButton.Icon.CLOSE).apply {
        setOnClickListener { closeVideo() }
    }
    // Controls are hidden only if the fullscreen command was sent without throwing.
    private val returnToAppButton = VideoGlassButton(context, VideoGlassButton.Icon.OPEN_PLAYER).apply {
        setOnClickListener {
            if (!canShowControls() || !state.canReturnToApp) return@setOnClickListener
            runCatching {
                ControlAreaVideoContract.sendCommand(context, session, ControlAreaVideoContract.COMMAND_FULLSCREEN, state.sourceId)
                setControlsVisible(false)
            }.onFailure { error ->
                NeXtepLog.warn("control_video", "Return to player request failed", error)
            }
        }
    }
    // Buttons share width equally; onMeasure later fixes the row's exact width from the count of
    // visible buttons.
    private val videoControls = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        listOf(playbackButton, sizingButton, returnToAppButton, releaseButton, closeButton).forEach { button ->
            addView(button, LinearLayout.LayoutParams(0, dp(48), 1f))
        }
    }
    private val controlsButton = VideoGlassButton(context, VideoGlassButton.Icon.MORE).apply {
        setOnClickListener { setControlsVisible(true) }
    }
    // A seek is sent only if the snapshot taken when scrubbing started still matches the current
    // session, source and media session token. If the source changed mid-drag, the seek is
    // dropped, and the expected duration and media id travel with it for the remote side to check.
    private val progressControls = ControlAreaVideoProgressView(
        context,
        onSeek = { snapshot, positionMs ->
            if (canShowControls() &&
                snapshot.session == session &&
                snapshot.sourceId == state.sourceId &&
                snapshot.mediaSessionToken == state.mediaSessionToken
            ) {
                runCatching {
                    ControlAreaVideoContract.sendCommand(
                        context,
                        session,
                        command = ControlAreaVideoContract.COMMAND_SEEK,
                        sourceId = snapshot.sourceId,
                        positionMs = positionMs,
                        mediaSessionToken = snapshot.mediaSessionToken,
                        durationMs = snapshot.durationMs,
                        mediaId = snapshot.mediaId,
                    )
                }.onFailure { error ->
                    NeXtepLog.warn("control_video", "Video seek request failed", error)
                }
            }
        },
        onTrackingChanged = { scrubbing ->
            mainHandler.removeCallbacks(hideControls)
            if (!scrubbing && canShowControls() && controlsVisible) {
                // The hide timer is suspended for the whole scrub and restarted only when it ends;
                // the render is posted so it runs after the progress view has finished its own
                // update.
                scheduleControlsHide()
                post { renderState() }
            }
        },
    )
    private val emptyContent = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        addView(titleView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        addView(hintView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        addView(captureButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(40)))
    }

    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Intents that fail to parse are ignored outright.
            val incoming = runCatching { ControlAreaVideoContract.readState(context, intent) }.getOrNull()
                ?: return
            if (incoming.session != session) return
            // A broadcast without a release token leaves the stored token untouched.
            val incomingWithToken = incoming.releaseToken?.let { token ->
                releaseToken = token
                incoming
            } ?: incoming
            // A source id of 0 never resets sizing; only a change to a different positive id does.
            // For example, ids 5, 0, 5 reset nothing after the first 5, while 5 then 6 resets fill
            // to fit and republishes.
            if (incomingWithToken.sourceId > 0L && sizingSourceId != incomingWithToken.sourceId) {
                sizingSourceId = incomingWithToken.sourceId
                if (fillViewport) {
                    fillViewport = false
                    refreshHost()
                }
            }
            // Embedding is accepted only while visible, unlocked and after this view asked for
            // capture; otherwise it is forced off. While hidden or locked, the PiP and native
            // close bounds are dropped as well.
            state = if (workspaceVisible && !locked) {
                if (captureRequested) incomingWithToken
                else incomingWithToken.copy(embedded = false)
            } else {
                incomingWithToken.copy(
                    embedded = false,
                    floatingPipBounds = null,
                    nativeCloseBounds = null,
                )
            }
            // Render first, then notify, then reschedule, so listeners and the capture policy both
            // see the state just adopted.
            renderState()
            onStateChanged(state)
            scheduleAutomaticCapture()
        }
    }

    // Child order sets drawing order: surface at the bottom, the empty content over it, then the
    // overlay controls. The progress bar's gravity here is overridden by onLayout.
    init {
        clipChildren = true
        clipToPadding = true
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(emptyContent, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(videoControls, LayoutParams(LayoutParams.WRAP_CONTENT, dp(48), Gravity.TOP or Gravity.END).apply {
            topMargin = dp(36)
            marginEnd = dp(8)
        })
        addView(controlsButton, LayoutParams(dp(48), dp(48), Gravity.TOP or Gravity.END).apply {
            topMargin = dp(36)
            marginEnd = dp(8)
        })
        addView(progressControls, LayoutParams(LayoutParams.MATCH_PARENT, dp(36)))
        renderState()
    }

    // Overlay children are remeasured after the default pass against the rotated viewport rather
    // than the raw view. For example, at density 2 with a 200 px viewport width, the limit is
    // 200-32=168 px; five visible buttons would need 480 px, so the row is measured at 168 px.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (measuredWidth <= 0 || measuredHeight <= 0) return
        val viewport = ControlAreaVideoGeometry.viewport(
            measuredWidth,
            measuredHeight,
            panelRotation,
            ControlAreaVideoGeometry.Clip(0, 0, measuredWidth, measuredHeight),
        )
        val maximumButtonsWidth = (viewport.width - dp(16)).coerceAtLeast(1)
        if (videoControls.visibility == VISIBLE) {
            // The return-to-app button may be GONE, so only visible buttons count toward the row's
            // width.
            val visibleButtons = (0 until videoControls.childCount).count {
                videoControls.getChildAt(it).visibility != GONE
            }
            val controlsWidth = min(visibleButtons * dp(48), maximumButtonsWidth)
            videoControls.measure(
                MeasureSpec.makeMeasureSpec(controlsWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dp(48), MeasureSpec.EXACTLY),
            )
        }
        if (progressControls.visibility != GONE) {
            progressControls.measure(
                MeasureSpec.makeMeasureSpec(maximumButtonsWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(min(dp(36), viewport.height), MeasureSpec.EXACTLY),
            )
        }
    }

    // Positions are computed as centres in upright viewport coordinates: the row and the more
    // button sit 8 dp from the right and 36 dp from the top. The progress bar is centred 18 dp
    // above the bottom and never above the top; layoutUpright then maps each centre into view
    // space.
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val viewport = videoViewport() ?: return
        listOf(videoControls, controlsButton).forEach { control ->
            if (control.visibility != VISIBLE) return@forEach
            layoutUpright(
                control,
                cx = viewport.width - dp(8) - control.measuredWidth / 2f,
                cy = dp(36) + control.measuredHeight / 2f,
            )
        }
        if (progressControls.visibility != GONE) {
            layoutUpright(
                progressControls,
                cx = viewport.width / 2f,
                cy = (viewport.height - dp(18) - progressControls.measuredHeight / 2f)
                    .coerceAtLeast(progressControls.measuredHeight / 2f),
            )
        }
    }

    // Maps an upright centre into surface coordinates. Positive rotation gives (cy, height-cx) and
    // negative gives (width-cy, cx). For example, with a 400x300 surface, rotation 90 and centre
    // (100, 50), the view is centred at (50, 200).
    private fun layoutUpright(view: View, cx: Float, cy: Float) {
        val left = when {
            panelRotation > 0f -> cy
            panelRotation < 0f -> surfaceView.width - cy
            else -> cx
        }
        val top = when {
            panelRotation > 0f -> surfaceView.height - cx
            panelRotation < 0f -> cx
            else -> cy
        }
        val x = (left - view.measuredWidth / 2f).roundToInt()
        val y = (top - view.measuredHeight / 2f).roundToInt()
        view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
        // Counter-rotate so the control stays upright on the rotated panel.
        view.rotation = -panelRotation
    }

    // Receiver registration failure is only logged; the view then never receives state. Publishing
    // is posted so it runs after attachment completes.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        runCatching {
            ControlAreaVideoContract.registerStateReceiver(context, stateReceiver, mainHandler)
            receiverRegistered = true
        }.onFailure { error ->
            NeXtepLog.warn("control_video", "Unable to observe video host state", error)
        }
        renderState()
        post { publishHost() }
    }

    // Capture state and controls are cleared first, so the inactive publication, which may release
    // or quarantine the host, sees nothing pending. The receiver is unregistered before the host
    // surface is destroyed.
    override fun onDetachedFromWindow() {
        workspaceVisible = false
        captureRequested = false
        cancelAutomaticCapture()
        capturePolicy.reset(clearManualReturn = true)
        setControlsVisible(false)
        publishHost(active = false)
        if (receiverRegistered) {
            runCatching { context.unregisterReceiver(stateReceiver) }
            receiverRegistered = false
        }
        destroyHostSurface()
        super.onDetachedFromWindow()
    }

    // Hiding or locking cancels automatic capture, drops the capture request and un-embeds the
    // state. Every call re-renders, notifies and republishes, with the active flag derived from
    // the new values.
    fun setWorkspaceState(visible: Boolean, isLocked: Boolean) {
        workspaceVisible = visible
        locked = isLocked
        if (!visible || isLocked) {
            cancelAutomaticCapture()
            capturePolicy.reset(clearManualReturn = !visible)
        }
        if (!visible || isLocked) {
            captureRequested = false
            state = state.copy(embedded = false, floatingPipBounds = null, nativeCloseBounds = null)
        }
        renderState()
        onStateChanged(state)
        publishHost()
    }

    // All conditions must hold at once: an available, non-embedded source whose reason the policy
    // allows, a release token, a visible unlocked workspace, and a ready surface with a valid host
    // that supports geometry.
    fun canCaptureVideo(): Boolean =
        state.available &&
            !state.embedded &&
            ControlAreaVideoCapturePolicy.allowsCapture(state.reason) &&
            releaseToken != null &&
            workspaceVisible &&
            !locked &&
            surfaceReady &&
            hostSurface?.isValid == true &&
            hostGeometrySupported

    fun captureVideo() = requestCapture(automatic = false)

    // Repeated calls with the same value are ignored, so an existing schedule is not disturbed.
    fun setAutomaticCaptureEnabled(enabled: Boolean) {
        if (automaticCaptureEnabled == enabled) return
        automaticCaptureEnabled = enabled
        scheduleAutomaticCapture()
    }

    // The policy is refreshed with the current state and time before it judges the attempt. A
    // refused automatic attempt is rescheduled, while a refused manual one is simply dropped.
    private fun requestCapture(automatic: Boolean) {
        if (automatic && !automaticCaptureEnabled) return
        if (!canCaptureVideo()) return
        val sourceId = state.sourceId
        val now = SystemClock.uptimeMillis()
        capturePolicy.update(sourceId, state.available, state.embedded, state.reason, now)
        if (!capturePolicy.recordAttempt(sourceId, automatic, now)) {
            if (automatic) scheduleAutomaticCapture()
            return
        }
        cancelAutomaticCapture()
        captureRequested = true
        releaseConfirmed = false
        remoteMayOwnSource = true
        NeXtepLog.info(
            "control_video",
            "Capture requested source=$sourceId automatic=$automatic attempt=${capturePolicy.attemptCount}",
        )
        // If sending throws, only captureRequested is rolled back; the policy has already counted
        // the attempt.
        runCatching {
            ControlAreaVideoContract.sendCommand(context, session, ControlAreaVideoContract.COMMAND_CAPTURE, sourceId)
        }.onFailure { error ->
            captureRequested = false
            NeXtepLog.warn("control_video", "Video capture request failed", error)
        }
        // canCaptureVideo needs a non-embedded state, so retries keep being scheduled until the
        // remote side reports embedding.
        scheduleAutomaticCapture()
    }

    // Only an embedded video this view captured, shown while visible and unlocked, can be
    // released. The policy records a manual return for the source before the release command is
    // sent.
    fun releaseVideo() {
        if (!state.embedded || !captureRequested || !workspaceVisible || locked) return
        val sourceId = state.sourceId
        capturePolicy.recordManualReturn(sourceId)
        cancelAutomaticCapture()
        NeXtepLog.info("control_video", "Native window requested source=$sourceId")
        captureRequested = false
        setControlsVisible(false)
        runCatching { ControlAreaVideoContract.sendCommand(context, session, ControlAreaVideoContract.COMMAND_RELEASE) }
            .onFailure { error -> NeXtepLog.warn("control_video", "Video release request failed", error) }
        onReleaseRequested()
    }

    // Needs a visible, unlocked workspace and a PiP source or floating PiP bounds; a thrown error
    // counts as false. Only when the call succeeds while a PiP source is embedded does this view
    // un-embed locally and stop claiming the source.
    fun openDockedPip(taskId: Int): Boolean {
        if (!workspaceVisible || locked || !(state.sourceIsPip || state.floatingPipBounds != null)) return false
        val result = runCatching {
            ControlAreaVideoContract.openDockedPip(releaseToken, session, taskId)
        }.onFailure { error ->
            NeXtepLog.warn("control_video", "Unable to open docked PiP from its app icon", error)
        }.getOrDefault(false)
        if (result && state.embedded && state.sourceIsPip) {
            val sourceId = state.sourceId
            capturePolicy.recordManualReturn(sourceId)
            cancelAutomaticCapture()
            captureRequested = false
            remoteMayOwnSource = false
            state = state.copy(embedded = false)
            setControlsVisible(false)
            onStateChanged(state)
        }
        return result
    }

    // Sources that allow only toggling get toggle_playback; otherwise the command is the opposite
    // of the current playing flag.
    private fun changePlayback() {
        if (!canShowControls() || !state.canControlPlayback) return
        val action = if (state.playbackToggleOnly) {
            ControlAreaVideoContract.COMMAND_TOGGLE_PLAYBACK
        } else {
            if (state.playing) ControlAreaVideoContract.COMMAND_PAUSE else ControlAreaVideoContract.COMMAND_PLAY
        }
        runCatching {
            ControlAreaVideoContract.sendCommand(
                context,
                session,
                action,
                state.sourceId,
                mediaSessionToken = state.mediaSessionToken,
            )
        }.onFailure { error ->
            NeXtepLog.warn("control_video", "Video playback request failed", error)
        }
    }

    // The manual return and the hiding of controls happen only if the close command was sent
    // without throwing.
    private fun closeVideo() {
        if (!canShowControls()) return
        runCatching {
            ControlAreaVideoContract.sendCommand(context, session, ControlAreaVideoContract.COMMAND_CLOSE, state.sourceId)
            capturePolicy.recordManualReturn(state.sourceId)
            cancelAutomaticCapture()
            setControlsVisible(false)
        }.onFailure { error ->
            NeXtepLog.warn("control_video", "Video close request failed", error)
        }
    }

    // Recomputes the automatic schedule from the current state, and cancels it when automatic
    // capture is off, capture is impossible, or the policy offers no delay.
    private fun scheduleAutomaticCapture() {
        val now = SystemClock.uptimeMillis()
        capturePolicy.update(
            sourceId = state.sourceId,
            available = state.available,
            embedded = state.embedded,
            reason = state.reason,
            now = now,
        )
        val delay = if (automaticCaptureEnabled && canCaptureVideo()) {
            capturePolicy.nextAutomaticDelay(now)
        } else {
            null
        }
        if (delay == null) {
            cancelAutomaticCapture()
            return
        }
        // While the gate refuses, the wait is at least 150 ms. For example, a policy delay of 0
        // becomes 150 ms, and a delay of 400 ms stays 400 ms.
        val whenMs = now + maxOf(delay, if (canAutomaticallyCapture()) 0L else 150L)
        // An earlier pending run for the same source is kept. If one is due at 1000 and the new
        // time is 1200, nothing changes; a new time of 900 replaces it.
        if (
            automaticCaptureScheduled &&
            automaticCaptureSourceId == state.sourceId &&
            automaticCaptureAt <= whenMs
        ) {
            return
        }
        cancelAutomaticCapture()
        automaticCaptureScheduled = true
        automaticCaptureAt = whenMs
        automaticCaptureSourceId = state.sourceId
        mainHandler.postAtTime(automaticCapture, whenMs)
    }

    private fun cancelAutomaticCapture() {
        mainHandler.removeCallbacks(automaticCapture)
        automaticCaptureScheduled = false
        automaticCaptureSourceId = 0L
    }

    // Deactivating the page hides the overlay, and either way the host is republished because the
    // native input flag depends on pageActive.
    fun setPageActive(active: Boolean) {
        if (pageActive == active) return
        pageActive = active
        if (!active) setControlsVisible(false) else renderState()
        refreshHost()
    }

    fun setNativeInputAvailable(available: Boolean) {
        if (nativeInputAvailable == available) return
        nativeInputAvailable = available
        refreshHost()
    }

    /**
     * Removes the mapped native close-button area of the video from [region], leaving out the
     * bottom handle strip and any visible overlay controls.
     */
    fun subtractNativeInputRegion(region: Region) {
        // Requires native input from both sides, interactive controls and a known source size.
        if (!nativeInputAvailable || !state.nativeInput || !canShowControls() ||
            state.sourceWidth <= 0 || state.sourceHeight <= 0
        ) return
        val viewport = videoViewport() ?: return
        val surfaceBounds = Rect()
        if (!surfaceView.getGlobalVisibleRect(surfaceBounds)) return
        val transform = ControlAreaVideoGeometry.place(
            state.sourceWidth,
            state.sourceHeight,
            viewport.width,
            viewport.height,
            fillViewport,
        )
        // Ceil and floor keep the rectangle inside the placed video, clamped to the viewport. It
        // only decides whether to continue: if the placed video misses the visible surface,
        // nothing is subtracted.
        val nativeRegion = Rect(
            surfaceBounds.left + ceil(transform.left.coerceAtLeast(0f)).toInt(),
            surfaceBounds.top + ceil(transform.top.coerceAtLeast(0f)).toInt(),
            surfaceBounds.left + floor(
                (transform.left + state.sourceWidth * transform.scale).coerceAtMost(viewport.width.toFloat()),
            ).toInt(),
            surfaceBounds.top + floor(
                (transform.top + state.sourceHeight * transform.scale).coerceAtMost(viewport.height.toFloat()),
            ).toInt(),
        )
        if (!nativeRegion.intersect(surfaceBounds)) return
        val touchRegion = nativeCloseInputBounds(surfaceBounds, viewport)?.let(::Region) ?: return
        // The bottom handle strip is 60 dp wide and 24 dp tall, centred at the bottom of the
        // surface, and is mapped through the viewport for the current rotation before being
        // removed.
        touchRegion.op(
            run {
                val uprightViewport = ControlAreaVideoGeometry.viewport(
                    surfaceView.width,
                    surfaceView.height,
                    panelRotation,
                    ControlAreaVideoGeometry.Clip(
                        (surfaceView.width - dp(60)) / 2,
                        (surfaceView.height - dp(24)).coerceAtLeast(0),
                        (surfaceView.width + dp(60)) / 2,
                        surfaceView.height,
                    ),
                )
                Rect(
                    surfaceBounds.left + uprightViewport.clip.left,
                    surfaceBounds.top + uprightViewport.clip.top,
                    surfaceBounds.left + uprightViewport.clip.right,
                    surfaceBounds.top + uprightViewport.clip.bottom,
                )
            },
            Region.Op.DIFFERENCE,
        )
        // Visible overlay controls keep their own touches, so their on-screen bounds are removed
        // from the native area.
        listOf(videoControls, controlsButton, progressControls)
            .forEach { control ->
                val bounds = Rect()
                if (control.visibility == VISIBLE && control.getGlobalVisibleRect(bounds)) {
                    touchRegion.op(bounds, Region.Op.DIFFERENCE)
                }
            }
        region.op(touchRegion, Region.Op.DIFFERENCE)
    }

    // Scales the native close bounds from root coordinates to source pixels, then places them like
    // the video. For example, with a root width of 1000, a source width of 500, scale 0.5 and
    // placement left 0, a root x of 200 maps to 200*500/1000*0.5=50. The corners are then rotated
    // like layoutUpright and wrapped in a floor/ceil bounding box offset to screen; the result is
    // null if it misses the surface.
    private fun nativeCloseInputBounds(
        surfaceBounds: Rect,
        viewport: ControlAreaVideoGeometry.Viewport,
    ): Rect? {
        val source = state.nativeCloseBounds ?: return null
        if (state.sourceWidth <= 0 || state.sourceHeight <= 0 ||
            source.rootWidth <= 0 || source.rootHeight <= 0
        ) return null
        val transform = ControlAreaVideoGeometry.place(
            state.sourceWidth,
            state.sourceHeight,
            viewport.width,
            viewport.height,
            fillViewport,
        )
        val left = transform.left +
            source.left.toFloat() * state.sourceWidth / source.rootWidth * transform.scale
        val top = transform.top +
            source.top.toFloat() * state.sourceHeight / source.rootHeight * transform.scale
        val right = transform.left +
            (source.left + source.width).toFloat() * state.sourceWidth / source.rootWidth * transform.scale
        val bottom = transform.top +
            (source.top + source.height).toFloat() * state.sourceHeight / source.rootHeight * transform.scale
        fun uprightX(x: Float, y: Float) = when {
            panelRotation > 0f -> y
            panelRotation < 0f -> surfaceView.width - y
            else -> x
        }
        fun uprightY(x: Float, y: Float) = when {
            panelRotation > 0f -> surfaceView.height - x
            panelRotation < 0f -> x
            else -> y
        }
        val corners = listOf(
            floatArrayOf(uprightX(left, top), uprightY(left, top)),
            floatArrayOf(uprightX(right, top), uprightY(right, top)),
            floatArrayOf(uprightX(left, bottom), uprightY(left, bottom)),
            floatArrayOf(uprightX(right, bottom), uprightY(right, bottom)),
        )
        val bounds = Rect(
            surfaceBounds.left + floor(corners.minOf { it[0] }).toInt(),
            surfaceBounds.top + floor(corners.minOf { it[1] }).toInt(),
            surfaceBounds.left + ceil(corners.maxOf { it[0] }).toInt(),
            surfaceBounds.top + ceil(corners.maxOf { it[1] }).toInt(),
        )
        return bounds.takeIf { it.intersect(surfaceBounds) }
    }

    // Pressing stops the hide timer and lifting or cancelling restarts it, so the overlay stays up
    // while it is being touched.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) mainHandler.removeCallbacks(hideControls)
        val dispatched = super.dispatchTouchEvent(event)
        if (controlsVisible &&
            (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL)
        ) {
            scheduleControlsHide()
        }
        return dispatched
    }

    // While controls may show, every event is consumed so the tap detector sees the whole gesture;
    // otherwise default handling applies.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!canShowControls()) return super.onTouchEvent(event)
        controlTapDetector.onTouchEvent(event)
        return true
    }

    // When interactive, a click toggles the overlay; the superclass call still notifies listeners
    // and accessibility.
    override fun performClick(): Boolean {
        if (!canShowControls()) return super.performClick()
        super.performClick()
        setControlsVisible(!controlsVisible)
        return true
    }

    private fun canShowControls(): Boolean =
        state.embedded && captureRequested && workspaceVisible && !locked && pageActive

    // Visibility is forced off unless controls can show. The host is republished because
    // controlsVisible is part of the publication.
    private fun setControlsVisible(visible: Boolean) {
        controlsVisible = visible && canShowControls()
        mainHandler.removeCallbacks(hideControls)
        renderState()
        if (controlsVisible) scheduleControlsHide()
        refreshHost()
    }

    // No timer is set while the progress bar is being dragged. The 3 second base is stretched by
    // accessibility settings for content controls.
    private fun scheduleControlsHide() {
        mainHandler.removeCallbacks(hideControls)
        if (progressControls.isTracking) return
        val timeout = context.getSystemService(AccessibilityManager::class.java)
            ?.getRecommendedTimeoutMillis(3_000, AccessibilityManager.FLAG_CONTENT_CONTROLS)
            ?: 3_000
        mainHandler.postDelayed(hideControls, timeout.toLong())
    }

    // Posted so several changes in one frame lead to publications after the current pass.
    fun refreshHost() {
        post { publishHost() }
    }

    // If an existing host cannot take the new transform, it is unpublished at once; the posted
    // republish then tries again with the new rotation.
    fun setPanelRotation(rotationDegrees: Float) {
        if (panelRotation == rotationDegrees) return
        panelRotation = rotationDegrees
        if (hostSurface != null && !updateHostGeometry()) publishHost(active = false)
        refreshHost()
    }

    // Keeps the part of this page inside the viewport. For example, with width 1000 and
    // translation -300, the crop is 300..1000; with translation +200, it is 0..800. right is never
    // below left.
    fun setPageViewport(pageTranslationX: Float, viewportWidth: Int, viewportHeight: Int) {
        val width = viewportWidth.toFloat()
        val left = (-pageTranslationX).coerceIn(0f, width).toInt()
        val right = (width - pageTranslationX).coerceIn(0f, width).toInt()
        pageCrop.set(left, 0, maxOf(right, left), viewportHeight.coerceAtLeast(0))
        clipBounds = pageCrop
        if (hostSurface != null && !updateHostGeometry()) publishHost(active = false)
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        refreshHost()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        publishHost()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        surfaceReady = true
        publishHost()
    }

    // Everything tied to the surface is undone before the host is unpublished and destroyed:
    // capture request, timer, policy, embedding and controls.
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        captureRequested = false
        cancelAutomaticCapture()
        capturePolicy.reset(clearManualReturn = false)
        state = state.copy(embedded = false)
        setControlsVisible(false)
        onStateChanged(state)
        publishHost(active = false)
        destroyHostSurface()
    }

    // A host is offered only while active, attached, with a ready surface whose SurfaceControl,
    // read reflectively, is valid, and with a non-zero size. Otherwise null is published with
    // hasHost false.
    private fun publishHost(active: Boolean = workspaceVisible && !locked) {
        val parent = if (active && isAttachedToWindow && surfaceReady) {
            runCatching {
                (SurfaceView::class.java.getMethod("getSurfaceControl").invoke(surfaceView) as? SurfaceControl)
                    ?.takeIf { it.isValid }
                    ?.let { ensureHostSurface(it) }
            }.onFailure { error -> NeXtepLog.warn("control_video", "Surface host unavailable", error) }
                .getOrNull()
                ?.takeIf { it.isValid }
        } else {
            null
        }
        val hasHost = active && parent != null && surfaceView.width > 0 && surfaceView.height > 0
        val viewport = videoViewport()
        // Publish under the session that was current before any quarantine below replaces it.
        val publishedSession = session
        // Without a host, the remote side is released first; if that cannot be confirmed, the
        // current host is quarantined, which also replaces the session.
        if (!hasHost && !releaseRemoteBeforeTeardown()) quarantineHostSurface()
        if (hasHost) releaseConfirmed = false
        runCatching {
            ControlAreaVideoContract.publishHost(
                context,
                publishedSession,
                if (hasHost) parent else null,
                viewport?.width ?: 0,
                viewport?.height ?: 0,
                hasHost,
                fillViewport,
                nativeInputAvailable && pageActive,
                controlsVisible,
            )
        }.onFailure { error -> NeXtepLog.warn("control_video", "Video host publication failed", error) }
        if (hasHost) scheduleAutomaticCapture() else cancelAutomaticCapture()
    }

    // Returns true when there is nothing to release: already confirmed, no host and no remote
    // claim, or no token and no remote claim. Otherwise it calls releaseHostNow; a failure counts
    // as false and leads the caller to quarantine.
    private fun releaseRemoteBeforeTeardown(): Boolean {
        if (releaseConfirmed) return true
        if (hostSurface == null && !remoteMayOwnSource) return true
        val token = releaseToken ?: return !remoteMayOwnSource
        val result = runCatching { ControlAreaVideoContract.releaseHostNow(token, session) }
            .onFailure { error -> NeXtepLog.warn("control_video", "Immediate video restoration unavailable", error) }
            .getOrDefault(false)
        if (result) {
            releaseConfirmed = true
            remoteMayOwnSource = false
        }
        return result
    }

    // The existing host is kept when the parent is the same object or reflectively the same
    // surface and the host is still valid. Otherwise the old host is torn down and a new container
    // layer is built. Null is returned whenever the geometry cannot be applied.
    private fun ensureHostSurface(parent: SurfaceControl): SurfaceControl? {
        if (surfaceParent != null) {
            val sameParent = surfaceParent === parent ||
                surfaceParent?.isValid == true && isSameSurface(surfaceParent!!, parent)
            if (sameParent && hostSurface?.isValid == true) {
                surfaceParent = parent
                return hostSurface?.takeIf { updateHostGeometry() }
            }
        }
        destroyHostSurface()
        val builder = SurfaceControl.Builder()
            .setName("NeXtep-ControlAreaVideoHost")
            .setParent(parent)
        // setContainerLayer is not public API, so it is called reflectively.
        builder.javaClass.getMethod("setContainerLayer").invoke(builder)
        hostSurface = builder.build()
        hostGeometrySupported = true
        surfaceParent = parent
        return hostSurface?.takeIf { updateHostGeometry() }
    }

    // Any reflection failure counts as a different surface, which forces a rebuild.
    private fun isSameSurface(left: SurfaceControl, right: SurfaceControl): Boolean =
        runCatching {
            SurfaceControl::class.java.getMethod(
                "isSameSurface",
                SurfaceControl::class.java,
            ).invoke(left, right) as? Boolean ?: false
        }.getOrDefault(false)

    // Null until the surface has a size; otherwise the viewport reflects the panel rotation and
    // the current page crop.
    private fun videoViewport() = surfaceView.let {
        if (it.width <= 0 || it.height <= 0) null
        else ControlAreaVideoGeometry.viewport(
            it.width,
            it.height,
            panelRotation,
            ControlAreaVideoGeometry.Clip(
                pageCrop.left,
                pageCrop.top,
                pageCrop.right,
                pageCrop.bottom,
            ),
        )
    }

    // Returns false without a valid host, with geometry disabled, or without a viewport. Any
    // failure inside the transaction disables geometry until a new host is built.
    private fun updateHostGeometry(): Boolean {
        val surface = hostSurface?.takeIf { it.isValid } ?: return false
        if (!hostGeometrySupported) return false
        val viewport = videoViewport() ?: return false
        return runCatching {
            SurfaceControl.Transaction().use { transaction ->
                // Scale the host into the viewport and crop it to the visible clip.
                surfaceMatrixMethod.invoke(
                    transaction,
                    surface,
                    viewport.inverseScaleX,
                    0f,
                    0f,
                    viewport.inverseScaleY,
                )
                transaction.setPosition(surface, 0f, 0f)
                transaction.setCrop(
                    surface,
                    Rect(
                        viewport.clip.left,
                        viewport.clip.top,
                        viewport.clip.right,
                        viewport.clip.bottom,
                    ),
                )
                transaction.setLayer(surface, 1)
                // A fully cropped-out host is hidden rather than shown with an empty crop.
                transaction.setVisibility(surface, !viewport.clip.isEmpty)
                // Apply with the next frame of the parent when possible, otherwise immediately.
                if (rootSurfaceControl?.applyTransactionOnDraw(transaction) != true) {
                    transaction.apply()
                }
                invalidate()
            }
        }.onFailure { error ->
            hostGeometrySupported = false
            NeXtepLog.warn("control_video", "Video viewport transform unavailable", error)
        }.isSuccess
    }

    // If the remote release cannot be confirmed, the host is quarantined instead and nothing here
    // is released. Otherwise the host is detached from its parent before being released, and
    // cleanup errors are only logged.
    private fun destroyHostSurface() {
        val old = hostSurface
        if (old != null && !releaseRemoteBeforeTeardown()) {
            quarantineHostSurface()
            return
        }
        hostSurface = null
        surfaceParent = null
        old?.let { surface ->
            runCatching {
                if (surface.isValid) {
                    SurfaceControl.Transaction().use { transaction ->
                        transaction.reparent(surface, null).apply()
                    }
                }
            }.onFailure { error -> NeXtepLog.warn("control_video", "Video host cleanup failed", error) }
            runCatching { surface.release() }
        }
    }

    /**
     * Detaches a host whose release has not been confirmed, hands it to the quarantine and
     * starts over with a new session.
     */
    private fun quarantineHostSurface() {
        // Session and token are captured first so the quarantine keeps the pair the remote side
        // knows before both are replaced.
        val old = hostSurface ?: return
        val publishedSession = session
        val publishedToken = releaseToken
        runCatching {
            if (old.isValid) {
                SurfaceControl.Transaction().use { transaction ->
                    transaction.reparent(old, null).apply()
                }
            }
        }.onFailure { error ->
            NeXtepLog.warn("control_video", "Unable to isolate pending video host", error)
        }
        ControlAreaVideoHostQuarantine.retain(old, publishedToken, publishedSession)
        hostSurface = null
        surfaceParent = null
        // A fresh session makes the quarantined publication stale.
        session = Binder()
        releaseToken = null
        releaseConfirmed = false
        remoteMayOwnSource = false
        captureRequested = false
        cancelAutomaticCapture()
        capturePolicy.reset(clearManualReturn = false)
        // The state goes back to defaults because nothing from the old session applies to the new
        // one; the listener call is posted so it runs outside the current call chain.
        state = ControlAreaVideoState()
        renderState()
        mainHandler.post { onStateChanged(state) }
    }

    // Strings are reloaded on every render, so a language change appears on the next render. The
    // hint follows the reason (secure, unsupported, no_source) before availability.
    private fun renderState() {
        titleView.text = AppLanguage.string(context, R.string.control_video_title)
        captureButton.text = AppLanguage.string(context, R.string.control_video_capture)
        releaseButton.contentDescription =
            AppLanguage.string(context, R.string.control_video_release)
        closeButton.contentDescription = AppLanguage.string(context, R.string.control_video_close)
        returnToAppButton.contentDescription =
            AppLanguage.string(context, R.string.control_video_return_to_app)
        returnToAppButton.tooltipText = returnToAppButton.contentDescription
        sizingButton.setIcon(if (fillViewport) {
            VideoGlassButton.Icon.FIT
        } else {
            VideoGlassButton.Icon.FILL
        })
        sizingButton.contentDescription = AppLanguage.string(
            context,
            if (fillViewport) R.string.control_video_fit else R.string.control_video_fill,
        )
        sizingButton.tooltipText = sizingButton.contentDescription
        playbackButton.setIcon(when {
            state.playbackToggleOnly -> VideoGlassButton.Icon.PLAY_PAUSE
            state.playing -> VideoGlassButton.Icon.PAUSE
            else -> VideoGlassButton.Icon.PLAY
        })
        playbackButton.contentDescription = AppLanguage.string(
            context,
            when {
                state.playbackToggleOnly -> R.string.control_video_toggle_playback
                state.playing -> R.string.media_pause
                else -> R.string.media_play
            },
        )
        playbackButton.isEnabled = state.canControlPlayback
        playbackButton.alpha = if (state.canControlPlayback) 1f else 0.4f
        hintView.text = AppLanguage.string(
            context,
            when {
                state.reason == "secure" -> R.string.control_video_secure
                state.reason == "unsupported" -> R.string.control_video_unsupported
                state.reason == "no_source" -> R.string.control_video_unavailable
                state.available -> R.string.control_video_hint
                else -> R.string.control_video_waiting
            },
        )
        surfaceView.alpha = if (state.embedded) 1f else 0f
        emptyContent.visibility = if (state.embedded) GONE else VISIBLE
        val interactive = canShowControls()
        returnToAppButton.visibility =
            if (interactive && state.canReturnToApp) VISIBLE else GONE
        // Losing interactivity also cancels a shown overlay and its timer, so controls never stay
        // visible for a video that is no longer embedded.
        if (!interactive) {
            controlsVisible = false
            mainHandler.removeCallbacks(hideControls)
        }
        videoControls.visibility = if (controlsVisible) VISIBLE else GONE
        progressControls.bind(state)
        val showProgress = interactive && controlsVisible && state.hasPlaybackProgress
        progressControls.visibility = if (showProgress) VISIBLE else GONE
        progressControls.setControlsActive(showProgress)
        controlsButton.visibility = if (interactive && !controlsVisible) VISIBLE else GONE
        controlsButton.contentDescription =
            AppLanguage.string(context, R.string.control_video_show_controls)
        controlsButton.tooltipText = controlsButton.contentDescription
        // Visibilities above change which children are measured, so a new layout pass is required.
        requestLayout()
        isClickable = interactive
        isFocusable = interactive
        contentDescription = if (interactive) {
            AppLanguage.string(
                context,
                if (controlsVisible) R.string.control_video_hide_controls
                else R.string.control_video_show_controls,
            )
        } else {
            null
        }
        // The button appears whenever the source is available and its reason allows capture, but
        // it is enabled only when every capture condition holds.
        captureButton.visibility =
            if (!state.available || !ControlAreaVideoCapturePolicy.allowsCapture(state.reason)) GONE else VISIBLE
        captureButton.isEnabled = canCaptureVideo()
    }

    private fun actionButton() = TextView(context).apply {
        textSize = 12f
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        setPadding(dp(12), 0, dp(12), 0)
        background = GradientDrawable().apply {
            setColor(Color.argb(215, 35, 54, 71))
            cornerRadius = dp(18).toFloat()
            setStroke(dp(1), Color.argb(90, 219, 233, 244))
        }
        isClickable = true
        isFocusable = true
        minHeight = dp(36)
    }

    // Truncates toward zero; for example, at density 2.75, dp(18) is 49.5 and becomes 49.
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
