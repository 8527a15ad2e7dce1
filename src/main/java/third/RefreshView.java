/*
 * Draws a ring of eight white dots whose size and opacity pulse in a staggered wave, driven by
 * sixteen endless ValueAnimators. The constructor builds the animators and starts them at once.
 * Each animator's listener writes one slot of scaleFloats or alphas and calls postInvalidate, and
 * onDraw reads those arrays to place and scale each dot. startAnimation and stopAnimation share
 * the animators list, whose "isStarted" flag picks between start and resume, and detaching the
 * view pauses them.
 */
package third;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import common.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class RefreshView extends View {

    public static final float SCALE = 1f;//默认缩放
    public static final int ALPHA = 255;//默认透明度
    /**
     * Screen metrics whose density turns the 32 dp ring radius into pixels.
     */
    private DisplayMetrics dm;

    /**
     * Two entries per dot, scale then alpha, so sixteen in all; each holds an "isStarted" Boolean
     * and an "anim" ValueAnimator.
     */
    private ArrayList<HashMap<String, Object>> animators = new ArrayList<HashMap<String, Object>>();

    int flash = ALPHA;

    /**
     * Current scale of dots 0 to 7, written by the animator listeners and read in drawConnect.
     */
    float[] scaleFloats = new float[]{SCALE, SCALE, SCALE, SCALE, SCALE, SCALE, SCALE, SCALE};

    int[] alphas = new int[]{ALPHA, ALPHA, ALPHA, ALPHA, ALPHA, ALPHA, ALPHA, ALPHA};

    private final RectF mRectF = new RectF();

    private final Paint mPaint = new Paint();

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public RefreshView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        dm = ScreenUtils.getScreen(getContext());
        initAnimation();
        startAnimation();

    }

    /**
     * Returns the point at the given angle on a circle centred in the view, truncated to int; for
     * example, width 200, height 200, radius 64 and angle 0 give (164, 100).
     */
    Point circleAt(int width, int height, float radius, double angle) {
        int x = (int) (width / 2 + radius * Math.cos(angle));
        int y = (int) (height / 2 + radius * Math.sin(angle));
        return new Point(x, y);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void drawConnect(Canvas canvas, int height, int width) {
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        for (int i = 0; i < 8; i++) {
            canvas.save();
            // Dot i sits at i times 45 degrees, starting at the right and, because screen y grows
            // downward, moving clockwise.
            Point point = circleAt(width, height, dm.density * 32, i * (Math.PI / 4));
            canvas.translate(point.x, point.y);
            // Scaling after the translate shrinks each dot about its own centre, so the 12 px
            // circle stays in place while it pulses.
            canvas.scale(scaleFloats[i], scaleFloats[i]);
            mPaint.setAlpha(alphas[i]);
            canvas.drawCircle(0, 0, 12, mPaint);
            canvas.restore();
        }
    }

    private void initAnimation() {
        // Dot i begins its cycle delayTime[i] ms late, which staggers the pulse around the ring.
        int[] delayTime = new int[]{0, 120, 240, 360, 480, 600, 720, 780, 840};
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        for (int i = 0; i < 8; i++) {
            final int index = i;
            // One cycle per second: full size, down to 0.4, then back to full.
            ValueAnimator scaleAnimator = ValueAnimator.ofFloat(1f, 0.4f, 1f);
            scaleAnimator.setDuration(1000);
            scaleAnimator.setRepeatCount(ValueAnimator.INFINITE);
            scaleAnimator.setStartDelay(delayTime[i]);
            scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scaleFloats[index] = (float) animation.getAnimatedValue();
                    postInvalidate();
                }
            });

            // Opacity follows the same one-second cycle, 255 down to 77 and back.
            ValueAnimator alphaAnimation = ValueAnimator.ofInt(ALPHA, 77, ALPHA);
            alphaAnimation.setDuration(1000);
            alphaAnimation.setRepeatCount(ValueAnimator.INFINITE);
            alphaAnimation.setStartDelay(delayTime[i]);
            alphaAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    alphas[index] = (int) animation.getAnimatedValue();
                    postInvalidate();
                }
            });

            // The same map is reused for every entry, so each one is cloned before it is added;
            // otherwise all sixteen entries would be the same map and hold only the last alpha
            // animator.
            hashMap.clear();
            hashMap.put("isStarted", false);
            hashMap.put("anim", scaleAnimator);
            animators.add((HashMap<String, Object>) hashMap.clone());

            hashMap.clear();
            hashMap.put("isStarted", false);
            hashMap.put("anim", alphaAnimation);
            animators.add((HashMap<String, Object>) hashMap.clone());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        drawConnect(canvas, height, width);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void startAnimation() {
        if (animators.size() > 0) {
            for (HashMap<String, Object> hashMap :
                    animators) {
                if (hashMap == null) {
                    continue;
                }
                // The first call starts each animator; later calls resume the ones that
                // stopAnimation paused.
                if ((boolean) hashMap.get("isStarted")) {
                    ((ValueAnimator) hashMap.get("anim")).resume();
                } else {
                    hashMap.put("isStarted", true);
                    ((ValueAnimator) hashMap.get("anim")).start();
                }
            }
        }
    }

    /**
     * The endless animators stop with the view, so they no longer hold it.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void stopAnimation() {
        if (animators.size() > 0) {
            for (HashMap<String, Object> hashMap :
                    animators) {
                if (hashMap == null) {
                    continue;
                }
                // Pausing leaves "isStarted" true, so the next startAnimation resumes instead of
                // restarting from the start delay.
                if ((boolean) hashMap.get("isStarted")) {
                    ((ValueAnimator) hashMap.get("anim")).pause();
                }
            }
        }

    }
}
