/*
 * Finds, by reflection, a static method that returns a lock manager and that manager's method
 * returning the lock data handler. It tries every one- and two-letter class name in the handler
 * type's package. resolve keeps the first loadable class that bind accepts. bind requires a static
 * void no-argument d(), then a static no-argument method whose return type passes isManager, then
 * an instance no-argument method on that type returning the handler type. Both methods are made
 * accessible before they are wrapped.
 */
package io.github.caldalin.nextep.launcher

import android.content.Intent
import java.lang.reflect.Method
import java.lang.reflect.Modifier

/**
 * The launcher's recent-task lock manager, found by shape: [manager] is a static no-argument
 * method whose return type has the lock and unlock methods, and [data] reads the manager's
 * lock data handler. The manager's class name is obfuscated, so resolve looks at the short class
 * names of the handler's package.
 */
internal class RecentTaskLockBinding(val manager: Method, val data: Method) {
    companion object {
        fun resolve(handlerType: Class<*>, loadClass: (String) -> Class<*>): RecentTaskLockBinding? {
            // A handler class in the default package gives an empty prefix, so the candidates are
            // bare letters; a.b.Handler gives the prefix "a.b.".
            val prefix = handlerType.name.substringBeforeLast('.', "").let { if (it.isEmpty()) it else "$it." }
            val letters = ('a'..'z').map(Char::toString)
            // The 26 single letters come first, then the 676 two-letter names from aa to zz, 702
            // in all.
            val names = letters + letters.flatMap { first -> letters.map { first + it } }
            return names.asSequence()
                .mapNotNull { runCatching { loadClass(prefix + it) }.getOrNull() }
                .firstNotNullOfOrNull { bind(it, handlerType) }
        }

        private fun bind(owner: Class<*>, handlerType: Class<*>): RecentTaskLockBinding? {
            val notify = runCatching { owner.getDeclaredMethod("d") }.getOrNull()
            if (notify == null || !Modifier.isStatic(notify.modifiers) || notify.returnType != Void.TYPE) return null
            return owner.declaredMethods.asSequence()
                .filter { Modifier.isStatic(it.modifiers) && it.parameterCount == 0 && isManager(it.returnType) }
                .firstNotNullOfOrNull { manager ->
                    manager.returnType.declaredMethods.firstOrNull {
                        // Any matching method qualifies, so the first one that declaredMethods
                        // returns is used, and the JVM does not fix that order.
                        !Modifier.isStatic(it.modifiers) && it.parameterCount == 0 &&
                            handlerType.isAssignableFrom(it.returnType)
                    }?.let { data ->
                        manager.isAccessible = true
                        data.isAccessible = true
                        RecentTaskLockBinding(manager, data)
                    }
                }
        }

        private fun isManager(type: Class<*>): Boolean {
            if (type.isPrimitive) return false
            fun instance(name: String, vararg parameters: Class<*>?) =
                runCatching { type.getDeclaredMethod(name, *parameters) }.getOrNull()
                    ?.takeIf { !Modifier.isStatic(it.modifiers) }
            val int = Int::class.javaPrimitiveType
            val boolean = Boolean::class.javaPrimitiveType
            // Both instance methods must exist with exactly these parameter types; only the return
            // type of p is checked.
            return instance("l", String::class.java, int, Intent::class.java, boolean) != null &&
                instance("p", int, String::class.java, boolean, boolean)?.returnType == Void.TYPE
        }
    }
}
