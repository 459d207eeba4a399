/*
 * Stand-in for the launcher's set of remote animation targets, which these machines lack.
 */
package com.android.quickstep;

import com.android.systemui.shared.system.RemoteAnimationTargetCompat;

public class RemoteAnimationTargets {
    public final RemoteAnimationTargetCompat[] unfilteredApps;

    public RemoteAnimationTargets(RemoteAnimationTargetCompat... apps) {
        unfilteredApps = apps;
    }
}
