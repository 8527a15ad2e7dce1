/*
 * Loads the icon typeface from the app assets and shares one IconFont across callers via
 * getIconFontInstance.
 */
package application;

import android.content.Context;
import android.graphics.Typeface;

public class IconFont {
    private Typeface iconTypeface;

    private static IconFont iconFont;

    public Typeface getIconTypeface() {
        return iconTypeface;
    }

    public IconFont(Context context) {
        iconTypeface = Typeface.createFromAsset(context.getAssets(), "icon/iconfont.ttf");
    }

    /**
     * Only the first call's context loads the font; contexts passed later are ignored.
     */
    public static IconFont getIconFontInstance(Context context) {
        if (iconFont == null) {
            iconFont = new IconFont(context);
        }

        return iconFont;
    }
}
