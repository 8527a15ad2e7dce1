/*
 * Static helpers that read the app's own package details and settings and build system intents and
 * links from them; none keeps state.
 */
package common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

public class AppUtils {
    public static String getVersionName(Context context) {
        try {
            // Returns "" rather than throwing when the package info cannot be found.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Whether this app holds notification-listener access.
     */
    public static boolean notificationIsEnabled(Context context) {
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        // The setting is a single string of enabled listener components; a substring match on the
        // package name decides, and a missing or empty setting means false.
        return !TextUtils.isEmpty(listeners) && listeners.contains(context.getPackageName());
    }

    /**
     * The app's details page, where the system offers its background-run settings.
     */
    public static Intent getAppDetailSettingIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        // The new-task flag lets a non-Activity context start this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void toConfigApp(Context context) {
        context.startActivity(getAppDetailSettingIntent(context));
    }

    /**
     * A link that shows a marker at "location" with a title and a text on a web map.
     */
    public static String getLbsHref(String location, String title, String content) {
        // Each value is percent-encoded, so a "lat,lng" location or spaces in the text stay inside
        // their own parameter.
        return "https://api.map.baidu.com/marker?location=" + Uri.encode(location) + "&title=" + Uri.encode(title)
                + "&content=" + Uri.encode(content) + "&output=html";
    }

    public static String getFilePath(Context context) {
        java.io.File dir = context.getExternalFilesDir(null);
        // External storage may be unavailable, in which case the internal files directory is used.
        return (dir == null ? context.getFilesDir() : dir).getAbsolutePath();
    }

    public static void showInputMethod(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // This toggles the keyboard, so it can hide one that is already shown.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
