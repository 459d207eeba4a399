/*
 * After the application's own `onCreate` has run in the `tv.danmaku.bili` process, an exported
 * receiver is registered for the resize action. Only senders holding STATUS_BAR_SERVICE can reach
 * it. For each matching broadcast, the receiver finds the root view whose window token equals the
 * `window` binder extra. It then creates a `BilibiliVideoWindow` for that view and connects it to
 * the `channel` Messenger. Errors are logged and never reach the app.
 */
package io.github.caldalin.nextep.bilibili

import android.app.Application
import android.app.Instrumentation
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.Messenger
import android.view.inspector.WindowInspector
import io.github.caldalin.nextep.workspace.BilibiliVideoResize
import io.github.libxposed.api.XposedModule
import io.github.caldalin.nextep.logging.NeXtepLog

object BilibiliVideoWindowHook {
    fun install(module: XposedModule) {
        module.hook(
            Instrumentation::class.java.getDeclaredMethod(
                "callApplicationOnCreate",
                Application::class.java,
            ),
        ).intercept { chain ->
            val arg: Any? = chain.getArg(0)
            val app = arg as? Application
            // Registration happens after `proceed`, so the app's own `onCreate` has completed
            // first.
            val result = chain.proceed()
            if (app?.packageName == BilibiliVideoResize.PACKAGE) {
                runCatching {
                    app.registerReceiver(
                        receiver,
                        IntentFilter(BilibiliVideoResize.CONNECT),
                        "android.permission.STATUS_BAR_SERVICE",
                        null,
                        Context.RECEIVER_EXPORTED,
                    )
                }.onFailure { NeXtepLog.error("bilibili_video", "Hook initialization failed open", it) }
            }
            result
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The broadcast must also name this package explicitly.
            if (intent.action != BilibiliVideoResize.CONNECT || intent.`package` != BilibiliVideoResize.PACKAGE) return
            runCatching {
                val bundle = intent.extras ?: return
                val token = bundle.getBinder(BilibiliVideoResize.WINDOW) ?: return
                val channel = intent.getParcelableExtra(BilibiliVideoResize.CHANNEL, Messenger::class.java) ?: return
                // A token that matches no window or several windows does nothing.
                val root = WindowInspector.getGlobalWindowViews().singleOrNull { it.windowToken === token } ?: return
                // Only roots driven by the main looper qualify, matching the Handler thread of
                // `BilibiliVideoWindow`. Each broadcast creates a new instance, which takes
                // ownership on its first FIT or FILL message.
                if (root.handler?.looper == Looper.getMainLooper()) BilibiliVideoWindow(root, token).connect(channel)
            }.onFailure { NeXtepLog.error("bilibili_video", "Hook initialization failed open", it) }
        }
    }
}
