/*
 * Stand-in for the libxposed API's module base class (see XposedInterface). The real framework
 * rewrites a hooked method so that every call runs its hookers; a plain JVM cannot, so the host
 * here calls dispatch(), which runs the installed hookers in order around the real method.
 */
package io.github.libxposed.api;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private static final Map<Executable, List<Hooker>> HOOKS = new ConcurrentHashMap<>();

    @Override
    public final HookBuilder hook(Executable origin) {
        return hooker -> {
            List<Hooker> hookers = HOOKS.computeIfAbsent(origin, key -> new CopyOnWriteArrayList<>());
            hookers.add(hooker);
            return new HookHandle() {
                @Override
                public Executable getExecutable() {
                    return origin;
                }

                @Override
                public void unhook() {
                    hookers.remove(hooker);
                }
            };
        };
    }

    @Override
    public boolean deoptimize(Executable executable) {
        return true;
    }

    /** Whether any hooker is installed on the method. */
    public static boolean isHooked(Executable origin) {
        List<Hooker> hookers = HOOKS.get(origin);
        return hookers != null && !hookers.isEmpty();
    }

    /** The methods that have a hooker installed now. */
    public static java.util.Set<Executable> hookedMethods() {
        java.util.Set<Executable> hooked = new java.util.HashSet<>();
        HOOKS.forEach((origin, hookers) -> { if (!hookers.isEmpty()) hooked.add(origin); });
        return hooked;
    }

    /** Removes every hook, so that each host run starts from an unhooked framework. */
    public static void unhookAll() {
        HOOKS.clear();
    }

    /**
     * Calls the method as the hooked framework would: its hookers first, the method last. A
     * constructor returns the new instance.
     */
    public static Object dispatch(Executable origin, Object thisObject, Object... args) throws Throwable {
        List<Hooker> hookers = new ArrayList<>(HOOKS.getOrDefault(origin, Collections.emptyList()));
        return new Call(origin, thisObject, hookers, 0, args == null ? new Object[] {null} : args).run();
    }

    private static final class Call implements Chain {
        private final Executable origin;
        private final Object thisObject;
        private final List<Hooker> hookers;
        private final int index;
        private final Object[] args;

        Call(Executable origin, Object thisObject, List<Hooker> hookers, int index, Object[] args) {
            this.origin = origin;
            this.thisObject = thisObject;
            this.hookers = hookers;
            this.index = index;
            this.args = args;
        }

        Object run() throws Throwable {
            if (index < hookers.size()) return hookers.get(index).intercept(this);
            origin.setAccessible(true);
            try {
                if (origin instanceof Constructor<?>) return ((Constructor<?>) origin).newInstance(args);
                return ((Method) origin).invoke(thisObject, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        @Override
        public Executable getExecutable() {
            return origin;
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }

        @Override
        public List<Object> getArgs() {
            return Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getArg(int index) {
            return (T) args[index];
        }

        @Override
        public Object proceed() throws Throwable {
            return proceed(args);
        }

        @Override
        public Object proceed(Object... args) throws Throwable {
            return new Call(origin, thisObject, hookers, index + 1, args).run();
        }
    }
}
