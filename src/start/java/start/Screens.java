package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Follows the screens the app opens inside Robolectric: starts each as the system would, waits
 * for the next one, prints the texts a person sees and saves a picture of each under target/start.
 */
public final class Screens {
    private static int count;

    private Screens() {
    }

    /**
     * Creates, starts, resumes and shows the activity the intent names, and gives its window the focus
     * as the system does. Frames are drawn only as app time passes, so a screen that animates for ever
     * (the scan screen) still lets the looper idle.
     */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        ShadowChoreographer.setPaused(true);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        activity.onWindowFocusChanged(true);
        return activity;
    }

    /**
     * Runs the main looper and gives the app's network threads real time, until the app starts an
     * activity (its intent is returned) or the given seconds of app time pass (null).
     */
    public static Intent next(double seconds) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (int ms = 0; ms < seconds * 1000; ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Runs the main looper for the given seconds of app time, giving network threads real time. */
    public static void settle(double seconds) throws InterruptedException {
        for (int ms = 0; ms < seconds * 1000; ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** Lets the screen settle, then prints its texts and saves its picture. */
    public static void show(Activity activity) throws IOException, InterruptedException {
        settle(3);
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + texts(decor));
        System.out.println("   picture: " + save(decor, activity.getClass().getSimpleName()));
    }

    /** The texts of the visible text views, in layout order, joined by " | ". */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            TextView txt = (TextView) view;
            CharSequence text = txt.getText().length() == 0 && view instanceof EditText ? txt.getHint() : txt.getText();
            if (text != null && text.toString().trim().length() > 0) {
                sb.append(sb.length() > 0 ? " | " : "").append(text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    /** Draws the view into target/start/NN-name.png and returns the file. */
    public static File save(View view, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/start", String.format("%02d-%s.png", ++count, name));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
