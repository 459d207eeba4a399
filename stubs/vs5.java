/*
 * Stand-in for the vendor launcher's obfuscated floating-icon animation parameters, which these
 * machines lack: k() brings the floating icon to its target rect.
 */
import android.graphics.RectF;

public class vs5 extends us5 {
    public final RectF icon = new RectF();

    public vs5(RectF target) {
        e = target;
    }

    public void k() {
        icon.set(e);
    }
}
