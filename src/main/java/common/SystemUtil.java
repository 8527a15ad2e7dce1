package common;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;

/**
 * Facts about the phone and the app, sent to the server as "clientInfo".
 */
public class SystemUtil {
    public static HashMap<String, Object> getClientInfo(Context context) {
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("brand", Build.BRAND);
        info.put("model", Build.MODEL);
        info.put("systemVersion", Build.VERSION.RELEASE);
        info.put("sdk", Build.VERSION.SDK_INT);
        info.put("appVersion", AppUtils.getVersionName(context));
        return info;
    }
}
