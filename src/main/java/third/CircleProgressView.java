/*
 * Draws a square, circular dashboard: a scaled background bitmap, then content picked by the
 * current status code (flashing arrow or stop LEDs, a lock animation frame, a question or
 * page-lock icon, or a ring of pulsing dots while connecting), plus a progress needle and a row of
 * battery, warning, light and lock icons. Callers drive it with setStatus, setProgress and
 * sendLock or sendUnLock, and onDraw squares the view before calling drawBackGround and then
 * drawAction. Looping animations sit in the animators list under the keys "connect" and "flash",
 * are started lazily from drawing code and are paused at the start of every drawAction. The
 * mPaint, mRectF and path fields are shared by all draw helpers, so each helper resets or
 * overwrites them first. recycleResource cancels the animations and recycles the bitmaps, so it
 * must be the last call made on the view.
 */
package third;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import application.App;

import com.obdenor.TouchListener;
import com.zuipro.obdenor.R;

import common.ScreenUtils;

import img.ImgUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import model.Lock;

/**
 *Path.moveTo() 
定义在Path对象中。它定义路径的起始点。这个函数，和它的相对函数Path.rMoveTo()，和lineTo()一样，会变更last Move to位置。进一步说这两个函数在子路径之间划分经过，使个别近似值看起来像是自己的路径。 

    Path.close()

定义在Path对象中。它用来关闭子路径。这个函数连接当前点和first Move to位置。如果不调用Path.close()，这个路径可以是打开或关闭的（子路径之间划分经过）。 

    Path.lineTo()

这个函数定义在Path对象中。它近似于当前点和指定的点之间的线性子路径。这个函数变更当前点为指定的(x,y) 点。如果要从当前点划条线到 first Move to 位置，调用 Path.close()函数。不会画线。
 */

public class CircleProgressView extends View {
    private static final String TAG = "CircleProgressBar";
    /**
     * Holds one of the int status constants declared below; it starts as CONNECT, so the first
     * draws show the dot ring.
     */
    private int status = CONNECT;
    /**
     * Receives the previous status each time setStatus switches to a different value.
     */
    private int lastStatus = status;

    private int mMaxProgress = 100;
    /**
     * A negative value means "no progress yet": drawProgress returns early, which also skips the
     * battery and lock icon row it draws.
     */
    private int mProgress = -1;
    /**
     * Both stroke widths are replaced in the constructor by the dp constants times density.
     */
    private int mCircleLineStrokeWidth = 16;
    private int mCircleInnerStrokeWidth = 6;
    private final int mTxtStrokeWidth = 2;
    private int progressNormalColor;
    private int progressWarringColor;
    private int progressDangerColor;
    private int mColor;
    /**
     * The destination rectangle and the paint are reused by every draw helper, which sets all the
     * fields it needs before each draw.
     */
    private final RectF mRectF;
    private final Paint mPaint;
    /**
     * The background, scaled in the constructor from canvasSize.
     */
    private Bitmap bearingBmp;
    private Bitmap unLockBmp;
    private Bitmap lockBmp;
    private Bitmap chargingBmp;
    private Bitmap warringBmp;
    private Bitmap lightingBmp;
    private Bitmap unChargingBmp;
    private Bitmap unWarringBmp;
    private Bitmap unLightingBmp;
    private Bitmap lockt1Bmp;
    private Bitmap unLockt2Bmp;
    private Bitmap unLockt3Bmp;
    private Bitmap questionBmp;
    private Bitmap pageLockBmp;
    /**
     * These one-shot animators step lockIndex through the lock frames in bmpList, and their
     * listeners clear sendLockState when they finish.
     */
    private ValueAnimator lockAnim;
    private ValueAnimator unlockAnim;

    private DisplayMetrics dm;
    private Path path;
    /**
     * Screen width minus MARGIN dp. It is the reference size for radii, insets and the touch area
     * and does not depend on the view's laid-out size. For example, 1080 px at density 3 gives
     * 1080 - 180 = 900.
     */
    private double canvasSize;
    /**
     * Half of LED_HEIGHT in pixels, for example (int)(14 * 3) / 2 = 21. It only shifts the
     * MISMATCH icon in drawLockBmp.
     */
    private int offset;
    /**
     * Stored for callers through the getter and setter; no drawing code here reads it.
     */
    private String sendText = "";

    /**
     * Calls invalidate, so it must run on the UI thread. Use setProgressNotInUiThread or
     * postInvalidate from other threads.
     */
    public void refresh() {
        this.invalidate();
    }

    private final Context mContext;

    public TouchListener getTouchListener() {
        return touchListener;
    }

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * When this is null, onTouchEvent skips the hit test and only forwards to View.
     */
    private TouchListener touchListener;

    public String getSendText() {
        return sendText;
    }

    public void setSendText(String sendText) {
        this.sendText = sendText;
    }

    //-1正常，0开锁，1关锁
    private int sendLockState = -1;


    /**
     * Colors come from string resources through Color.parseColor, which throws
     * IllegalArgumentException if a string is not a valid color. Every size is scaled by density.
     * At density 3, batteryWidth is 66 px, lightingWidth 72 px and the lock label 225 x 72 px.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        progressNormalColor = Color.parseColor(context.getText(R.string.fontGreenColor).toString());
        progressWarringColor = Color.parseColor(context.getText(R.string.warringColor).toString());
        progressDangerColor = Color.parseColor(context.getText(R.string.dangerColor).toString());
        this.mColor = progressNormalColor;
        mRectF = new RectF();
        mPaint = new Paint();
        path = new Path();
        dm = ScreenUtils.getScreen(getContext());
        canvasSize = dm.widthPixels - (MARGIN * dm.density);
        offset = (int) (LED_HEIGHT * this.dm.density) / 2;
        // CIRCLE_LINE_WIDTH and CIRCLE_INNER_WIDTH are 0, so both widths come out as 0.
        mCircleLineStrokeWidth = Math.round(CIRCLE_LINE_WIDTH * this.dm.density);
        mCircleInnerStrokeWidth = Math.round(CIRCLE_INNER_WIDTH * this.dm.density);
        questionBmp = BitmapFactory.decodeResource(getResources(), R.drawable.question);
        // Unlike the other bitmaps, this one passes density / 3 to zoomImage (1.0 at density 3)
        // rather than a pixel size.
        pageLockBmp = ImgUtil.zoomImage(BitmapFactory.decodeResource(getResources(), R.drawable.page_lock), 1.0f * dm.density / 3, 1.0f * dm.density / 3);
        bearingBmp = ImgUtil.zoomImage(BitmapFactory.decodeResource(getResources(), R.drawable.bearing_r), canvasSize, canvasSize);
        double lightingWidth = 24 * dm.density;
        double batteryWidth = 22 * dm.density;
        chargingBmp = ImgUtil.zoomImage(BitmapFactory.decodeResource(getResources(), R.drawable.battery_charge), batteryWidth, batteryWidth);
        warringBmp = ImgUtil.zoomImage(BitmapFactory.decodeResource(getResources(), R.drawable.warring), batteryWidth, batteryWidth);
        lightingBmp = ImgUtil.zoomImage(BitmapFactory.decodeResource(getResources(), R.drawable.lighting), lightingWidth, batteryWidth);
        unChargingBmp = ImgUtil.zoomImage(BitmapFactory.decodeResource(getResources(), R.drawable.battery_black), batteryWidth, batteryWidth);
        unWarringBmp = ImgUtil.zoomImage(BitmapFactory.decodeResource(getResources(), R.drawable.warring_black), batteryWidth, batteryWidth);
        unLightingBmp = ImgUtil.zoomImage(BitmapFactory.decodeResource(getResources(), R.drawable.lighting_black), lightingWidth, batteryWidth);
        double lockt1Width = 75 * dm.density;
        double lockt1Height = 24 * dm.density;
        lockt1Bmp = ImgUtil.zoomImage(BitmapFactory.decodeResource(getResources(), R.drawable.lock_t1), lockt1Width, lockt1Height);
        unLockt2Bmp = ImgUtil.zoomImage(BitmapFactory.decodeResource(getResources(), R.drawable.unlock_t2), lockt1Width, lockt1Height);
        unLockt3Bmp = ImgUtil.zoomImage(BitmapFactory.decodeResource(getResources(), R.drawable.unlock_t3), lockt1Width, lockt1Height);
        // The lock frames are loaded before initAnimation, so they exist before any animator can
        // move lockIndex. initAnimation appends to animators, so it must run only once per view.
        loadLockGifBmp();
        initAnimation();
    }


    /**
     * 回收图片
     */
    public void recycleResource() {
        // cancelAnimation touches only entries already started. The two lock animators are
        // cancelled separately because they are not in the animators list. Drawing after this
        // would hand recycled bitmaps to Canvas.drawBitmap, which throws.
        cancelAnimation();
        if (lockAnim != null) lockAnim.cancel();
        if (unlockAnim != null) unlockAnim.cancel();
        if (bearingBmp != null) bearingBmp.recycle();
        if (pageLockBmp != null) pageLockBmp.recycle();
        if (unLockBmp != null) unLockBmp.recycle();
        if (lockBmp != null) lockBmp.recycle();
        if (questionBmp != null) questionBmp.recycle();
        if (warringBmp != null) warringBmp.recycle();
        if (unWarringBmp != null) unWarringBmp.recycle();
        if (lightingBmp != null) lightingBmp.recycle();
        if (unLightingBmp != null) unLightingBmp.recycle();
        if (chargingBmp != null) chargingBmp.recycle();
        if (unChargingBmp != null) unChargingBmp.recycle();
        if (lockt1Bmp != null) lockt1Bmp.recycle();
        if (unLockt3Bmp != null) unLockt3Bmp.recycle();
        if (unLockt2Bmp != null) unLockt2Bmp.recycle();
        for (Bitmap bitmap : bmpList) {
            if (bitmap != null) bitmap.recycle();
        }
    }


    /**
     * Status codes for setStatus. LEFT, RIGHT and STOP also serve as the direction argument to
     * drawLed. HX is also used as a dp inset in setPath.
     */
    public static final int LOCKED = 1;
    public static final int UNLOCKED = 2;
    public static final int LEFT = 3;
    public static final int RIGHT = 4;
    //停止
    public static final int STOP = 5;
    public static final int WARRING = 6;
    public static final int CONNECT = 7;
    public static final int MISMATCH = 8;
    public static final int UN_CONNECT = 9;
    public static final int ON_CONNECT = CONNECT;
    public static final int HX = 16;
    public static final int URGENT = 17;
    /**
     * MARGIN is in dp, and LED_HEIGHT is in dp as well. With both CIRCLE_ widths at 0, every
     * stroke width derived from them is 0.
     */
    public static final int MARGIN = 60;
    private static final int CIRCLE_INNER_WIDTH = 0;
    private static final int CIRCLE_LINE_WIDTH = 0;
    public static final int ALPHA = 255;
    public static final float SCALE = 1.0f;
    private static final int LED_HEIGHT = 14;
    /**
     * Thirteen frames, filled by loadLockGifBmp. Index 0 is the locked icon and index 12 the
     * unlock icon, and lockIndex picks one.
     */
    private List<Bitmap> bmpList = new ArrayList<Bitmap>();
    /**
     * Fractions of canvasSize. At 900 the inner radius is 175 px, which is both the needle's inner
     * end and the touch half-width, and the middle radius is 360 px, the needle tip.
     */
    private float innerRadiusPct = 0.195f;
    private float middleRadiusPct = 0.40f;
    /**
     * Each entry maps "isStarted" to a Boolean, "key" to "connect" or "flash", and "anim" to a
     * ValueAnimator. initAnimation adds 16 connect entries, a scale and an alpha animator for each
     * of the eight dots, then one flash entry.
     */
    private ArrayList<HashMap<String, Object>> animators = new ArrayList<HashMap<String, Object>>();
    /**
     * The LED alpha, animated 255 -> 0 -> 255. setStatus resets it to fully opaque on every status
     * change.
     */
    int flash = ALPHA;
    private int lockIndex = 0;
    /**
     * Per-dot scale and alpha. Index i belongs to the dot at angle i * 45 degrees in drawConnect.
     */
    float[] scaleFloats = {SCALE, SCALE, SCALE, SCALE, SCALE, SCALE, SCALE, SCALE};
    int[] alphas = {ALPHA, ALPHA, ALPHA, ALPHA, ALPHA, ALPHA, ALPHA, ALPHA};

    private void initAnimation() {
        final int interval = 120;
        // Start delays step by 120 ms, so the dots pulse in turn around the ring: dot 0 at 0 ms,
        // up to dot 7 at 720 ms. The loop reads only the first eight values.
        final int[] connectDelays = {0, interval, 2 * interval, 3 * interval, 4 * interval, 5 * interval, 6 * interval, 6 * interval + 60, 6 * interval + 120};
        final HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < 8; i++) {
            final int index = i;
            // Each dot shrinks to 40% and back over one second, repeating forever, while its alpha
            // dips to 77 in step with it.
            final ValueAnimator connectScaleAnim = ValueAnimator.ofFloat(1f, 0.4f, 1f);
            connectScaleAnim.setDuration(1000);
            connectScaleAnim.setRepeatCount(ValueAnimator.INFINITE);
            connectScaleAnim.setStartDelay(connectDelays[i]);
            connectScaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    scaleFloats[index] = (float) valueAnimator.getAnimatedValue();
                    postInvalidate();
                }
            });
            final ValueAnimator connectFlashAnim = ValueAnimator.ofInt(ALPHA, 77, ALPHA);
            connectFlashAnim.setDuration(1000);
            connectFlashAnim.setRepeatCount(ValueAnimator.INFINITE);
            connectFlashAnim.setStartDelay(connectDelays[i]);
            connectFlashAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    alphas[index] = (int) valueAnimator.getAnimatedValue();
                    postInvalidate();
                }
            });
            // One template map is refilled and cloned for each entry. Without clone, every list
            // entry would be the same map object holding the last values put in.
            map.clear();
            map.put("isStarted", false);
            map.put("key", "connect");
            map.put("anim", connectScaleAnim);
            animators.add((HashMap<String, Object>) map.clone());
            map.clear();
            map.put("isStarted", false);
            map.put("key", "connect");
            map.put("anim", connectFlashAnim);
            animators.add((HashMap<String, Object>) map.clone());
        }

        ValueAnimator flashAnim = ValueAnimator.ofInt(ALPHA, 0, ALPHA);
        flashAnim.setDuration(1000);
        flashAnim.setRepeatCount(ValueAnimator.INFINITE);
        flashAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                flash = (int) animation.getAnimatedValue();
                // Each update schedules a redraw one second later instead of at once.
                postInvalidateDelayed(1000);
            }
        });
        map.clear();
        map.put("isStarted", false);
        map.put("key", "flash");
        map.put("anim", flashAnim);
        animators.add((HashMap<String, Object>) map.clone());

        // The keyframes split the 1.5 s run into three equal fractions: 12 to 6, then 6 to 2, then
        // 2 to 0. Integer interpolation visits the frames in between, so the unlock icon runs back
        // to frame 0.
        lockAnim = ValueAnimator.ofInt(12, 6, 2, 0);
        lockAnim.setDuration(1500);
        lockAnim.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Both end and cancel clear the pending-send flag. This lets sendLock and
                // sendUnLock accept a new request and stops setStatus from ignoring LOCKED or
                // UNLOCKED.
                sendLockState = -1;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                sendLockState = -1;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        lockAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                lockIndex = (int) animation.getAnimatedValue();
                postInvalidate();
            }
        });

        // The reverse run over 0.5 s: frames 0 to 2, then 2 to 12.
        unlockAnim = ValueAnimator.ofInt(0, 2, 12);
        unlockAnim.setDuration(500);
        unlockAnim.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                sendLockState = -1;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                sendLockState = -1;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        unlockAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                lockIndex = (int) animation.getAnimatedValue();
                postInvalidate();
            }
        });

    }

    /**
     * 开启动画
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void startAnimation(String key) {
        // The first call for an entry starts it and marks it started, and later calls resume it.
        // drawAction pauses every started entry before drawing, so only the key that the current
        // status draws keeps running. pause and resume need API 19.
        if (animators.size() > 0) {
            for (HashMap<String, Object> map : animators) {
                if (map == null) {
                    continue;
                }
                if (key.equals(map.get("key"))) {
                    if ((Boolean) map.get("isStarted")) {
                        ((ValueAnimator) map.get("anim")).resume();
                    } else {
                        map.put("isStarted", true);
                        ((ValueAnimator) map.get("anim")).start();
                    }
                }
            }
        }
    }

    /**
     * 停止动画
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void stopAnimation() {
        // Pauses rather than cancels, so resume continues from the same point in each cycle.
        if (animators.size() > 0) {
            for (HashMap<String, Object> map : animators) {
                if (map != null && (Boolean) map.get("isStarted")) {
                    ((ValueAnimator) map.get("anim")).pause();
                }
            }
        }
    }

    /**
     * 停止动画
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void stopAnimation(String key) {
        if (animators.size() > 0) {
            for (HashMap<String, Object> map : animators) {
                if (key.equals(map.get("key"))) {
                    if (map != null && (Boolean) map.get("isStarted")) {
                        ((ValueAnimator) map.get("anim")).pause();
                    }
                }
            }
        }
    }

    /**
     * 取消动画
     */
    private void cancelAnimation() {
        // Cancels every started entry but leaves its isStarted flag set to true.
        if (animators.size() > 0) {
            for (HashMap<String, Object> map : animators) {
                if (map != null && (Boolean) map.get("isStarted")) {
                    ((ValueAnimator) map.get("anim")).cancel();
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchListener != null) {
            float x = event.getX();
            float y = event.getY();
            // The hit area is a square, not a circle. With canvasSize 900 the half-width is 175
            // and the center is 450, so touches with x and y both in 275..625 count. Every event
            // action inside it, including move and up, calls onClickDown.
            int width = (int) (canvasSize * innerRadiusPct);
            float cx = (float) (canvasSize / 2);
            float cy = (float) (canvasSize / 2);
            if (x >= cx - width && x <= cx + width && y >= cy - width && y <= cy + width) {
                this.touchListener.onClickDown(x, y, "lock");
            }
        }
        // The event is still passed to View, so the listener call does not consume it.
        return super.onTouchEvent(event);
    }

    /**
     * end() jumps each started animator to its final value and clears its flag, so the next
     * startAnimation starts it fresh instead of resuming it.
     */
    private void removeAnimation() {
        if (animators.size() > 0) {
            for (HashMap<String, Object> map : animators) {
                if (map != null && (Boolean) map.get("isStarted")) {
                    map.put("isStarted", false);
                    ((ValueAnimator) map.get("anim")).end();
                }
            }
        }

    }

    public void setStatus(int status) {
        // Repeating the current status only redraws and leaves lastStatus unchanged.
        if (status == this.status) {
            postInvalidate();
            return;
        }
        lastStatus = this.status;
        this.status = status;
        flash = ALPHA;
        if (status == LOCKED || status == UNLOCKED) {
            // While a matching send animation is running (1 for lock, 0 for unlock), return
            // without touching lockIndex so the animation finishes its frames. The status field
            // has already changed at this point.
            if (status == LOCKED && sendLockState == 1) {
                return;
            }
            if (status == UNLOCKED && sendLockState == 0) {
                return;
            }
            // Otherwise both animators are cancelled and the frame snaps to the final state. For
            // example, sendLock followed by a reported UNLOCKED cancels lockAnim and shows frame
            // 12.
            if (unlockAnim != null) {
                unlockAnim.cancel();
            }
            if (lockAnim != null) {
                lockAnim.cancel();
            }
            if (status == LOCKED) {
                lockIndex = 0;
            } else if (status == UNLOCKED) {
                lockIndex = 12;
            }
            // Cleared explicitly as well, because the cancel listeners only reset the flag for an
            // animator that was running.
            sendLockState = -1;
        }
        postInvalidate();
    }

    public void sendLock() {
        // Only one send animation runs at a time, and a call made while one is pending is dropped.
        // The flag is set before start so a LOCKED report arriving mid-run does not snap the
        // frame. ValueAnimator.start needs a Looper thread.
        if (sendLockState != -1) {
            return;
        }
        sendLockState = 1;
        lockAnim.start();
    }

    public void sendUnLock() {
        if (sendLockState != -1) {
            return;
        }
        sendLockState = 0;
        unlockAnim.start();
    }

    public int getStatus() {
        return this.status;
    }

    private void setLeftRightPath(Canvas canvas, int canvasHeight, int canvasWights, int direction) {
        setPath(canvas, canvasHeight, canvasWights, direction);
    }

    // 左右方向箭头的三角形路径
    private void setPath(Canvas canvas, int canvasHeight, int canvasWights, int direction) {
        path.reset();
        // The triangle height is 43 dp, but above density 2 it uses density / 1.5. Both density 2
        // and density 3 give 86 px.
        int height = (int) Math.round(43 * (dm.density > 2 ? dm.density / 1.5 : dm.density));
        int top = Math.round((canvasHeight - height) / 2);
        int centerX = canvasWights / 2;
        int rightX;
        int leftX;
        // rightX is the flat side and leftX the tip, whatever the direction. For RIGHT on a 900
        // canvas with height 86, the base is at 436 and the tip at 493, so the arrow points right.
        // Under HX each arrow moves to an edge, inset HX dp, and drops 4 dp.
        if (direction == RIGHT) {
            rightX = centerX - height / 6;
            leftX = centerX + height / 2;
            if (status == HX) {
                rightX = canvasWights - (int) (HX * this.dm.density) - height / 2;
                leftX = rightX + height / 2;
                top = (int) (top + 4 * this.dm.density);
            }
        } else {
            rightX = centerX + height / 6;
            leftX = centerX - height / 2;
            if (status == HX) {
                leftX = (int) (HX * this.dm.density);
                rightX = leftX + height / 2;
                top = (int) (top + 4 * this.dm.density);
            }
        }
        // This forms an open chevron from the base top, to the tip at mid-height, to the base
        // bottom. drawLed closes it into a triangle.
        path.moveTo(rightX, top);
        path.lineTo(leftX, top + height / 2);
        path.lineTo(rightX, top + height);
    }

    private void drawLed(Canvas canvas, int canvasHeight, int canvasWights, int direction) {
        mPaint.reset();
        path.reset();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColor);
        // STOP is a red rounded square with a corner radius of 24. The arrows use the warning
        // color with a corner radius of 8, so the mColor set above is always replaced.
        if (direction == STOP) {
            mPaint.setPathEffect(new CornerPathEffect(24));
            mPaint.setColor(progressDangerColor);
            setStopPath(canvas, canvasHeight, canvasWights);
        } else {
            mPaint.setPathEffect(new CornerPathEffect(8));
            mPaint.setColor(progressWarringColor);
            setLeftRightPath(canvas, canvasHeight, canvasWights, direction);
        }
        // Alpha is set after the color because Paint.setColor also overwrites alpha.
        mPaint.setAlpha(flash);
        path.close();
        canvas.drawPath(path, mPaint);
    }

    /**
     * All three LEDs share the one flash alpha, so they blink together.
     */
    private void drawFlashAll(Canvas canvas, int canvasHeight, int canvasWights) {
        drawLed(canvas, canvasHeight, canvasWights, LEFT);
        drawLed(canvas, canvasHeight, canvasWights, STOP);
        drawLed(canvas, canvasHeight, canvasWights, RIGHT);
    }

    private void setStopPath(Canvas canvas, int canvasHeight, int canvasWights) {
        path.reset();
        // The square's side is 34 dp with the same density rule as the arrow, for example 68 px at
        // density 3. The top adds mCircleLineStrokeWidth, which is currently 0.
        int height = (int) Math.round(34 * (dm.density > 2 ? dm.density / 1.5 : dm.density));
        int top = Math.round((canvasHeight + mCircleLineStrokeWidth - height) / 2);
        int x = (canvasWights / 2) - height / 2;
        path.moveTo(x, top);
        path.lineTo(x, top + height);
        path.lineTo(x + height, top + height);
        path.lineTo(x + height, top);
    }

    /**
     * This returns the point at angle radians on a circle centered in the canvas. With a 900
     * canvas, radius 96 and angle PI/4, it gives (517, 517). The first parameter sets x; onDraw
     * makes both sizes equal, so the swapped argument order in drawConnect has no effect.
     */
    Point circleAt(int canvasHeight, int canvasWights, float radius, double angle) {
        int x = (int) ((canvasHeight / 2) + radius * Math.cos(angle));
        int y = (int) ((canvasWights / 2) + radius * Math.sin(angle));
        return new Point(x, y);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void drawConnect(Canvas canvas, int canvasHeight, int canvasWights) {
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        // The ring radius is 32 dp, but each dot's 12 px radius is not scaled by density.
        float radius = 32 * dm.density;
        for (int i = 0; i < 8; i++) {
            canvas.save();
            double angle = i * Math.PI / 4;
            Point point = circleAt(canvasWights, canvasHeight, radius, angle);
            // Translating first makes the scale shrink each dot about its own center. save and
            // restore keep the transform from reaching the next dot.
            canvas.translate(point.x, point.y);
            canvas.scale(scaleFloats[i], scaleFloats[i]);
            mPaint.setAlpha(alphas[i]);
            canvas.drawCircle(0, 0, 12, mPaint);
            canvas.restore();
        }
        // This is called on every draw: the first time it starts the connect animators, and after
        // that it resumes them once drawAction has paused them.
        startAnimation("connect");
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void drawAction(Canvas canvas, int canvasSize, int measuredHeight) {
        // Everything is paused first, and each branch then resumes only the animation it shows.
        // URGENT draws nothing beyond the background. MISMATCH shows its icon without progress.
        // CONNECT falls through to the default return once drawn. Any other value leaves only the
        // background.
        stopAnimation();
        switch (status) {
            case STOP:
            case LEFT:
            case RIGHT:
                if (status == HX) {
                    drawFlashAll(canvas, canvasSize, measuredHeight);
                } else {
                    drawLed(canvas, canvasSize, measuredHeight, status);
                }
                drawProgress(canvas, canvasSize, measuredHeight);
                startAnimation("flash");
                break;
            case HX:
                if (status == HX) {
                    drawFlashAll(canvas, canvasSize, measuredHeight);
                } else {
                    drawLed(canvas, canvasSize, measuredHeight, status);
                }
                drawProgress(canvas, canvasSize, measuredHeight);
                startAnimation("flash");
                break;
            case URGENT:

                break;
            case MISMATCH:
                drawBmp(canvas, canvasSize, measuredHeight);
                break;
            case LOCKED:
            case UNLOCKED:
            case WARRING:
                drawBmp(canvas, canvasSize, measuredHeight);
                drawProgress(canvas, canvasSize, measuredHeight);
                break;
            case CONNECT:
                drawConnect(canvas, canvasSize, measuredHeight);
                drawProgress(canvas, canvasSize, measuredHeight);
            default:
                return;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void drawProgress(Canvas canvas, int canvasSize, int measuredHeight) {
        // The needle covers 270 degrees starting at -228 on screen angles, where y points down.
        // Progress 0 gives -228 degrees (lower left), 50 gives -93 (almost straight up) and 100
        // gives 42 (lower right).
        if (mProgress < 0) {
            return;
        }
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(1);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // The radii come from the canvasSize field, but the center comes from the parameters.
        int r = (int) (this.canvasSize * middleRadiusPct);
        int r2 = (int) (this.canvasSize * innerRadiusPct);
        float insertWidth = 3f;
        float rotate = -228;
        float degree = ((float) mProgress / mMaxProgress * 270f) + rotate;
        double radiansPerDegree = Math.PI / 180f;
        // The inner end is 6 degrees wide on the r2 circle, while the outer end is a 1 degree
        // sliver at degree+1 and degree+2 on r, so the needle tapers toward its tip.
        float startA = (float) ((degree + insertWidth) * radiansPerDegree);
        float endA = (float) ((degree - insertWidth) * radiansPerDegree);

        float x0 = measuredHeight / 2;
        float y0 = canvasSize / 2;
        float x1 = (float) (x0 + r * Math.cos((float) ((degree + 1f) * radiansPerDegree)));
        float y1 = (float) (y0 + r * Math.sin((float) ((degree + 1f) * radiansPerDegree)));
        float x2 = (float) (x0 + r * Math.cos((float) ((degree + 2f) * radiansPerDegree)));
        float y2 = (float) (y0 + r * Math.sin((float) ((degree + 2f) * radiansPerDegree)));

        float x3 = (float) (x0 + r2 * Math.cos(startA));
        float y3 = (float) (y0 + r2 * Math.sin(startA));
        float x4 = (float) (x0 + r2 * Math.cos(endA));
        float y4 = (float) (y0 + r2 * Math.sin(endA));
        // A local Path, so the shared field path used by the LEDs is left alone.
        Path path = new Path();
        path.moveTo(x3, y3);
        path.lineTo(x2, y2);
        path.lineTo(x1, y1);
        path.lineTo(x4, y4);
        path.close();
        canvas.drawPath(path, mPaint);
        // Called only from here, so the icon row appears only once progress is 0 or more.
        drawBattery(canvas, measuredHeight, canvasSize);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void drawBattery(Canvas canvas, int canvasSize, int measuredHeight) {
        // The app and Lock singletons are read on every draw, so icon states follow them without
        // setters on this view.
        App app = App.getAppInstance();
        Lock lock = Lock.getLockInstance(getContext());
        int battery = app.getCharge();
        // Both offsets are fractions of the canvasSize field. At 900 they are 88 and 275, so on a
        // 900 px view the battery icon's top is 900 - 88 - 33 = 779.
        int leftMarginPixel = (int) (this.canvasSize * 0.098);
        int sideInset = (int) (this.canvasSize * 0.306);
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        // A charge of 0 selects the black battery. The light icon is lit when the LED state equals
        // LOCKED (1). The warning is lit when getIsLock is 0 and a lock error is flagged.
        Bitmap charge = battery == 0 ? unChargingBmp : chargingBmp;
        Bitmap lighting = lock.getLed().getLedState() == LOCKED ? lightingBmp : unLightingBmp;
        Bitmap warring = app.getIsLock() == 0 && lock.isShowLockError() ? warringBmp : unWarringBmp;
        int chargeHeight = charge.getHeight();
        int chargeWidth = charge.getWidth();
        mRectF.top = canvasSize - leftMarginPixel - chargeHeight / 2;
        mRectF.bottom = mRectF.top + chargeHeight;
        mRectF.left = measuredHeight / 2 - chargeWidth / 2;
        mRectF.right = mRectF.left + chargeWidth;

        Rect srcRect = new Rect(0, 0, chargeWidth, chargeHeight);
        canvas.drawBitmap(charge, srcRect, mRectF, mPaint);

        int warringWidth = Math.round(warring.getWidth());
        int warringHeight = Math.round(warring.getHeight());
        mRectF.top = canvasSize - leftMarginPixel - warringHeight / 2;
        mRectF.bottom = mRectF.top + warringHeight;
        mRectF.left = sideInset;
        mRectF.right = mRectF.left + warringWidth;
        srcRect = new Rect(0, 0, warringWidth, warringHeight);
        canvas.drawBitmap(warring, srcRect, mRectF, mPaint);

        int lightingWidth = Math.round(lighting.getWidth());
        int lightingHeight = Math.round(lighting.getHeight());
        // Placed sideInset from the right edge, mirroring the warning icon. It reuses the warning icon's
        // top and bottom, so both sit on one row.
        mRectF.left = measuredHeight - sideInset - lightingWidth;
        mRectF.right = mRectF.left + lightingWidth;
        srcRect = new Rect(0, 0, lightingWidth, lightingHeight);
        canvas.drawBitmap(lighting, srcRect, mRectF, mPaint);

        // 1 gives lock_t1. 0 with a lock error gives unlock_t3. Any other case gives unlock_t2.
        Bitmap lockIcon = app.getIsLock() == 1 ? lockt1Bmp : (app.getIsLock() == 0 && lock.isShowLockError() ? unLockt3Bmp : unLockt2Bmp);
        int lockIconWidth = Math.round(lockIcon.getWidth());
        int lockIconHeight = Math.round(lockIcon.getHeight());
        // The label is centered horizontally, with its middle 17% of canvasSize above the bottom
        // edge. At 900 that is 153 px, so the top is 900 - 153 - 36 = 711 for a 72 px label.
        int ty = (int) (this.canvasSize * 0.17);
        mRectF.left = (measuredHeight - lockIconWidth) / 2;
        mRectF.right = mRectF.left + lockIconWidth;
        mRectF.top = measuredHeight - ty - lockIconHeight / 2;
        mRectF.bottom = mRectF.top + lockIconHeight;
        srcRect = new Rect(0, 0, lockIconWidth, lockIconHeight);
        canvas.drawBitmap(lockIcon, srcRect, mRectF, mPaint);
    }


    private void drawBmp(Canvas canvas, int canvasHeight, int canvasWights) {
        mPaint.reset();
        mPaint.setAntiAlias(true);
        Bitmap img = null;
        // Only these three statuses have an image, and drawBmp draws nothing for the others.
        switch (status) {
            case LOCKED:
            case UNLOCKED:
                img = getLockBmp(lockIndex);
                break;
            case WARRING:
                img = questionBmp;
                break;
            case MISMATCH:
                img = pageLockBmp;
                break;
        }
        if (img != null) {
            drawLockBmp(img, canvas, canvasHeight, canvasWights);
        }
    }


    private void loadLockGifBmp() {
        // Returns early once filled, so the list holds exactly 13 frames. Index order must match
        // the frame numbers that lockIndex and the animators use.
        if (bmpList.size() > 0) {
            return;
        }
        double imgWidth = 80 * dm.density;
        bmpList.add(ImgUtil.zoomImage(BitmapFactory.decodeResource(getResources(), R.drawable.lock_icon), imgWidth, imgWidth));
        bmpList.add(ImgUtil.zoomImage(BitmapFactory.decodeResource(getResources(), R.drawable.lock_2), imgWidth, imgWidth));
        bmpList.add(ImgUtil.zoomImage(BitmapFactory.decodeResource(getResources(), R.drawable.lock_3), imgWidth, imgWidth));
        bmpList.add(ImgUtil.zoomImage(BitmapFactory.decodeResource(getResources(), R.drawable.lock_4), imgWidth, imgWidth));
        bmpList.add(ImgUtil.zoomImage(BitmapFactory.decodeResource(getResources(), R.drawable.lock_5), imgWidth, imgWidth));
        bmpList.add(ImgUtil.zoomImage(BitmapFactory.decodeResource(getResources(), R.drawable.lock_6), imgWidth, imgWidth));
        bmpList.add(ImgUtil.zoomImage(BitmapFactory.decodeResource(getResources(), R.drawable.lock_7), imgWidth, imgWidth));
        bmpList.add(ImgUtil.zoomImage(BitmapFactory.decodeResource(getResources(), R.drawable.lock_8), imgWidth, imgWidth));
        bmpList.add(ImgUtil.zoomImage(BitmapFactory.decodeResource(getResources(), R.drawable.lock_9), imgWidth, imgWidth));
        bmpList.add(ImgUtil.zoomImage(BitmapFactory.decodeResource(getResources(), R.drawable.lock_10), imgWidth, imgWidth));
        bmpList.add(ImgUtil.zoomImage(BitmapFactory.decodeResource(getResources(), R.drawable.lock_11), imgWidth, imgWidth));
        bmpList.add(ImgUtil.zoomImage(BitmapFactory.decodeResource(getResources(), R.drawable.lock_12), imgWidth, imgWidth));
        bmpList.add(ImgUtil.zoomImage(BitmapFactory.decodeResource(getResources(), R.drawable.unlock), imgWidth, imgWidth));
    }

    private Bitmap getLockBmp(int index) {
        // lockIndex stays within 0..12, since the animator keyframes and setStatus only produce
        // values in that range.
        return index <= bmpList.size() ? bmpList.get(index) : null;
    }

    private void drawLockBmp(Bitmap img, Canvas canvas, int canvasHeight, int canvasWights) {
        int imgWidth = Math.round(img.getWidth());
        int imgHeight = Math.round(img.getHeight());
        mRectF.top = (canvasHeight - imgHeight) / 2;
        //这个挖坑了，bottom不等于height
        mRectF.bottom = mRectF.top + imgHeight;
        mRectF.left = (canvasWights - imgWidth) / 2;
        // The MISMATCH icon moves left by 12 dp and right by offset. At density 3 that is -36 + 21
        // = -15 px.
        if (status == MISMATCH) {
            mRectF.left = mRectF.left - 12 * dm.density + offset;
        }
        mRectF.right = mRectF.left + imgWidth;

        Rect srcRect = new Rect(0, 0, imgWidth, imgHeight);
        canvas.drawBitmap(img, srcRect, mRectF, mPaint);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // All helpers expect equal sides, so a 1000 x 900 view draws into a 900 x 900 square at
        // its top-left corner.
        int canvasSize = getWidth();
        int measuredHeight = getHeight();
        if (canvasSize != measuredHeight) {
            canvasSize = Math.min(canvasSize, measuredHeight);
            measuredHeight = canvasSize;
        }
        //画出背景框，外环与内环
        drawBackGround(canvas, canvasSize, measuredHeight);
        //画出如相片，电池,圆点，快门的动画
        drawAction(canvas, canvasSize, measuredHeight);
    }

    /**
     * 画出背景框，外环与内环
     */
    public void drawBackGround(Canvas canvas, int canvasHeight, int canvasWights) {
        // The background is centered in the square. Its size was fixed in the constructor from the
        // screen width, not from the view size.
        mPaint.reset();
        mPaint.setAntiAlias(true);
        int width = Math.round(bearingBmp.getWidth());
        int height = Math.round(bearingBmp.getHeight());
        mRectF.top = (canvasHeight - height) / 2;
        //这个挖坑了，bottom不等于height
        mRectF.bottom = mRectF.top + height;
        mRectF.left = (canvasWights - width) / 2;
        mRectF.right = mRectF.left + width;
        Rect srcRect = new Rect(0, 0, width, height);
        canvas.drawBitmap(bearingBmp, srcRect, mRectF, mPaint);
    }

    public void setProgress(int p) {
        mProgress = p;
        // Thresholds: below 20 is danger, 20 through 50 is warning, above 50 is normal. For
        // example, 35 gives the warning color. invalidate requires the UI thread.
        if (mProgress < 20)
            mColor = progressDangerColor;
        else {
            if (mProgress >= 20 && mProgress <= 50) {
                mColor = progressWarringColor;
            } else {
                mColor = progressNormalColor;
            }
        }
        invalidate();
    }

    /**
     * Only stores the value and posts a redraw. Unlike setProgress it does not recompute mColor,
     * so it is safe to call from any thread.
     */
    public void setProgressNotInUiThread(int p) {
        mProgress = p;
        postInvalidate();
    }
}
