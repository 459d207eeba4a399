/*
 * Stand-in for the vendor launcher's obfuscated home factory that flies a window to an icon's
 * surface, which these machines lack: m() is the icon's rect in the drag layer, n() the icon.
 */
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import com.android.launcher3.anim.engine.factory.SwipeToHomeAnimRunner;
import com.android.launcher3.views.FloatingIconView;

public class hi7 extends SwipeToHomeAnimRunner.HomeAnimationFactory {
    private final View icon;

    public hi7(View icon) {
        this.icon = icon;
    }

    public RectF m() {
        RectF bounds = new RectF();
        FloatingIconView.getLocationBoundsForView(null, icon, false, bounds, new Rect());
        return bounds;
    }

    public View n() {
        return icon;
    }
}
