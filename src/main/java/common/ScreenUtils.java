/*
 * Reads screen facts from the context's resources: the display metrics with the width and height
 * in pixels, and the status bar height from the system's own dimension resource.
 */
package common;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {
    public static DisplayMetrics getScreen(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth(Context context) {
        return getScreen(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getScreen(context).heightPixels;
    }

    /**
     * The status bar's height in pixels, 0 where the system names none.
     */
    public static int getStatusHeight(Context context) {
        // getIdentifier returns 0 when the system defines no such resource, and the next line
        // turns that into a height of 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
