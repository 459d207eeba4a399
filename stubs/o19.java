/*
 * Stand-in for an obfuscated launcher helper, which these machines lack: the module finds its
 * static check of whether a touch lies over a moving task card by its signature.
 */
import android.view.MotionEvent;
import com.android.launcher3.views.BaseDragLayer;
import com.android.quickstep.views.TaskView;

public final class o19 {
    public static boolean a(TaskView view, BaseDragLayer layer, MotionEvent ev, int slop) {
        return layer.isEventOverView(view, ev);
    }
}
