/*
 * Stand-in for the vendor launcher's obfuscated home factory that flies a floating copy of an icon,
 * which these machines lack: m() is the icon's rect in the drag layer, O() the icon, G() takes the
 * animation's parameters and M() moves the floating icon to a rect.
 */
import android.graphics.RectF;
import android.view.View;

public class ys5 extends hi7 {
    private vs5 params;

    public ys5(View icon) {
        super(icon);
    }

    @Override
    public RectF m() {
        return super.m();
    }

    public View O() {
        return n();
    }

    public void G(vs5 params) {
        this.params = params;
    }

    public void M(RectF bounds, float progress, float radius) {
        if (params != null) params.e.set(bounds);
    }
}
