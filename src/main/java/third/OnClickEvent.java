package third;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that lets one click through per second and drops the repeats in between.
 */
public abstract class OnClickEvent implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 1000;

    private long lastClickTime = -MIN_CLICK_INTERVAL;

    public abstract void click(View view);

    @Override
    public void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime >= MIN_CLICK_INTERVAL) {
            lastClickTime = now;
            click(view);
        }
    }
}
