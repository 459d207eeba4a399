/*
 * Decides whether a four-finger gesture request, delivered as an Intent, may switch the workspace
 * on or off, and if so forwards the change to requestWorkspace on the main thread. A request
 * passes only if it is fresh, the feature is enabled, the caller-supplied lambdas allow a change,
 * the screen is on and unlocked, and the request would actually change the current state. It also
 * requires that no policy task is blacklisted or, when game blocking is on, detected as a game.
 * Configuration is replaced wholesale through updateConfig and read on every check.
 */
package io.github.caldalin.nextep.systemui

import android.app.GameManager
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.Display
import io.github.caldalin.nextep.config.WorkspaceTopConfig
import io.github.caldalin.nextep.task.TaskRepository

internal class FourFingerGestureController(
    private val context: Context,
    private val isWorkspaceActive: () -> Boolean,
    private val visibleSlotTaskIds: () -> Set<Int>,
    private val canChangeWorkspace: () -> Boolean,
    private val requestWorkspace: (Boolean) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val taskRepository = TaskRepository(context)

    /**
     * Default configuration used until updateConfig is first called; every later check reads
     * whichever instance was stored last.
     */
    private var config = WorkspaceTopConfig()

    fun updateConfig(value: WorkspaceTopConfig) {
        config = value
    }

    /**
     * Returns true when the request was accepted and queued, and false when the intent carries no
     * REQUESTED_ACTIVE extra or fails the first check; true does not guarantee that the workspace
     * will change.
     */
    fun handleRequest(intent: Intent): Boolean {
        if (!intent.hasExtra(REQUESTED_ACTIVE)) {
            return false
        }

        val requestedActive = intent.getBooleanExtra(REQUESTED_ACTIVE, false)
        val gestureEventTime = intent.getLongExtra(GESTURE_EVENT_TIME, -1L)
        if (!isRequestAllowed(gestureEventTime, requestedActive)) {
            return false
        }

        // The conditions are checked again on the main looper because state can change between
        // receipt and execution, so a request that went stale or became redundant in the meantime
        // is dropped.
        handler.post {
            if (isRequestAllowed(gestureEventTime, requestedActive)) {
                requestWorkspace(requestedActive)
            }
        }
        return true
    }

    private fun isRequestAllowed(gestureEventTime: Long, requestedActive: Boolean): Boolean {
        // A missing event time defaults to -1, which makes the age larger than the timeout, and a
        // timestamp in the future gives a negative age; both fall outside 0..400 and are rejected.
        val gestureAge = SystemClock.uptimeMillis() - gestureEventTime
        return gestureAge in 0..GESTURE_TIMEOUT_MS &&
            config.fourFingerGestureEnabled &&
            canChangeWorkspace() &&
            isScreenReady() &&
            isWorkspaceActive() != requestedActive &&
            isGesturePolicyAllowed()
    }

    private fun isGesturePolicyAllowed(): Boolean {
        val runningTasks = taskRepository.runningTasks()
        // The foreground task is the first running task on display 0, in the order the repository
        // returns them; if there is none, the gesture is refused.
        val foreground = runningTasks.firstOrNull { it.displayId == 0 } ?: return false
        // While the workspace is shown, the tasks in its visible slots are checked as well;
        // distinctBy stops the foreground task from being counted twice when it also fills a slot.
        val workspaceTaskIds = if (isWorkspaceActive()) visibleSlotTaskIds() else emptySet()
        val policyTasks = (listOf(foreground) + runningTasks.filter { it.taskId in workspaceTaskIds })
            .distinctBy { it.taskId }
        return policyTasks.none { task ->
            task.component.packageName in config.fourFingerGestureBlacklist ||
                (config.fourFingerGestureBlockGames && isGame(task.component.packageName))
        }
    }

    private fun isGame(packageName: String): Boolean {
        val applicationInfo = runCatching {
            context.packageManager.getApplicationInfo(
                packageName,
                PackageManager.ApplicationInfoFlags.of(0),
            )
        }.getOrNull()
        // A package counts as a game if its manifest category is GAME or it has the FLAG_IS_GAME
        // flag; a lookup failure, such as an unknown package, just falls through to the game-mode
        // query.
        if (applicationInfo?.category == ApplicationInfo.CATEGORY_GAME ||
            (applicationInfo?.flags?.and(ApplicationInfo.FLAG_IS_GAME) ?: 0) != 0
        ) {
            return true
        }

        val gameMode = runCatching {
            gameModeMethod?.invoke(gameManager, packageName) as? Int
        }.getOrNull()
        // Any game mode other than unsupported marks the package as a game; a missing manager, a
        // missing method or a thrown call gives null, which means not a game.
        return gameMode != null && gameMode != GameManager.GAME_MODE_UNSUPPORTED
    }

    private val gameManager by lazy {
        runCatching { context.getSystemService(GameManager::class.java) }.getOrNull()
    }

    private val gameModeMethod by lazy {
        runCatching { gameManager?.javaClass?.getMethod("getGameMode", String::class.java) }.getOrNull()
    }

    /**
     * The screen must be interactive, not behind the keyguard, and the default display must be in
     * STATE_ON; a missing service or any thrown exception counts as not ready.
     */
    private fun isScreenReady(): Boolean = runCatching {
        val power = context.getSystemService(PowerManager::class.java) ?: return@runCatching false
        if (!power.isInteractive) return@runCatching false
        val keyguard = context.getSystemService(KeyguardManager::class.java)
            ?: return@runCatching false
        if (keyguard.isKeyguardLocked) return@runCatching false
        val display = context.getSystemService(DisplayManager::class.java)
            ?.getDisplay(Display.DEFAULT_DISPLAY)
            ?: return@runCatching false
        display.state == Display.STATE_ON
    }.getOrDefault(false)

    private companion object {
        const val GESTURE_TIMEOUT_MS = 400L
        const val REQUESTED_ACTIVE = "io.github.caldalin.nextep.extra.REQUESTED_ACTIVE"
        const val GESTURE_EVENT_TIME = "io.github.caldalin.nextep.extra.GESTURE_EVENT_TIME"
    }
}
