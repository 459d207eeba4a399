/*
 * Stand-in for the vendor launcher's recent-task lock data handler, which these machines lack: it
 * tells whether an app's recent task is locked for a user. See a.java for the manager.
 */
package com.oplus.quickstep.applock;

public interface IAppLockDataHandler {
    boolean isLocking(String packageName, String userId);
}
