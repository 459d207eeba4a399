/*
 * Follows the shell's task transitions through reflection and runs the card animations for recents
 * and app-open transitions. `install` resolves the shell classes and methods once and builds a
 * dynamic proxy that acts as a transition observer. It registers that proxy on the first
 * `Transitions` instance whose `onTransitionReadyInner` runs, and optionally hooks the recents
 * start callback. The shared `openingCards` map, keyed by transition token, links the stages.
 * READY fills it through `observeReady`, recents start animates its recents cards, merge moves
 * cards to the surviving transition, and finish drains and settles them.
 */
package io.github.caldalin.nextep.systemui

import android.app.ActivityManager
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.IBinder
import android.util.ArrayMap
import android.view.SurfaceControl
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.caldalin.nextep.framework.TaskInfoCompat
import io.github.caldalin.nextep.framework.TaskSurfaceCompat
import io.github.caldalin.nextep.logging.NeXtepLog
import java.lang.reflect.Field
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * Registers a transition observer on the shell's Transitions to track task cards
 * of recents and app-open transitions, and drives their card animations from the
 * READY, recents start, merge and finish callbacks.
 */
object WorkspaceRecentsTransitionHook {
    /**
     * One task being tracked through a transition: its task id and leash, the `TransitionInfo` it
     * came from, and the finish transaction captured at READY. `opening` is true for open and
     * to-front transitions and false for recents; the recents start hook matches `info` by
     * identity.
     */
    private class Card(val id: Int, val surface: SurfaceControl, val info: Any, val finish: SurfaceControl.Transaction, val opening: Boolean)

    /**
     * Required classes and methods are loaded directly, so a missing one throws out of `install`.
     * The vendor extension, the remote-open check and the recents start method are optional and
     * end up null when absent.
     */
    fun install(module: XposedModule, loader: ClassLoader) {
        val transitions = loader.loadClass("com.android.wm.shell.transition.Transitions")
        val observerType = loader.loadClass("com.android.wm.shell.transition.Transitions\$TransitionObserver")
        val infoType = loader.loadClass("android.window.TransitionInfo")
        val changeType = loader.loadClass("android.window.TransitionInfo\$Change")
        val onReadyMethod = transitions.getDeclaredMethod(
            "onTransitionReadyInner",
            IBinder::class.java,
            infoType,
            SurfaceControl.Transaction::class.java,
            SurfaceControl.Transaction::class.java
        )
        val registerObserver = transitions.getDeclaredMethod(
            "registerObserver",
            observerType
        )
        /**
         * Static constant on `Transitions`; `observeReady` compares `TransitionInfo.getType`
         * against it.
         */
        val recentsType = transitions.getField("TRANSIT_START_RECENTS_TRANSITION")
            .getInt(null)
        val infoGetType = infoType.getMethod("getType")
        val infoGetChanges = infoType.getMethod("getChanges")
        val taskInfoMethod = changeType.getMethod("getTaskInfo")
        val modeMethod = changeType.getMethod("getMode")
        val startRotationMethod = changeType.getMethod("getStartRotation")
        val endRotationMethod = changeType.getMethod("getEndRotation")
        val leashMethod = changeType.getMethod("getLeash")
        /**
         * Closure that reads the task id started from recents out of the vendor extended info. It
         * is null when the field, class or method is missing, and then opening transitions have no
         * exact task id.
         */
        val openingTaskIdFromExt = runCatching {
            val field = infoType.getField("mExt")
            val getInfo = field.type.getMethod("getExtendedInfo")
            val getTaskId = loader.loadClass("android.window.OplusTransitionExtendedInfo")
                .getMethod("getTaskIdStartFromRecents")
            val function: (Any) -> Int? = { info -> readRecentsTaskId(getInfo, field, getTaskId, info) }
            function
        }.getOrNull()
        /**
         * Declared method, so it is made accessible. When it is null, the policy callback in
         * `observeReady` answers false.
         */
        val hasRemoteOpen = runCatching {
            transitions.getDeclaredMethod(
                "isRemoteOpenRequestedFrom",
                IBinder::class.java,
                String::class.java
            ).apply { isAccessible = true }
        }.getOrNull()
        val isSameSurface = SurfaceControl::class.java
            .getMethod("isSameSurface", SurfaceControl::class.java)
        // Transitions instance the observer was registered on.
        var registered: Any? = null
        /**
         * `lateinit` lets the handler refer to the proxy it belongs to. The handler only reads it
         * after `newProxyInstance` has returned and the assignment is done.
         */
        lateinit var proxy: Any
        /**
         * Written by the observer callbacks and by the recents start hook without any locking.
         * Entries are removed only on finish or when merged into another token.
         */
        val openingCards = mutableMapOf<IBinder, MutableList<Card>>()
        /**
         * `hashCode`, `equals` and `toString` are answered by identity so the shell can store and
         * compare the observer. Every other callback is wrapped so that failures are only logged,
         * and the proxy always returns null.
         */
        proxy = Proxy.newProxyInstance(
            loader,
            arrayOf(observerType),
            InvocationHandler { _, method, args ->
                when (method.name) {
                    "hashCode" -> System.identityHashCode(proxy)
                    "equals" -> proxy === args?.firstOrNull()
                    "toString" -> "NeXtep Recents observer"
                    else -> {
                        runCatching {
                            // Callbacks whose first argument is not an `IBinder` token are
                            // ignored.
                            val transition = args?.firstOrNull() as? IBinder ?: return@runCatching null
                            // On READY, `args` is (transition, info, start transaction, finish
                            // transaction). On merge, the cards of the merged transition are
                            // appended to the list of the transition in `args[1]`, so they settle
                            // when that transition finishes.
                            when (method.name) {
                                "onTransitionReady" -> observeReady(
                                    infoGetType,
                                    recentsType,
                                    infoGetChanges,
                                    taskInfoMethod,
                                    modeMethod,
                                    startRotationMethod,
                                    endRotationMethod,
                                    leashMethod,
                                    openingCards,
                                    openingTaskIdFromExt,
                                    hasRemoteOpen,
                                    { registered },
                                    transition,
                                    args[1]!!,
                                    args[2] as SurfaceControl.Transaction,
                                    args[3] as SurfaceControl.Transaction
                                )
                                "onTransitionMerged" -> openingCards.remove(transition)?.let { cards ->
                                    openingCards.getOrPut(args[1] as IBinder) { mutableListOf() }.addAll(cards)
                                }
                                "onTransitionFinished" -> {
                                    // Removing the entry means each card settles once. A finish
                                    // with no tracked cards does nothing, not even
                                    // `onTasksChanged`.
                                    val cards = openingCards.remove(transition) ?: return@runCatching null
                                    // A geometry failure becomes null here; unlike the other
                                    // paths, it does not skip settling.
                                    val geometry = runCatching { SystemUiRuntime.cardAnimationGeometry() }.getOrNull()
                                    cards.forEach { card ->
                                        runCatching {
                                            // Opening cards pass true unless the second argument
                                            // is exactly `true`; recents cards always pass false.
                                            // A failure on one card is logged and the rest still
                                            // settle.
                                            TaskSurfaceCompat.finishCardAnimation(
                                                card.id,
                                                card,
                                                card.finish,
                                                card.surface,
                                                geometry,
                                                card.opening && args[1] != true
                                            )
                                        }.onFailure {
                                            NeXtepLog.warn("workspace_recents_handoff", "Unable to settle task ${card.id}", it)
                                        }
                                    }
                                    // Called once per finished transition that had tracked cards,
                                    // after every card has been handled.
                                    SystemUiRuntime.onTasksChanged()
                                }
                            }
                        }.onFailure {
                            NeXtepLog.warn("workspace_recents_handoff", "Card transition callback failed", it)
                        }
                        null
                    }
                }
            }
        )

        /**
         * Optional: when it is missing, a warning is logged and recents cards are never started;
         * they are only settled on finish.
         */
        val recentStart = runCatching {
            loader.loadClass("com.android.wm.shell.transition.AdaptiveSmoothShellAnimManager")
                .getDeclaredMethod(
                    "hookRecentStart",
                    Bundle::class.java,
                    infoType,
                    ArrayMap::class.java,
                    SurfaceControl.Transaction::class.java,
                    SurfaceControl.Transaction::class.java
                )
        }.onFailure { NeXtepLog.warn("workspace_recents_handoff", "Missing recents start callback", it) }
            .getOrNull()
        recentStart?.let { method ->
            module.hook(method).intercept(object : XposedInterface.Hooker {
                override fun intercept(chain: XposedInterface.Chain): Any? {
                    // The original method runs first, and its result is returned unchanged
                    // whatever the card work does.
                    val result = chain.proceed()
                    runCatching {
                        // Argument 1 is the `TransitionInfo`. Only recents cards recorded from
                        // this exact object are started here, because opening cards were already
                        // started at READY.
                        val rootTransition = chain.getArg<Any?>(1)
                        val safeLeashes = chain.getArg(2) as? Map<*, *> ?: return@runCatching
                        val finishTransaction = chain.getArg(3) as SurfaceControl.Transaction
                        val geometry = SystemUiRuntime.cardAnimationGeometry() ?: return@runCatching
                        openingCards.values.flatten().forEach settle@{ card ->
                            if (!card.opening && card.info === rootTransition) {
                                // Exact map lookup by the card's leash first, then the first
                                // `SurfaceControl` key that `isSameSurface` reports as the same.
                                // Cards with no entry, or whose value is not a `SurfaceControl`,
                                // are skipped.
                                val safe = (safeLeashes[card.surface] ?: safeLeashes.entries
                                    .firstOrNull { (key, _) -> key is SurfaceControl && isSameSurface.invoke(card.surface, key) == true }
                                    ?.value) as? SurfaceControl ?: return@settle
                                if (!safe.isValid) return@settle
                                // When the safe leash wraps the same surface as the card's leash,
                                // the card's own leash object is passed instead.
                                val settledSafe = if (isSameSurface.invoke(safe, card.surface) == true) card.surface else safe
                                TaskSurfaceCompat.startCardAnimation(
                                    card.id,
                                    card,
                                    finishTransaction,
                                    card.surface,
                                    settledSafe,
                                    geometry
                                )
                            }
                        }
                    }.onFailure {
                        NeXtepLog.warn("workspace_recents_handoff", "Unable to fit first card frame", it)
                    }
                    return result
                }
            })
        }
        /**
         * Used only to get hold of the `Transitions` instance. The proxy is registered once, on
         * the first call with a non-null receiver, and that receiver is kept for the remote-open
         * check.
         */
        module.hook(onReadyMethod).intercept(object : XposedInterface.Hooker {
            override fun intercept(chain: XposedInterface.Chain): Any? {
                val result = chain.proceed()
                val owner = chain.thisObject
                if (owner != null && registered == null) {
                    registerObserver.invoke(owner, proxy)
                    registered = owner
                }
                return result
            }
        })
    }

    /**
     * Returns null when there is no extended info, or when the task id is not an `Int`.
     */
    private fun readRecentsTaskId(getInfo: Method, field: Field, getTaskId: Method, info: Any): Int? {
        val extended = getInfo.invoke(field.get(info)) ?: return null
        return getTaskId.invoke(extended) as? Int
    }

    private fun observeReady(
        getType: Method,
        recentsType: Int,
        getChanges: Method,
        getTaskInfo: Method,
        getMode: Method,
        getStart: Method,
        getEnd: Method,
        getLeash: Method,
        openingCards: MutableMap<IBinder, MutableList<Card>>,
        openingTaskIdFromExt: ((Any) -> Int?)?,
        hasRemoteOpen: Method?,
        registered: () -> Any?,
        transition: IBinder,
        info: Any,
        startTransaction: SurfaceControl.Transaction,
        finishTransaction: SurfaceControl.Transaction
    ) {
        // The type is compared as a boxed value, so a non-`Int` result never matches.
        val type = getType.invoke(info)
        // 1 and 3: TRANSIT_OPEN and TRANSIT_TO_FRONT
        val opening = type == 3 || type == 1
        // Transitions that are neither opening nor recents are ignored. Without card geometry
        // nothing is tracked either.
        if (!opening && type != recentsType) return
        val geometry = SystemUiRuntime.cardAnimationGeometry() ?: return
        val changes = getChanges.invoke(info) as List<*>
        // Only opening transitions look up an exact task id; a failing read counts as none.
        val openingTaskId = if (opening) runCatching { openingTaskIdFromExt?.invoke(info) }.getOrNull() else null
        var overviewOpening = false
        val candidates = changes.filterNotNull().mapNotNull { change ->
            val task = getTaskInfo.invoke(change) as? ActivityManager.RunningTaskInfo ?: return@mapNotNull null
            val mode = getMode.invoke(change) as Int
            // Changes whose rotation differs between start and end are skipped.
            if (getStart.invoke(change) != getEnd.invoke(change)) return@mapNotNull null
            val windowState = TaskInfoCompat.readWindowState(task) ?: return@mapNotNull null
            // Only tasks on display 0 with windowing mode 1, not vendor-windowed, and covering the
            // whole screen qualify. For example, with geometry 1080×2400, the bounds must equal
            // `Rect(0, 0, 1080, 2400)`.
            if (windowState.displayId != 0 || windowState.windowingMode != 1 || windowState.vendorWindowed || windowState.bounds != Rect(0, 0, geometry.screenWidth, geometry.screenHeight)) {
                return@mapNotNull null
            }
            val activity = task.topActivity ?: task.baseActivity
            val packageName = activity?.packageName
            // Launcher tasks never become cards. A launcher change in mode 2 or 4 marks the
            // opening as coming from overview, which is passed to the policy.
            if (packageName == "com.android.launcher" || packageName == "com.oplus.launcher") {
                if (mode == 2 || mode == 4) overviewOpening = true
                return@mapNotNull null
            }
            if (task.taskId <= 0 || packageName == "com.android.systemui") return@mapNotNull null
            // A task qualifies when it is the exact opening task, when `TaskSurfaceCompat` already
            // owns it as the main task, or when its activity type is 1.
            val qualifies =
                task.taskId == openingTaskId ||
                    TaskSurfaceCompat.ownsMainTask(task.taskId) ||
                    TaskInfoCompat.activityType(task) == 1
            if (!qualifies) return@mapNotNull null
            // Opening cards need mode 1 or 3 and recents cards need mode 2 or 4, the reverse of
            // the launcher check above.
            if (opening) {
                if (mode != 1 && mode != 3) return@mapNotNull null
            } else if (mode != 2 && mode != 4) return@mapNotNull null
            val leash = getLeash.invoke(change) as SurfaceControl
            if (!leash.isValid) return@mapNotNull null
            // The second half of the pair is whether the base intent was launched from history.
            // The policy only sees it when there is exactly one candidate.
            Card(task.taskId, leash, info, finishTransaction, opening) to ((task.baseIntent?.flags ?: 0) and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0)
        }
        if (candidates.isEmpty()) return
        // Stays null for recents, where every candidate is tracked.
        val started: Int?
        if (opening) {
            // The policy picks the started task from the exact id, the candidate ids, the overview
            // flag and the history flag. Its callback asks the registered `Transitions` whether a
            // remote open was requested for this transition with the given action, and answers
            // false if that fails. A null choice drops the whole transition.
            started = RecentsTransitionPolicy.openingTask(openingTaskId, candidates.map { (card, _) -> card.id }, overviewOpening, candidates.singleOrNull()?.second == true) { action ->
                val method = hasRemoteOpen ?: return@openingTask false
                runCatching {
                    method.invoke(registered(), transition, action) == true
                }.getOrDefault(false)
            } ?: return
        } else started = null
        // For recents, every candidate is tracked and its animation starts later in the recents
        // start hook. For opening, only the chosen card is tracked, and its animation starts right
        // away on the start transaction with no safe leash.
        candidates.forEach { (card, _) ->
            if (!opening || started == null || card.id == started) {
                openingCards.getOrPut(transition) { mutableListOf() }.add(card)
                if (opening) {
                    TaskSurfaceCompat.startCardAnimation(card.id, card, startTransaction, card.surface, null, geometry)
                }
            }
        }
    }
}
