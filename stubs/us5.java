/*
 * Stand-in for the vendor launcher's obfuscated floating-icon animation state, which these
 * machines lack: e is the rect the floating icon flies to.
 */
import android.graphics.RectF;

public class us5 {
    protected RectF e = new RectF();
}
