package io.github.caldalin.nextep.monitoring

import java.util.concurrent.atomic.AtomicLong

/** Counters for energy-relevant work done by the app. */
object WorkspaceEnergyDiagnostics {
    val taskQueries = AtomicLong()
    val previewCaptures = AtomicLong()
}
