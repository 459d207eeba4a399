/*
 * Stand-in for the libxposed API, which the Xposed framework provides on a device and which these
 * machines lack. It holds only the members the module calls; XposedModule keeps the hooks and runs
 * them around the real method when the host (a test or the example) invokes it through dispatch.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {
    /** Runs in place of a hooked method; proceed() runs the next hooker, then the method itself. */
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    /** One call of a hooked method, as the hookers see it. */
    interface Chain {
        Executable getExecutable();

        Object getThisObject();

        List<Object> getArgs();

        <T> T getArg(int index);

        Object proceed() throws Throwable;

        Object proceed(Object... args) throws Throwable;
    }

    /** Returned by hook(); intercept installs the hooker. */
    interface HookBuilder {
        HookHandle intercept(Hooker hooker);
    }

    /** An installed hook. */
    interface HookHandle {
        Executable getExecutable();

        void unhook();
    }

    HookBuilder hook(Executable origin);

    boolean deoptimize(Executable executable);
}
