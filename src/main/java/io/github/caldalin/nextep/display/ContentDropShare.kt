/*
 * Turns content dropped onto a task into a share Intent sent into that task. read checks the
 * drag's ClipData on the calling thread and keeps a copy plus the drag's permission token. prepare
 * then runs on one daemon worker thread: it adds the source user id to content URIs, works out a
 * MIME type, hands URI access to the target task and posts the result to the main looper. The
 * Prepared it returns owns the handed-over permission lease; launch starts the Intent, and
 * finishHandoff and close pass on to or release that lease, logging failures rather than throwing.
 */
package io.github.caldalin.nextep.display

import android.app.ActivityOptions
import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.view.Display
import android.view.DragEvent
import io.github.caldalin.nextep.framework.TaskInfoCompat
import io.github.caldalin.nextep.framework.UserTargetedActivityLauncher
import io.github.caldalin.nextep.logging.NeXtepLog
import io.github.caldalin.nextep.task.TaskRepository
import io.github.caldalin.nextep.workspace.ContentDropPermissionContract
import java.io.Closeable
import java.util.concurrent.Executors

internal object ContentDropShare {
    /**
     * permissions is whatever ContentDropPermissionContract.fromEvent returned for the drag;
     * prepare fails if it is null and there are content URIs.
     */
    data class Payload(val clip: ClipData, val permissions: IBinder?)

    class Prepared(
        val target: TaskRepository.TaskSnapshot,
        private val intent: Intent,
        private val permissions: ContentDropPermissionContract.Lease?,
    ) : Closeable {
        /**
         * Becomes true only after the activity start succeeded.
         */
        var launched = false
            private set

        /**
         * Failures in the reflection or the start come back as a failed Result, and launched stays
         * false.
         */
        fun launch(context: Context): Result<Unit> = runCatching {
            val options = ActivityOptions.makeBasic().apply {
                setLaunchDisplayId(Display.DEFAULT_DISPLAY)
                // These setters are looked up by reflection; if one is missing, getMethod throws
                // and launch fails rather than starting the Intent without it.
                ActivityOptions::class.java.getMethod("setLaunchTaskId", Int::class.javaPrimitiveType)
                    .invoke(this, target.taskId)
                ActivityOptions::class.java.getMethod(
                    "setLaunchWindowingMode",
                    Int::class.javaPrimitiveType,
                ).invoke(this, WINDOWING_MODE_FULLSCREEN)
            }
            // getOrThrow rethrows a failed start, so the next line is skipped.
            UserTargetedActivityLauncher.start(context, intent, options.toBundle()).getOrThrow()
            launched = true
        }

        fun finishHandoff() {
            // With no lease this does nothing; errors are logged, not thrown.
            runCatching { permissions?.finishHandoff() }.onFailure { error ->
                NeXtepLog.warn(
                    "content_drag",
                    "Share window handoff could not be finished",
                    error,
                )
            }
        }

        /**
         * Errors are logged, so close never throws to the caller.
         */
        override fun close() {
            runCatching { permissions?.close() }.onFailure { error ->
                NeXtepLog.warn(
                    "content_drag",
                    "Share permissions could not be released",
                    error,
                )
            }
        }
    }

    private const val MAX_ITEMS = 32
    /**
     * Limit on the total length of text across all items, not on each item.
     */
    private const val MAX_TEXT_CHARS = 100_000
    private const val WINDOWING_MODE_FULLSCREEN = 1

    /**
     * One thread, so prepare calls run one at a time in the order they are submitted; daemon, so
     * it does not keep the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "NeXtep-ContentShare").apply { isDaemon = true }
    }
    /**
     * Used to deliver onFinished on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Any rejected drop throws IllegalStateException from error or check.
     */
    fun read(event: DragEvent): Payload {
        val clip = event.clipData ?: error("No dropped content")
        // For example, 0 items or 33 items are rejected.
        check(clip.itemCount in 1..MAX_ITEMS) { "Unsupported item count" }
        val items = (0 until clip.itemCount).map { index ->
            val item = clip.getItemAt(index)
            check(item.intent == null) { "App/intent drags are not content shares" }
            // Items without a URI pass; a URI must be content, http or https.
            item.uri?.let { check(it.scheme in setOf("content", "http", "https")) { "Unsupported URI scheme" } }
            // The copy keeps only text, HTML text and URI, and text becomes a plain String.
            ClipData.Item(item.text?.toString(), item.htmlText, null, item.uri)
        }
        // For example, two items of 60,000 characters each total 120,000 and are rejected.
        check(items.sumOf { it.text?.length ?: 0 } <= MAX_TEXT_CHARS) { "Dropped text exceeds limit" }
        // A ClipData preserves one or more MIME descriptions; addItem does not.
        // Keep the drag source's complete description.
        val retained = ClipData(ClipDescription(clip.description), items.first()).apply {
            items.drop(1).forEach(::addItem)
        }
        // fromEvent is called here, while the DragEvent is still at hand.
        return Payload(retained, ContentDropPermissionContract.fromEvent(event))
    }

    /** Builds the share Intent for the target task on a worker thread and reports the result on the main thread. */
    fun prepare(
        context: Context,
        target: TaskRepository.TaskSnapshot,
        payload: Payload,
        onFinished: (Result<Prepared>) -> Unit,
    ) {
        worker.execute {
            // Declared outside runCatching so the failure path below can still close a lease that
            // was made.
            var delegated: ContentDropPermissionContract.Lease? = null
            val result = runCatching {
                val clip = payload.clip
                val sourceUserId = TaskInfoCompat.userIdentifier(Process.myUserHandle())
                    ?: error("Unknown source user")
                val normalized = (0 until clip.itemCount)
                    .mapNotNull { clip.getItemAt(it).uri }
                    .filter { it.scheme == "content" }
                    .map { uri ->
                        val authority = checkNotNull(uri.encodedAuthority)
                        if ('@' in authority) uri else {
                            uri.buildUpon().encodedAuthority("$sourceUserId@$authority").build()
                        }
                    }
                    .distinct()
                // For each item, non-empty text wins; otherwise an http or https URI is sent as
                // text, and content-only items add nothing here.
                val text = (0 until clip.itemCount).mapNotNull { index ->
                    val item = clip.getItemAt(index)
                    item.text?.toString()?.takeIf(String::isNotEmpty)
                        ?: item.uri?.takeIf { it.scheme == "http" || it.scheme == "https" }?.toString()
                }
                check(normalized.isNotEmpty() || text.isNotEmpty()) { "No shareable content" }
                val targetUser = target.userId ?: error("Unknown target user")
                // UserHandle.of is reached by reflection; a failure here fails the whole
                // preparation.
                val targetUserHandle = UserHandle::class.java.getMethod(
                    "of",
                    Int::class.javaPrimitiveType,
                ).invoke(null, targetUser) as UserHandle
                // URI access is delegated to the target task before the Intent is built.
                var shareMime = "text/plain"
                var delegatedClip: ClipData? = null
                if (normalized.isNotEmpty()) {
                    val permissions = payload.permissions ?: error("Source did not grant URI access")
                    // The source lease is used only to resolve types and hand over access, and is
                    // closed when this block ends.
                    ContentDropPermissionContract.takeSource(permissions).use {
                        val resolved = normalized.mapNotNull { uri ->
                            runCatching { context.contentResolver.getType(uri) }.getOrNull()
                        }
                        // If any getType failed or returned null, the drag description's types,
                        // minus uri-list and plain text, are added. For example, with two URIs
                        // where only one resolves to image/png, mimes is image/png plus those
                        // description types.
                        val mimes = if (resolved.size == normalized.size) resolved else {
                            resolved + (0 until clip.description.mimeTypeCount)
                                .map(clip.description::getMimeType)
                                .filterNot { it == ClipDescription.MIMETYPE_TEXT_URILIST || it == ClipDescription.MIMETYPE_TEXT_PLAIN }
                        }
                        shareMime = commonMime(mimes)
                        val shareClip = ClipData(
                            "NeXtep shared content",
                            arrayOf(shareMime),
                            ClipData.Item(normalized.first()),
                        ).apply { normalized.drop(1).forEach { addItem(ClipData.Item(it)) } }
                        delegatedClip = shareClip
                        // The handed-over lease goes in the outer variable and passes to Prepared
                        // on success.
                        delegated = ContentDropPermissionContract.delegate(permissions, target.taskId, shareClip)
                    }
                }
                // SEND_MULTIPLE only for more than one content URI; text-only shares use SEND with
                // text/plain.
                val send = Intent(
                    if (normalized.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND,
                ).setPackage(target.component.packageName)
                    .setType(shareMime)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("io.github.caldalin.nextep.extra.TARGET_USER", targetUserHandle)
                    .putExtra("io.github.caldalin.nextep.extra.CONTENT_SHARE_TASK_ID", target.taskId)
                if (normalized.isNotEmpty()) {
                    send.clipData = delegatedClip
                    // Read access travels through the clipData set above.
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    if (normalized.size == 1) send.putExtra(Intent.EXTRA_STREAM, normalized.first())
                    else send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(normalized))
                }
                // Several texts are sent as one string, joined by newlines.
                if (text.isNotEmpty()) send.putExtra(Intent.EXTRA_TEXT, text.joinToString("\n"))
                Prepared(target, send, delegated)
            }
            // On failure the handed-over lease is closed here, because no Prepared will own it.
            result.onFailure { runCatching { delegated?.close() } }
            // onFinished always runs on the main thread, whether preparation succeeded or failed.
            handler.post { onFinished(result) }
        }
    }

    private fun commonMime(types: List<String>): String {
        val concrete = types.filter { it.contains('/') }.distinct()
        if (concrete.isEmpty()) return "application/octet-stream"
        if (concrete.size == 1) return concrete.first()
        val groups = concrete.map { it.substringBefore('/') }.distinct()
        return groups.singleOrNull()?.let { "$it/*" } ?: "*/*"
    }

}
