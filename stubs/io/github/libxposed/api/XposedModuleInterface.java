/*
 * Stand-in for the libxposed API's module callbacks (see XposedInterface): the host calls these
 * when the module is loaded into system_server or into an app's process.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {
    interface SystemServerStartingParam {
        ClassLoader getClassLoader();
    }

    interface PackageLoadedParam {
        String getPackageName();

        ClassLoader getClassLoader();
    }

    default void onSystemServerStarting(SystemServerStartingParam param) {
    }

    default void onPackageLoaded(PackageLoadedParam param) {
    }
}
