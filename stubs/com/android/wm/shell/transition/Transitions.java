/*
 * Stand-in for SystemUI's shell transition player, which android-all lacks: it takes each ready
 * transition and tells its registered observers of it, of merges and of finishes. The module
 * hooks onTransitionReadyInner to register its observer.
 */
package com.android.wm.shell.transition;

import android.os.IBinder;
import android.view.SurfaceControl;
import android.window.TransitionInfo;
import java.util.ArrayList;
import java.util.List;

public class Transitions {
    public static final int TRANSIT_START_RECENTS_TRANSITION = 1001;

    /** Told of each transition as it becomes ready, merges into another or finishes. */
    public interface TransitionObserver {
        void onTransitionReady(IBinder transition, TransitionInfo info, SurfaceControl.Transaction startTransaction,
                SurfaceControl.Transaction finishTransaction);

        void onTransitionMerged(IBinder merged, IBinder playing);

        void onTransitionFinished(IBinder transition, boolean aborted);
    }

    private final List<TransitionObserver> mObservers = new ArrayList<>();

    public void registerObserver(TransitionObserver observer) {
        mObservers.add(observer);
    }

    void onTransitionReadyInner(IBinder transition, TransitionInfo info, SurfaceControl.Transaction startTransaction,
            SurfaceControl.Transaction finishTransaction) {
        for (TransitionObserver observer : mObservers) {
            observer.onTransitionReady(transition, info, startTransaction, finishTransaction);
        }
    }
}
