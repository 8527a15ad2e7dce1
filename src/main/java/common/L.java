package common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The debug log: each text is appended to log.txt in the app's files directory.
 */
public class L {
    private static final String TAG = "obdenor";

    public static void writeLog(Context context, String text) {
        Log.d(TAG, String.valueOf(text));
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "log.txt"), true)) {
            writer.write(Utils.nowString(Utils.DATETIME_FORMAT) + " " + text + "\n");
        } catch (IOException e) {
            Log.e(TAG, "writeLog", e);
        }
    }
}
