package io.github.caldalin.nextep.framework

import android.animation.ValueAnimator
import android.app.ActivityManager
import android.graphics.Rect
import android.view.SurfaceControl
import io.github.caldalin.nextep.launcher.LauncherTransformController
import io.github.caldalin.nextep.workspace.WorkspaceGeometry
import io.github.caldalin.nextep.workspace.WorkspaceTransitionSpec
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import java.util.concurrent.ConcurrentHashMap

/**
 * Shows a fullscreen task inside the workspace content area by scaling, moving and cropping its
 * surface leash in SystemUI, the same transform that the launcher applies to the home screen. The
 * leashes come from the shell's task organizer, whose task callbacks install hooks.
 */
internal object TaskSurfaceCompat {
    /**
     * A leash placement: scaled by [scale] and moved to ([x], [y]), cropped to [crop] of its own
     * space, or uncropped when null. A restoring one returns the task to fullscreen.
     */
    class ActivePresentation(
        val leash: SurfaceControl,
        val scale: Float,
        val x: Float,
        val y: Float,
        val crop: Rect?,
        val restoring: Boolean = false,
    )

    val presentationAnimators = ConcurrentHashMap<Int, ValueAnimator>()
    val activePresentations = ConcurrentHashMap<Int, ActivePresentation>()
    private val leashes = ConcurrentHashMap<Int, SurfaceControl>()
    /** Tasks whose card animation already placed them in the content area, by the card. */
    private val preparedPromotions = ConcurrentHashMap<Int, Any>()

    /** Keeps each task's leash as the shell's task organizer sees it appear and vanish. */
    fun install(module: XposedModule, loader: ClassLoader) {
        val organizer = loader.loadClass("com.android.wm.shell.ShellTaskOrganizer")
        val taskInfo = ActivityManager.RunningTaskInfo::class.java
        module.hook(organizer.getDeclaredMethod("onTaskAppeared", taskInfo, SurfaceControl::class.java))
            .intercept(XposedInterface.Hooker { chain ->
                chain.getArg<SurfaceControl?>(1)?.let { leashes[chain.getArg<ActivityManager.RunningTaskInfo>(0).taskId] = it }
                chain.proceed()
            })
        module.hook(organizer.getDeclaredMethod("onTaskVanished", taskInfo)).intercept(XposedInterface.Hooker { chain ->
            val taskId = chain.getArg<ActivityManager.RunningTaskInfo>(0).taskId
            leashes.remove(taskId)
            presentationAnimators.remove(taskId)?.cancel()
            activePresentations.remove(taskId)
            preparedPromotions.remove(taskId)
            chain.proceed()
        })
    }

    fun hasPreparedPromotion(taskId: Int): Boolean = preparedPromotions.containsKey(taskId)

    fun ownsMainTask(taskId: Int): Boolean = activePresentations[taskId]?.restoring == false

    fun present(taskId: Int, geometry: WorkspaceGeometry, animateFromFullscreen: Boolean = false): Result<Unit> =
        runCatching {
            val leash = checkNotNull(leashes[taskId]) { "No surface for task $taskId" }
            val target = placement(leash, geometry)
            show(taskId, target, if (animateFromFullscreen) fullscreen(leash, restoring = false) else null)
            preparedPromotions.remove(taskId)
            Unit
        }

    fun reapply(taskId: Int, geometry: WorkspaceGeometry): Result<Unit> = present(taskId, geometry)

    fun restore(taskId: Int, animateToFullscreen: Boolean = false): Result<Unit> = runCatching {
        val current = activePresentations[taskId]
        val leash = checkNotNull(current?.leash ?: leashes[taskId]) { "No surface for task $taskId" }
        preparedPromotions.remove(taskId)
        val target = fullscreen(leash, restoring = true)
        show(taskId, target, current?.takeIf { animateToFullscreen })
        if (!animateToFullscreen) activePresentations.remove(taskId, target)
        Unit
    }

    /** Places an opening or recents card's leash, and its [safe] copy, in the content area. */
    fun startCardAnimation(
        taskId: Int,
        card: Any,
        transaction: SurfaceControl.Transaction,
        surface: SurfaceControl,
        safe: SurfaceControl?,
        geometry: WorkspaceGeometry,
    ) {
        leashes[taskId] = surface
        listOfNotNull(surface, safe).forEach { place(transaction, placement(it, geometry)) }
        preparedPromotions[taskId] = card
    }

    /**
     * Settles a card when its transition finishes: an opening card stays in the content area as
     * the presented task; any other returns to fullscreen.
     */
    fun finishCardAnimation(
        taskId: Int,
        card: Any,
        transaction: SurfaceControl.Transaction,
        surface: SurfaceControl,
        geometry: WorkspaceGeometry?,
        opening: Boolean,
    ) {
        if (opening && geometry != null && preparedPromotions[taskId] === card) {
            val target = placement(surface, geometry)
            place(transaction, target)
            activePresentations[taskId] = target
            return
        }
        preparedPromotions.remove(taskId, card)
        place(transaction, fullscreen(surface, restoring = true))
    }

    fun applyPresentation(presentation: ActivePresentation) {
        SurfaceControl.Transaction().use { place(it, presentation).apply() }
    }

    private fun show(taskId: Int, target: ActivePresentation, from: ActivePresentation?) {
        presentationAnimators.remove(taskId)?.cancel()
        activePresentations[taskId] = target
        if (from == null) {
            applyPresentation(target)
            return
        }
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = WorkspaceTransitionSpec.DURATION_MS
        animator.interpolator = WorkspaceTransitionSpec.interpolator
        animator.addUpdateListener {
            val t = it.animatedFraction
            fun mix(start: Float, end: Float) = start + (end - start) * t
            applyPresentation(
                ActivePresentation(target.leash, mix(from.scale, target.scale), mix(from.x, target.x), mix(from.y, target.y), target.crop ?: from.crop),
            )
        }
        animator.addListener(PresentationAnimatorListener(taskId, animator, target))
        presentationAnimators[taskId] = animator
        animator.start()
    }

    private fun placement(leash: SurfaceControl, geometry: WorkspaceGeometry): ActivePresentation {
        val transform = LauncherTransformController.transformFor(geometry)
        val insets = geometry.navigationInsets
        val crop = Rect(insets.left, insets.top, geometry.screenWidth - insets.right, geometry.screenHeight - insets.bottom)
        return ActivePresentation(leash, transform.scaleX, transform.translationX, transform.translationY, crop)
    }

    private fun fullscreen(leash: SurfaceControl, restoring: Boolean) =
        ActivePresentation(leash, 1f, 0f, 0f, null, restoring)

    private fun place(transaction: SurfaceControl.Transaction, presentation: ActivePresentation): SurfaceControl.Transaction {
        val leash = presentation.leash
        if (!leash.isValid) return transaction
        return transaction
            .setMatrix(leash, presentation.scale, 0f, 0f, presentation.scale)
            .setPosition(leash, presentation.x, presentation.y)
            .setCrop(leash, presentation.crop)
    }
}
