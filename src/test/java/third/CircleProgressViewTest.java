package third;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.zuipro.obdenor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dial, drawn for real: the lock frames are solid circles whose colours run from lock_icon
 * (locked) to unlock, so the centre pixel tells which frame is shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleProgressViewTest {
    private static final int SIZE = 260;
    private CircleProgressView dial;
    private int locked, unlocked;

    @Before
    public void setUp() {
        // Frames come with the clock, so an animation can be seen halfway.
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        dial = new CircleProgressView(activity, null);
        dial.layout(0, 0, SIZE, SIZE);
        locked = centreOf(BitmapFactory.decodeResource(activity.getResources(), R.drawable.lock_icon));
        unlocked = centreOf(BitmapFactory.decodeResource(activity.getResources(), R.drawable.unlock));
    }

    private static int centreOf(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private int pixel(int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        dial.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    /** Steps the clock one frame at a time, as a screen would. */
    private static void idle(long ms) {
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void eachStatusDrawsItsOwnDial() {
        // Connecting: the ring of dots, one of them 32 px right of the centre.
        assertEquals(CircleProgressView.ON_CONNECT, dial.getStatus());
        assertTrue(Color.alpha(pixel(SIZE / 2 + 32, SIZE / 2)) > 0);
        // Not connected: no dots and no lock, only the dial's background.
        dial.setStatus(CircleProgressView.UN_CONNECT);
        assertEquals(0, Color.alpha(pixel(SIZE / 2 + 32, SIZE / 2)));
        assertEquals(0, Color.alpha(pixel(SIZE / 2, SIZE / 2)));
        dial.setStatus(CircleProgressView.LOCKED);
        assertEquals(locked, pixel(SIZE / 2, SIZE / 2));
        dial.setStatus(CircleProgressView.UNLOCKED);
        assertEquals(unlocked, pixel(SIZE / 2, SIZE / 2));
        dial.setStatus(CircleProgressView.MISMATCH);
        assertTrue(Color.alpha(pixel(SIZE / 2, SIZE / 2)) > 0);
    }

    @Test
    public void aSentLockPlaysItsAnimationToTheLockedFrame() {
        dial.setStatus(CircleProgressView.UNLOCKED);
        dial.sendLock();
        // The bag answers at once; the animation still runs on instead of jumping.
        dial.setStatus(CircleProgressView.LOCKED);
        idle(750);
        int during = pixel(SIZE / 2, SIZE / 2);
        assertNotEquals(locked, during);
        assertNotEquals(unlocked, during);
        idle(1500);
        assertEquals(locked, pixel(SIZE / 2, SIZE / 2));
        // Without a send, a change of state shows its frame at once.
        dial.setStatus(CircleProgressView.UNLOCKED);
        assertEquals(unlocked, pixel(SIZE / 2, SIZE / 2));
    }
}
