/*
 * Stops drag-and-drop from reaching windows of one fixed package inside the window manager while a
 * workspace is active and a global setting allows it. The install method resolves every reflective
 * class, field and method before registering any hook, so a missing one throws before anything is
 * hooked. The drop-target, touchable-region and input-handle hooks all ask installBlocked, which
 * reads the shared volatile state. After systemReady, setup on the main looper registers observers
 * for the setting and the workspace flag. Each change runs refresh, which rebuilds the state and,
 * if it changed, makes display 0 rebuild its input windows under the window manager lock.
 */
package io.github.caldalin.nextep.systemserver

import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.graphics.Region
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.SurfaceControl
import android.view.WindowManager
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.workspace.SystemServerWorkspaceBridge
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean

internal object SystemDragShareHook {
    /**
     * Active mirrors the workspace flag and enabled mirrors the setting; the default value is
     * inactive, so it blocks nothing, and refresh compares whole values to skip redundant input
     * updates.
     */
    data class State(val active: Boolean = false, val enabled: Boolean = true)

    /**
     * Written on the main looper by refresh and read from hook threads, so it is volatile; readers
     * copy it into a local once.
     */
    @Volatile private var state = State()
    /**
     * Ensures the systemReady setup and observer registration happen at most once.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * Limits failure logging to the first error seen.
     */
    private val failureReported = AtomicBoolean(false)

    // Held so the registered observers stay referenced for the process lifetime.
    private var observer: ContentObserver? = null
    private var workspaceObserver: ContentObserver? = null

    /**
     * One main-looper handler serves the posted setup and both observers, so refresh always runs
     * on that thread.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun install(module: XposedModule, loader: ClassLoader) {
        val windowState = loader.loadClass("com.android.server.wm.WindowState")
        val attrs = windowState.getDeclaredField("mAttrs").apply { isAccessible = true }
        val displayId = windowState.method("getDisplayId")
        val dragState = loader.loadClass("com.android.server.wm.DragState")
        // Every isValidDropTarget overload that takes a WindowState first and returns boolean is
        // hooked; check throws IllegalStateException when there are none.
        val validators =
            dragState.declaredMethods.filter {
                it.name == "isValidDropTarget" &&
                    it.parameterTypes.firstOrNull() == windowState &&
                    it.returnType == Boolean::class.javaPrimitiveType
            }
        check(validators.isNotEmpty()) { "No compatible drag target validation" }

        val inputMonitor = loader.loadClass("com.android.server.wm.InputMonitor")
        val wrapper = loader.loadClass("com.android.server.wm.InputWindowHandleWrapper")
        val populate =
            inputMonitor.method(
                "populateInputWindowHandle",
                wrapper,
                windowState,
            )
        val maskInputConfig =
            wrapper.method(
                "setInputConfigMasked",
                Integer.TYPE,
                Integer.TYPE,
            )
        // Used as both the value and the mask in setInputConfigMasked, so only the not-touchable
        // bit is set and other flags keep their state.
        val notTouchable = loader.loadClass("android.os.InputConfig").getField("NOT_TOUCHABLE").getInt(null)
        val setRegion = wrapper.method("setTouchableRegion", Region::class.java)
        val setCrop =
            wrapper.method(
                "setReplaceTouchableRegionWithCrop",
                java.lang.Boolean.TYPE,
            )
        val setCropLayer = wrapper.method("setTouchableRegionCrop", SurfaceControl::class.java)
        val windowTouchable = windowState.method("getTouchableRegion", Region::class.java)

        val service = loader.loadClass("com.android.server.wm.WindowManagerService")
        val context = service.getDeclaredField("mContext").apply { isAccessible = true }
        val lock = service.getDeclaredField("mGlobalLock").apply { isAccessible = true }
        val root = service.getDeclaredField("mRoot").apply { isAccessible = true }
        val getDisplayContent = root.type.method("getDisplayContent", Integer.TYPE)
        val monitor = getDisplayContent.returnType.method("getInputMonitor")
        val updateInput = inputMonitor.method("updateInputWindowsLw", java.lang.Boolean.TYPE)
        val systemReady = service.method("systemReady")

        validators.forEach { method ->
            method.isAccessible = true
            module
                .hook(method)
                .intercept(
                    XposedInterface.Hooker { chain ->
                        if (installBlocked(attrs, displayId, chain.args.firstOrNull())) false else chain.proceed()
                    },
                )
        }
        module
            .hook(windowTouchable)
            .intercept(
                XposedInterface.Hooker { chain ->
                    val result = chain.proceed()
                    // The original fills the Region argument first; for a blocked window that
                    // out-parameter is then emptied, and the return value passes through
                    // unchanged.
                    if (installBlocked(attrs, displayId, chain.thisObject)) {
                        (chain.args[0] as? Region)?.setEmpty()
                    }
                    result
                },
            )
        // Marks the blocked window's input handle as not touchable so it receives no drag input.
        module
            .hook(populate)
            .intercept(
                XposedInterface.Hooker { chain ->
                    val result = chain.proceed()
                    // Argument 1 is the WindowState being populated and argument 0 is the handle
                    // wrapper being filled.
                    if (installBlocked(attrs, displayId, chain.args[1])) {
                        runCatching {
                            val target = chain.args[0] ?: return@runCatching
                            maskInputConfig.invoke(target, notTouchable, notTouchable)
                            // An empty region with crop replacement off and no crop layer leaves
                            // the handle with no touchable area at all.
                            setRegion.invoke(target, Region())
                            setCrop.invoke(target, false)
                            setCropLayer.invoke(target, null)
                        }.onFailure(::reportFailure)
                    }
                    result
                },
            )
        // Callers are deoptimized so inlined calls still go through the hooks above.
        dragState.declaredMethods.filter { it.name == "sendDragStartedLocked" }.forEach(module::deoptimize)
        // Optional step: if the consumer class is absent, only a warning is logged and install
        // continues.
        runCatching {
            loader
                .loadClass("com.android.server.wm.InputMonitor\$UpdateInputForAllWindowsConsumer")
                .declaredMethods
                .filter { it.name == "accept" }
                .forEach(module::deoptimize)
        }.onFailure { NeXtepLog.warn("system_drag_share", "Optional input consumer deoptimization unavailable", it) }
        module
            .hook(systemReady)
            .intercept(
                XposedInterface.Hooker { chain ->
                    val result = chain.proceed()
                    // A second systemReady call returns without registering observers again.
                    if (!initialized.compareAndSet(false, true)) return@Hooker result
                    val target = chain.thisObject ?: return@Hooker result
                    // Posted so setup runs on the main looper after systemReady returns; any
                    // failure resets to the non-blocking default state.
                    handler.post {
                        runCatching {
                            val runtimeContext = context.get(target) as Context
                            val settings = runtimeContext.contentResolver
                            // Shared by both observers, so a change in either source triggers the
                            // same refresh.
                            val refreshShare = {
                                refresh(
                                    runtimeContext,
                                    settings,
                                    lock,
                                    target,
                                    root,
                                    getDisplayContent,
                                    updateInput,
                                    monitor,
                                )
                            }
                            val value =
                                object : ContentObserver(handler) {
                                    override fun onChange(selfChange: Boolean) = refreshShare()
                                }
                            // This key must match the one read in refresh; descendant URIs are not
                            // observed.
                            settings.registerContentObserver(
                                Settings.Global.getUriFor("nextep_workspace_block_system_drag_share_v1"),
                                false,
                                value,
                            )
                            observer = value
                            // Keeping the returned observer referenced keeps the workspace
                            // callback registered.
                            workspaceObserver = SystemServerWorkspaceBridge.observeWorkspaceActive(runtimeContext, handler) { refreshShare() }
                        }.onFailure {
                            state = State()
                            reportFailure(it)
                        }
                    }
                    result
                },
            )

        NeXtepLog.info("system_drag_share", "Installed scoped content portal drag suppression")
    }

    private fun installBlocked(
        attrs: Field,
        displayId: Method,
        window: Any?,
    ): Boolean {
        // The state is read once so the active and enabled checks and the policy call see the same
        // snapshot.
        val current = state
        // Cheap exits before any reflection: a null window, an inactive workspace or a disabled
        // setting never block.
        if (window == null || !current.active || !current.enabled) return false
        return runCatching {
            val params = attrs.get(window) as? WindowManager.LayoutParams ?: return false
            // Only this package name reaches the policy, so other windows never pay for the
            // display id call.
            if (params.packageName != "com.oplus.contentportal") return false
            // The final decision is delegated with the display id and window title.
            SystemDragSharePolicy.shouldBlock(
                current.active,
                current.enabled,
                displayId.invoke(window) as Int,
                params.packageName,
                params.title?.toString(),
            )
        }.onFailure(::reportFailure).getOrDefault(false)
    }

    // Looks the method up on the class and then on each superclass in turn.
    private fun Class<*>.method(
        name: String,
        vararg parameters: Class<*>,
    ) = generateSequence(this) { it.superclass }
        .mapNotNull { runCatching { it.getDeclaredMethod(name, *parameters) }.getOrNull() }
        .first()
        .apply { isAccessible = true }

    /**
     * Rebuilds the state from the workspace flag and the setting. An unset setting defaults to 1,
     * so blocking is enabled; with a stored 0, enabled becomes false and installBlocked returns
     * false.
     */
    private fun refresh(
        context: Context,
        settings: ContentResolver,
        lock: Field,
        service: Any?,
        root: Field,
        getDisplayContent: Method,
        updateInput: Method,
        monitor: Method,
    ) {
        val next =
            runCatching {
                State(
                    active = SystemServerWorkspaceBridge.isWorkspaceActive(context),
                    enabled = Settings.Global.getInt(
                        settings,
                        "nextep_workspace_block_system_drag_share_v1",
                        1,
                    ) == 1,
                )
            }.onFailure(::reportFailure).getOrDefault(State())
        // Unchanged state skips the lock and the input rebuild.
        if (next == state) return
        // Published before the rebuild so the populate hook invoked during it sees the new value.
        state = next
        runCatching {
            // Holds the window manager global lock while display 0's input monitor is asked to
            // update its input windows, so the populate hook reapplies or drops the mask. If there
            // is no display 0 content, nothing is updated.
            synchronized(checkNotNull(lock.get(service)) { "Window manager lock unavailable" }) {
                getDisplayContent.invoke(root.get(service), 0)?.let {
                    updateInput.invoke(monitor.invoke(it), true)
                }
            }
        }.onFailure(::reportFailure)
    }

    /**
     * Only the first failure is logged; later ones are silently ignored.
     */
    private fun reportFailure(error: Throwable) {
        if (failureReported.compareAndSet(false, true)) {
            NeXtepLog.warn("system_drag_share", "Content portal drag compatibility unavailable", error)
        }
    }
}
