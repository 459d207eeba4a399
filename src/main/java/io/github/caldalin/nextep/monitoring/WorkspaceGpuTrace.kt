/*
 * Answers a GPU clock query sent as an ordered broadcast. The receiver set up by register accepts
 * the query only from SystemUI's uid, runs perfetto on one worker thread, and writes the parsed
 * kHz value into the broadcast result. query sends that broadcast and passes the result to
 * onResult in MHz, or null. The receiver's rate-limit fields are read and written only on the main
 * looper.
 */
package io.github.caldalin.nextep.monitoring

import android.app.BroadcastOptions
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.github.caldalin.nextep.logging.NeXtepLog
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Serves SystemUI's broadcast-guarded request with a 850 ms Perfetto ftrace
 * session. Shell collection is rate-limited and bounded to 64 KiB.
 */
internal object WorkspaceGpuTrace {
    private const val ACTION = "io.github.caldalin.nextep.action.QUERY_GPU_CLOCK"
    private const val STATUS_BAR_PERMISSION = "android.permission.STATUS_BAR_SERVICE"
    private const val RESULT_CLOCK = 20039
    private const val EXTRA_KHZ = "khz"
    private const val MIN_INTERVAL_MS = 4_000L
    private const val PROCESS_TIMEOUT_MS = 2_500L
    private const val MAX_TRACE_BYTES = 64 * 1024

    /**
     * Set before registering so that repeated calls register only once; cleared on failure so a
     * later call can retry.
     */
    private val registered = AtomicBoolean(false)
    /**
     * Limits the tracing-failure warning to once per process.
     */
    private val loggedFailure = AtomicBoolean(false)
    /**
     * Main-looper handler used to deliver broadcasts, run the timeout and clear inFlight, so the
     * receiver's fields stay on one thread.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * A single thread means at most one perfetto process runs at a time.
     */
    private val worker by lazy {
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "NeXtep-gpu-trace")
        }
    }

    fun register(context: Context) {
        if (!registered.compareAndSet(false, true)) return
        runCatching {
            val systemUi = context.packageManager.getApplicationInfo("com.android.systemui", 0)
            val receiver = object : BroadcastReceiver() {
                private var nextAllowedAt = 0L
                private var inFlight = false

                override fun onReceive(receiverContext: Context, intent: Intent) {
                    // Results are only readable in an ordered broadcast, and sentFromUid is known
                    // only because the sender shares its identity.
                    if (intent.action != ACTION || !isOrderedBroadcast || sentFromUid != systemUi.uid) {
                        return
                    }
                    val now = SystemClock.elapsedRealtime()
                    // For example, a request at 10000 ms sets nextAllowedAt to 14000, so a request
                    // at 12000 is dropped with its result untouched.
                    if (inFlight || now < nextAllowedAt) return
                    nextAllowedAt = now + MIN_INTERVAL_MS
                    inFlight = true
                    // finish in the finally block must always run, or the ordered broadcast stays
                    // open until it times out.
                    val result = goAsync()
                    worker.execute {
                        try {
                            // When parsing yields null, the sender's initial code 0 remains, which
                            // query treats as no value.
                            readClockKhz()?.let { khz ->
                                result.resultCode = RESULT_CLOCK
                                result.setResultExtras(Bundle().apply { putLong(EXTRA_KHZ, khz) })
                            }
                        } finally {
                            result.finish()
                            handler.post { inFlight = false }
                        }
                    }
                }
            }
            context.registerReceiver(
                receiver,
                IntentFilter(ACTION),
                STATUS_BAR_PERMISSION,
                handler,
                Context.RECEIVER_EXPORTED,
            )
        }.onFailure { error ->
            registered.set(false)
            NeXtepLog.warn("workspace_gpu_trace", "GPU clock receiver unavailable", error)
        }
    }

    fun query(context: Context, onResult: (Double?) -> Unit) {
        val responseHandler = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                // Accepts only RESULT_CLOCK with an extra in 0..3,000,000 kHz; a missing extra
                // reads as -1 and is rejected.
                val khz = resultCode.takeIf { it == RESULT_CLOCK }
                    ?.let { getResultExtras(false) }?.getLong(EXTRA_KHZ, -1L)
                    ?.takeIf { it in 0..3_000_000 }
                // Converts kHz to MHz, so 585000 becomes 585.0.
                onResult(khz?.div(1_000.0))
            }
        }
        runCatching {
            val intent = Intent(ACTION).setPackage("android")
                .addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY)
            // Shares the sender's identity so the receiver's uid check can see it.
            val options = BroadcastOptions.makeBasic().setShareIdentityEnabled(true)
            context.sendOrderedBroadcast(
                intent,
                null,
                options.toBundle(),
                responseHandler,
                handler,
                0,
                null,
                null,
            )
        }.onFailure {
            onResult(null)
        }
    }

    /**
     * Writes the config to perfetto's stdin and reads the trace from stdout.
     */
    private fun readClockKhz(): Long? = runCatching {
        val process = ProcessBuilder("/system/bin/perfetto", "--txt", "-c", "-", "-o", "-")
            .redirectError(File("/dev/null"))
            .start()
        // Kills perfetto if it runs past 2.5 s, which also unblocks the read below.
        val timeout = Runnable { runCatching { process.destroyForcibly() } }
        handler.postDelayed(timeout, PROCESS_TIMEOUT_MS)
        try {
            // Closing the writer ends stdin, so perfetto receives the whole config.
            process.outputStream.bufferedWriter().use { it.write(CONFIG) }
            // Reads one byte past the limit so that output over 64 KiB is rejected rather than
            // parsed in truncated form.
            val bytes = process.inputStream.use { it.readNBytes(MAX_TRACE_BYTES + 1) }
            bytes.takeIf { it.size <= MAX_TRACE_BYTES }
                ?.let(GpuClockTraceParser::latestKhz)
        } finally {
            handler.removeCallbacks(timeout)
            process.destroy()
        }
    }.onFailure { error ->
        if (loggedFailure.compareAndSet(false, true)) {
            NeXtepLog.warn("workspace_gpu_trace", "GPU clock tracing failed", error)
        }
    }.getOrNull()

    /**
     * Text-format config: a 64 KB ring buffer, 850 ms, and only the gpu_frequency event.
     */
    private const val CONFIG = """
        buffers { size_kb: 64 fill_policy: RING_BUFFER }
        duration_ms: 850
        data_sources {
          config { name: "linux.ftrace" ftrace_config { ftrace_events: "power/gpu_frequency" } }
        }
    """
}
