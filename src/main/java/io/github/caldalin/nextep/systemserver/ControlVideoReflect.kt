/*
 * Caches reflective field reads and method calls, keyed by runtime class name and member name,
 * plus the argument runtime class names for methods. Both kinds of lookup search from the runtime
 * class up through its superclasses. Missing fields are remembered so later reads return null at
 * once. call turns any failure into null, while callRequired throws when no method matches or the
 * invocation fails.
 */
package io.github.caldalin.nextep.systemserver

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

internal object ControlVideoReflect {
    private val fields = ConcurrentHashMap<String, Field>()
    private val methods = ConcurrentHashMap<String, Method>()
    private val missingFields = ConcurrentHashMap.newKeySet<String>()

    fun field(target: Any, name: String): Any? {
        val key = "${target.javaClass.name}#$name"
        // A key recorded as missing is never retried, even though nothing ever removes it.
        if (key in missingFields) return null
        val field = fields.getOrPut(key) {
            generateSequence<Class<*>>(target.javaClass) { it.superclass }
                .mapNotNull { runCatching { it.getDeclaredField(name) }.getOrNull() }
                .firstOrNull()?.apply { isAccessible = true }
                ?: run {
                    missingFields += key
                    // This returns from field itself, so no entry is stored in fields. A missing
                    // field and a field whose value is null both give null.
                    return null
                }
        }
        return field.get(target)
    }

    fun call(target: Any, name: String, vararg arguments: Any?): Any? =
        runCatching { callRequired(target, name, *arguments) }.getOrNull()

    fun callRequired(target: Any, name: String, vararg arguments: Any?): Any? {
        // For arguments (5, null) on a method m of class Foo, the key is "Foo#m/java.lang.Integer,
        // null". Every null argument shares the type name "null".
        val key = buildString {
            append(target.javaClass.name).append('#').append(name).append('/')
            arguments.joinToString { it?.javaClass?.name ?: "null" }.also(::append)
        }
        // If no method matches, error throws inside getOrPut, so nothing is cached and each later
        // call scans again.
        return methods.getOrPut(key) {
            generateSequence<Class<*>>(target.javaClass) { it.superclass }
                .flatMap { it.declaredMethods.asSequence() }.firstOrNull { candidate ->
                    candidate.name == name && candidate.parameterCount == arguments.size &&
                        candidate.parameterTypes.indices.all { index ->
                            val parameterType = candidate.parameterTypes[index]
                            val argument = arguments[index]
                            // Boxed arguments also match their primitive parameter types
                            if (argument == null) {
                                // A null argument matches only a reference parameter.
                                !parameterType.isPrimitive
                            } else {
                                // The first match wins, searching subclass before superclass.
                                // Within one class, the order of declaredMethods is unspecified,
                                // so overloads that both accept the arguments may resolve to
                                // either.
                                parameterType.isInstance(argument) ||
                                    (parameterType == Int::class.javaPrimitiveType && argument is Int) ||
                                    (parameterType == Float::class.javaPrimitiveType && argument is Float) ||
                                    (parameterType == Boolean::class.javaPrimitiveType && argument is Boolean)
                            }
                        }
                }?.apply { isAccessible = true }
                ?: error("Missing ${target.javaClass.name}#$name")
        }.invoke(target, *arguments)
    }
}
