/*
 * Hooks the system media service's playback-state callbacks to remember each session record they
 * see, held weakly. tokensFor reads that set and returns session tokens for one package and uid
 * whose records report they are not closed. install must run first, and a session appears only
 * after its playback state has changed at least once.
 */
package io.github.caldalin.nextep.systemserver

import android.media.session.MediaSession

import io.github.libxposed.api.XposedModule

import java.util.WeakHashMap

/** Tracks media session records seen by the playback callback and exposes their tokens. */
internal object ControlAreaVideoMediaSessions {
    /**
     * Used as a weak set, so records drop out when nothing else holds them. WeakHashMap is not
     * synchronized, so each access locks on it.
     */
    private val records = WeakHashMap<Any, Unit>()

    fun install(module: XposedModule, classLoader: ClassLoader) {
        val serviceClass = classLoader.loadClass("com.android.server.media.MediaSessionService")
        val recordClass = classLoader.loadClass("com.android.server.media.MediaSessionRecord")
        // Keeps every overload by that name whose first parameter can take a record.
        val methods = serviceClass.declaredMethods.filter { method ->
            method.name == "onSessionPlaybackStateChanged" &&
                method.parameterTypes.firstOrNull()?.isAssignableFrom(recordClass) == true
        }
        // Throws IllegalStateException so install fails when no callback matches.
        check(methods.isNotEmpty()) { "No compatible media playback callback" }
        // Every matching callback records the session passed as its first argument.
        methods.forEach { method ->
            method.isAccessible = true
            module.hook(method).intercept { chain ->
                val result = chain.proceed()
                runCatching {
                    val record = chain.getArg<Any?>(0)
                    if (record?.let(recordClass::isInstance) == true) {
                        synchronized(records) { records[record] = Unit }
                    }
                }
                result
            }
        }
    }

    fun tokensFor(packageName: String, ownerUid: Int): List<MediaSession.Token> {
        // Copies the keys under the lock so the reflective calls below run without holding it.
        val snapshot = synchronized(records) { records.keys.toList() }
        return snapshot.mapNotNull { record ->
            val owner = ControlVideoReflect.call(record, "getUid") as? Int
            // getUid must give an Int equal to ownerUid, and isClosed must give exactly false;
            // anything else skips the record.
            if (owner == ownerUid &&
                ControlVideoReflect.call(record, "getPackageName") == packageName &&
                ControlVideoReflect.call(record, "isClosed") == false
            ) {
                ControlVideoReflect.call(record, "getSessionToken") as? MediaSession.Token
            } else {
                null
            }
        }
    }

}
