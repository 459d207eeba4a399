/*
 * Stand-in for the vendor launcher's obfuscated home factory that flies a window to an icon's
 * surface, which these machines lack: m() is the icon's rect in the drag layer, n() the icon.
 */
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import com.android.launcher3.anim.engine.factory.SwipeToHomeAnimRunner;
import com.android.launcher3.views.BaseDragLayer;

public class hi7 extends SwipeToHomeAnimRunner.HomeAnimationFactory {
    private final View icon;

    public hi7(View icon) {
        this.icon = icon;
    }

    public RectF m() {
        Rect bounds = new Rect();
        View parent = icon;
        while (parent != null && !(parent instanceof BaseDragLayer)) {
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
        if (parent == null) return new RectF();
        ((BaseDragLayer) parent).getDescendantRectRelativeToSelf(icon, bounds, false);
        return new RectF(bounds);
    }

    public View n() {
        return icon;
    }
}
