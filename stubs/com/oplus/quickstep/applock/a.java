/*
 * Stand-in for the vendor launcher's recent-task lock manager, which these machines lack. The
 * launcher's build obfuscates its name and members, so the module finds it by shape: a static
 * instance getter, l() to lock an app for a user, p() to unlock it, a static d() that tells
 * listeners of a change, and a getter of its IAppLockDataHandler. It keeps the lock state per app
 * and user in memory.
 */
package com.oplus.quickstep.applock;

import android.content.Intent;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class a {
    private static final a INSTANCE = new a();
    private final Set<String> locked = new CopyOnWriteArraySet<>();
    private final IAppLockDataHandler data = (packageName, userId) -> locked.contains(packageName + "/" + userId);

    public static a b() {
        return INSTANCE;
    }

    /** Tells the launcher's listeners that the lock state changed; here the module's hook is the one listener. */
    public static void d() {
    }

    public IAppLockDataHandler c() {
        return data;
    }

    public void l(String packageName, int userId, Intent baseIntent, boolean notify) {
        if (locked.add(packageName + "/" + userId) && notify) d();
    }

    public void p(int userId, String packageName, boolean flag, boolean notify) {
        if (locked.remove(packageName + "/" + userId) && notify) d();
    }
}
