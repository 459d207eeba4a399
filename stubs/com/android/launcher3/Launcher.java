/*
 * Stand-in for the vendor launcher's home activity, which these machines lack. The module names it
 * only as a parameter type of FloatingIconView.getLocationBoundsForView.
 */
package com.android.launcher3;

import android.app.Activity;

public class Launcher extends Activity {
}
