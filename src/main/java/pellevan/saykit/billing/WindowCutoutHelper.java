/*
 * Sets a window's layoutInDisplayCutoutMode according to the running Android version.
 */
package pellevan.saykit.billing;

import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

public abstract class WindowCutoutHelper {
    public static final void applyCutoutMode(Window window) {
        // API 30 and up get ALWAYS and API 28 and 29 get SHORT_EDGES; below 28 the field does not
        // exist, so the window is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }
}
