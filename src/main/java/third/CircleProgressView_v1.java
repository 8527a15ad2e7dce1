/*
 * Draws a square status gauge: a 300-degree progress arc with a dot at its tip, a percentage with
 * an optional charge icon, a status label, and a centre graphic picked by status. That graphic is
 * eight pulsing dots while connecting, a lock or warning bitmap, or blinking arrow and stop LED
 * shapes. setStatus, setProgress and setSendText only store values and ask for a redraw; onDraw
 * then goes through drawAction to the draw helpers for the current status. All helpers share one
 * Paint, one Path and one RectF, so each resets the paint before use. Animators built once in the
 * constructor write scaleFloats, alphas and flash for onDraw to read; drawing a status starts its
 * animator group, and detaching the view ends them.
 */
package third;

import android.animation.ValueAnimator;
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
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import application.App;

import com.zuipro.obdenor.R;

import common.ScreenUtils;

import img.ImgUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class CircleProgressView_v1 extends View {

    private static final String TAG = "CircleProgressBar";

    /**
     * Status codes for setStatus and the drawAction switch; LEFT, RIGHT and STOP also serve as the
     * ledStatus argument of drawLed and setPath.
     */
    public static final int STOP = 5;
    public static final int LEFT = 3;
    public static final int RIGHT = 4;
    public static final int LOCKED = 1;
    public static final int UNLOCKED = 2;
    public static final int WARRING = 6;
    public static final int CONNECT = 7;
    public static final int MISMATCH = 8;
    public static final int SEND = 9;
    /**
     * ALPHA is full opacity (255) and SCALE the neutral dot scale; both are the resting values of
     * the animated arrays below.
     */
    public static final int ALPHA = 0xff;
    public static final float SCALE = 1.0f;
    /**
     * FLASH_ALL (16) draws left arrow, stop square and right arrow together, with the arrows
     * pushed out to the edges by setPath.
     */
    public static final int FLASH_ALL = 0x10;
    /**
     * Starts as CONNECT, so a fresh view shows the connecting dots until setStatus is called.
     */
    private int status = CONNECT;
    private int progressNormalColor;
    private int progressWarringColor;
    private int progressDangerColor;
    /**
     * 圆形的宽高
     */
    private final RectF mRectF;
    /**
     * 画圆环的画笔
     */
    private final Paint mPaint;
    /**
     * 画笔颜色
     */
    private int mColor;
    /**
     * 当前进度值
     */
    private int mProgress = 0;
    /**
     * 最大进度值
     */
    private int mMaxProgress = 100;
    /**
     * 圆环线的宽度
     */
    private int mCircleLineStrokeWidth = 16;
    /**
     * 内层圆环的宽度
     */
    private int mCircleInnerStrokeWidth = 6;
    /**
     * 文字画笔的宽度
     */
    private final int mTxtStrokeWidth = 2;
    /**
     * 存放最外层圆弧 中间 stop led 值
     */
    private Path path;
    /**
     * 屏幕宽度 密度等
     */
    private DisplayMetrics dm;
    private final Context mContext;
    /**
     * Half of 14 dp in pixels, added to the bitmap's left edge in drawBmp; at density 3 it is 42 /
     * 2 = 21 px.
     */
    private int offset;
    // 状态图片
    private Bitmap unLockBmp;
    private Bitmap lockBmp;
    private Bitmap warringBmp;
    private Bitmap pageLockBmp;
    private Bitmap chargeBmp;
    // 文字sendText
    private String sendText = "";

    /**
     * 动画属性
     */
    private ArrayList<HashMap<String, Object>> animators = new ArrayList<HashMap<String, Object>>();

    /**
     * led 闪烁透明度
     */
    int flash = ALPHA;
    /**
     * Per-dot scale for the eight connecting dots; entry i belongs to the dot at i × 45 degrees
     * and is written only by its scale animator.
     */
    float[] scaleFloats = {
            SCALE, SCALE, SCALE, SCALE, SCALE, SCALE, SCALE, SCALE
    };
    /**
     * Per-dot alpha, swinging between 77 and 255 through the alpha animators and read in
     * drawConnect.
     */
    int[] alphas = {
            ALPHA, ALPHA, ALPHA, ALPHA, ALPHA, ALPHA, ALPHA, ALPHA
    };

    /**
     * Same as invalidate, so it must be called on the UI thread.
     */
    public void refresh(){
        invalidate();
    }

    public CircleProgressView_v1(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // These strings go through Color.parseColor, which throws IllegalArgumentException on text
        // it cannot parse, so the resources must hold colour strings.
        progressNormalColor = Color.parseColor(mContext.getText(R.string.fontGreenColor).toString());
        progressWarringColor = Color.parseColor(mContext.getText(R.string.warringColor).toString());
        progressDangerColor = Color.parseColor(mContext.getText(R.string.dangerColor).toString());
        mColor = progressNormalColor;
        mRectF = new RectF();
        mPaint = new Paint();
        path = new Path();
        dm = ScreenUtils.getScreen(getContext());
        offset = (int) (14 * dm.density) / 2;

        // Stroke widths in pixels: at density 2 the outer progress stroke is 24 px and the thin
        // track 12 px.
        mCircleLineStrokeWidth = Math.round(12 * dm.density);
        mCircleInnerStrokeWidth = Math.round(6 * dm.density);

        unLockBmp = BitmapFactory.decodeResource(getResources(), R.drawable.unlock);
        lockBmp = BitmapFactory.decodeResource(getResources(), R.drawable.lock_icon);
        warringBmp = BitmapFactory.decodeResource(getResources(), R.drawable.warring);
        pageLockBmp = BitmapFactory.decodeResource(getResources(), R.drawable.page_lock);
        // Scales the page-lock bitmap by density / 3, so it keeps its decoded size at density 3
        // and is halved at density 1.5.
        pageLockBmp = ImgUtil.zoomImage(pageLockBmp, 1.0f * dm.density / 3, 1.0f * dm.density / 3);
        chargeBmp = BitmapFactory.decodeResource(getResources(), R.drawable.charge);
        // drawProgressText later reads this bitmap's width and height to place it next to the
        // percentage.
        chargeBmp = ImgUtil.zoomImage(chargeBmp, 32, 32);
        // Animators are only built here; they start the first time onDraw reaches a status that
        // uses them.
        initAnimation();
    }

    public String getSendText() {
        return sendText;
    }

    /**
     * No redraw is requested here; the text shows on the next draw while status is SEND.
     */
    public void setSendText(String sendText) {
        this.sendText = sendText;
    }

    /**
     * 初始化动画
     */
    private void initAnimation() {
        // Start delays in ms. Dot i begins its cycle delays[i] ms late, so the shrink and fade
        // travel around the ring. The loop reads only the first eight entries.
        int[] delays = {
                0, 120, 240, 360, 480, 600, 720, 780, 840
        };
        // One scratch map is refilled for each animator and a clone is stored each time, so
        // clearing it does not touch entries already in the list.
        HashMap<String, Object> map = new HashMap<>();
        // Each of the eight dots gets a scale and an alpha animator, all under the key "connect",
        // giving sixteen entries before the flash one.
        for (int i = 0; i < 8; i++) {
            // Final copy of i so each listener writes only its own dot's slot.
            final int index = i;
            // 缩放数值
            ValueAnimator scaleAnimator = ValueAnimator.ofFloat(1.0f, 0.4f, 1.0f);
            scaleAnimator.setDuration(1000);
            scaleAnimator.setRepeatCount(ValueAnimator.INFINITE);
            scaleAnimator.setStartDelay(delays[i]);

            scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    scaleFloats[index] = (float) valueAnimator.getAnimatedValue();
                    // postInvalidate rather than invalidate, so the redraw request works from
                    // whatever thread runs the update.
                    postInvalidate();
                }
            });
            // alpha 数值
            ValueAnimator alphaAnimator = ValueAnimator.ofInt(ALPHA, 77, ALPHA);
            alphaAnimator.setDuration(1000);
            alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
            alphaAnimator.setStartDelay(delays[i]);

            alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    alphas[index] = (Integer) animation.getAnimatedValue();
                    postInvalidate();
                }
            });
            map.clear();
            // Each entry holds isStarted, a group key and the animator; startAnimation,
            // stopAnimation and removeAnimation all read these three keys.
            map.put("isStarted", false);
            map.put("key", "connect");
            map.put("anim", scaleAnimator);
            animators.add((HashMap<String, Object>) map.clone());

            map.clear();
            map.put("isStarted", false);
            map.put("key", "connect");
            map.put("anim", alphaAnimator);
            animators.add((HashMap<String, Object>) map.clone());
        }

        // Blinks the LED alpha from 255 to 0 and back each second under the key "flash".
        ValueAnimator flashAnimator = ValueAnimator.ofInt(ALPHA, 0, ALPHA);
        flashAnimator.setDuration(1000);
        flashAnimator.setRepeatCount(ValueAnimator.INFINITE);
        flashAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                flash = (int) animation.getAnimatedValue();
                // The redraw is requested 1000 ms later, so the LED shows whatever value flash
                // holds when that frame runs.
                postInvalidateDelayed(1000);
            }
        });
        map.clear();
        map.put("isStarted", false);
        map.put("key", "flash");
        map.put("anim", flashAnimator);
        animators.add((HashMap<String, Object>) map.clone());
    }

    /**
     * KITKAT is required because pause and resume on ValueAnimator arrive at that API level.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void startAnimation(String key) {
        if (animators.size() > 0) {
            for (HashMap<String, Object> map : animators) {
                if (map != null) {
                    // Only entries of the named group are touched: a first call starts the
                    // animator and marks it started, and later calls resume it after drawAction
                    // paused it.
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
    }

    /**
     * Pauses every started animator whatever its key, so animators of a status no longer drawn
     * stay frozen at their last values.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void stopAnimation() {
        if (animators.size() > 0) {
            for (HashMap<String, Object> map : animators) {
                if (map != null) {
                    if ((Boolean) map.get("isStarted")) {
                        ((ValueAnimator) map.get("anim")).pause();
                    }
                }
            }

        }
    }

    /**
     * The endless animators end with the view; onDraw starts them again if it is attached anew.
     */
    @Override
    protected void onDetachedFromWindow() {
        removeAnimation();
        super.onDetachedFromWindow();
    }

    /**
     * end() finishes each started animator and isStarted goes back to false, so the next
     * startAnimation calls start() again instead of resume().
     */
    private void removeAnimation() {
        if (animators.size() > 0) {
            for (HashMap<String, Object> map : animators) {
                if (map != null) {
                    if ((Boolean) map.get("isStarted")) {
                        map.put("isStarted", false);
                        ((ValueAnimator) map.get("anim")).end();
                    }
                }
            }

        }
    }


    /**
     * 设置状态信息
     *
     * @param status LOCKED = 1; UNLOCKED = 2;
     */
    public void setStatus(int status) {
        this.status = status;
        // A new status always starts with its LEDs fully opaque instead of at the value the blink
        // last reached.
        flash = ALPHA;  // 重置闪烁标志位
        invalidate();
    }
    public int getStatus(){return status;}

    /**
     * 左右箭头路径
     * @param canvas
     * @param height
     * @param width
     */
    private void setLeftRightPath(Canvas canvas, int height, int width, int ledStatus) {
        setPath(canvas, height, width, ledStatus);
    }

    /**
     * Builds a triangular arrow in the shared path. ledWidth is 43 dp, but above density 2 the
     * density is divided by 1.5, so density 2 and density 3 both give 86 px. With height 300, y1 =
     * (300 − 86) / 2 = 107.
     */
    private void setPath(Canvas canvas, int height, int width, int ledStatus) {
        path.reset();
        int ledWidth = (int) Math.round(43 * (dm.density > 2 ? dm.density / 1.5 : dm.density));
        int x1 = 0, y1 = 0, x2 = 0;
        y1 = Math.round((height - ledWidth) / 2);

        if (ledStatus == RIGHT) {
            // Right arrow at width 300: the base at x = 150 − 14 = 136, the tip at 150 + 43 = 193.
            x1 = width / 2 - ledWidth / 6;
            x2 = width / 2 + ledWidth / 2;
            if (status == FLASH_ALL) {
                // In FLASH_ALL the arrow sits 16 dp from the right edge and is half as long, which
                // leaves the middle free for the stop square.
                x1 = width - (int) (16 * dm.density) - ledWidth / 2;
                x2 = x1 + ledWidth / 2;
                y1 += 4 * dm.density;  // 调整中心
            }

        } else {
            // The left arrow mirrors the right one, with its tip at x2 to the left of the base x1.
            x1 = width / 2 + ledWidth / 6;
            x2 = width / 2 - ledWidth / 2;
            if (status == FLASH_ALL) {
                x2 = (int) (16 * dm.density);
                x1 = x2 + ledWidth / 2;
                y1 += 4 * dm.density;  // 调整中心
            }
        }

        // Only three points are added; drawLed's path.close() draws the base edge.
        path.moveTo(x1, y1);
        path.lineTo(x2, y1 + ledWidth / 2);
        path.lineTo(x1, y1 + ledWidth);

    }

    /**
     * 绘制 左右 stop暂停 led灯
     *
     * @param canvas
     * @param height
     * @param width
     */
    private void drawLed(Canvas canvas, int height, int width, int ledStatus) {
        // Paint and path are both reset because the previous helper may have left a path effect,
        // style or shape in them.
        mPaint.reset();
        path.reset();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColor);
        if (ledStatus == STOP) {
            // The stop square uses danger colour with 24 px rounded corners, and the arrows use
            // warning colour with 8 px corners.
            mPaint.setPathEffect(new CornerPathEffect(24));
            mPaint.setColor(progressDangerColor);
            setStopPath(canvas, height, width);
        } else {
            mPaint.setPathEffect(new CornerPathEffect(8));
            mPaint.setColor(progressWarringColor);
            setLeftRightPath(canvas, height, width, ledStatus);
        }
        // The alpha is set after the colour because setColor also replaces the paint's alpha.
        mPaint.setAlpha(flash);
        path.close();
        canvas.drawPath(path, mPaint);
    }

    /**
     * The three shapes are drawn one after another because each drawLed rebuilds the single shared
     * path.
     */
    private void drawFlashAll(Canvas canvas, int height, int width) {
        drawLed(canvas, height, width, LEFT);
        drawLed(canvas, height, width, STOP);
        drawLed(canvas, height, width, RIGHT);
    }

    /**
     * Square of side 34 dp, with the same density cap as the arrows. At density 3, height 300 and
     * a stroke of 36 px: side 68, y1 = (300 − 68 + 36) / 2 = 134, x1 = 150 − 34 = 116, so the
     * square sits half a stroke below centre.
     */
    private void setStopPath(Canvas canvas, int height, int width) {
        path.reset();
        int stopWidth = (int) Math.round(34 * (dm.density > 2 ? dm.density / 1.5 : dm.density));
        int y1 = Math.round((height - stopWidth + mCircleLineStrokeWidth) / 2);
        int x1 = width / 2 - stopWidth / 2;
        path.moveTo(x1, y1);
        path.lineTo(x1, y1 + stopWidth);
        path.lineTo(x1 + stopWidth, y1 + stopWidth);
        path.lineTo(x1 + stopWidth, y1);
    }

    /**
     * Point at radius r and angle in radians from the centre of a width × height box. Angle 0
     * points right, and angles grow clockwise because canvas y points down. Coordinates are
     * truncated to int.
     */
    Point circleAt(int width, int height, float r, double angle) {
        int x = (int) (width / 2 + r * Math.cos(angle));
        int y = (int) (height / 2 + r * Math.sin(angle));
        return new Point(x, y);
    }

    // 连接中
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void drawConnect(Canvas canvas, int height, int width) {
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        for (int i = 0; i < 8; i++) {
            canvas.save();
            // 弧度
            Point point = circleAt(width, height, 32 * dm.density, i * Math.PI / 4);
            // Translating before scaling makes each 12 px dot shrink around its own centre; save
            // and restore keep one dot's transform from carrying into the next.
            canvas.translate(point.x, point.y);
            canvas.scale(scaleFloats[i], scaleFloats[i]);
            mPaint.setAlpha(alphas[i]);
            canvas.drawCircle(0, 0, 12, mPaint);
            canvas.restore();
        }
        // Called on every draw because drawAction pauses all animators first; this resumes the
        // connect group.
        startAnimation("connect");
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void drawAction(Canvas canvas, int height, int width) {
        // Every started animator is paused first, and only the branch taken restarts its own
        // group, so switching status freezes the previous group.
        stopAnimation();
        switch (status) {
            case CONNECT:
            case SEND:
                drawConnect(canvas, height, width);
                drawStatusText(canvas, height, width);
                drawProgress(canvas, height, width);
                drawProgressText(canvas, height, width);
                break;
            // MISMATCH draws only its bitmap, and an unknown status draws nothing.
            case MISMATCH:
                drawBmp(canvas, height, width);
                break;
            case WARRING:
                drawBmp(canvas, height, width);
                drawStatusText(canvas, height, width);
                break;
            case LOCKED:
            case UNLOCKED:
                drawBmp(canvas, height, width);
                drawProgress(canvas, height, width);
                drawStatusText(canvas, height, width);
                drawProgressText(canvas, height, width);
                break;
            case LEFT:
            case RIGHT:
            case STOP:
            case FLASH_ALL:
                if (status == FLASH_ALL) {
                    drawFlashAll(canvas, height, width);
                } else {
                    drawLed(canvas, height, width, status);
                }
                drawProgress(canvas, height, width);
                drawStatusText(canvas, height, width);
                drawProgressText(canvas, height, width);
                startAnimation("flash");
                break;
            default:
                break;
        }
    }

    /**
     * @param canvas 宽高相等时调用
     */
    private void drawProgress(Canvas canvas, int height, int width) {
        // The outer arc's rectangle is inset by half the stroke plus padding, so the thick stroke
        // stays inside the square.
        mPaint.reset();
        // 左右边距
        int circlePadding = Math.round(4 * dm.density);
        // 上下边距
        int padding = Math.round(2 * dm.density);
        if (dm.density >= 3) {
            circlePadding = Math.round(6 * dm.density);
        }
        /**
         * 画圆圈
         */
        mPaint.setAntiAlias(true);
        mPaint.setColor(0);
        canvas.drawColor(0);
        /**
         * 画外层圆
         */
        mPaint.setStyle(Paint.Style.STROKE);
        mRectF.left = mCircleLineStrokeWidth / 2 + circlePadding;
        mRectF.top = mCircleLineStrokeWidth / 2 + circlePadding;
        mRectF.right = width - mCircleLineStrokeWidth / 2 - circlePadding;
        mRectF.bottom = height - mCircleLineStrokeWidth / 2 - circlePadding;
        mPaint.setStrokeWidth(mCircleInnerStrokeWidth);
        mPaint.setColor(progressWarringColor);
        // Start angle −240 is the lower left (120 degrees clockwise from the right), and a
        // 300-degree sweep ends at the lower right, leaving a 60-degree gap at the bottom for the
        // percentage text.
        canvas.drawArc(mRectF, -240, 300, false, mPaint);
        mPaint.setStrokeWidth(mCircleLineStrokeWidth);
        mPaint.setColor(mColor);
        // The cast to float comes before the division, otherwise 40 / 100 would give 0.
        // setProgress sets no bound, so with the fixed max of 100 the sweep is progress × 3
        // degrees; 40 gives 120 degrees.
        float angle = (float) this.mProgress / this.mMaxProgress * 300;
        canvas.drawArc(mRectF, -240, angle, false, mPaint);
        /**
         * 画圆点
         */
        float r = 10 * dm.density;  // 半径
        float leng = dm.density <= 2 ? dm.density : dm.density * 2;
        // Radius for the tip dot. At density 2 and width 300: r = 20, leng = 2, stroke 24, giving
        // 150 − 10 − 12 − 2 = 126 px.
        int cr = (int) (width / 2.0f - r / 2.0f - mCircleLineStrokeWidth / 2 - leng);
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setColor(mColor);
        mPaint.setStyle(Paint.Style.FILL);
        // Tip angle in radians: a sweep of 120 gives −120 degrees, a point up and to the left of
        // centre where the progress arc ends.
        float cangle = (float) (Math.PI / 180 * (angle - 240));
        canvas.drawCircle((float) (width / 2.0 + cr * Math.cos(cangle)), (float) (height / 2.0 + cr * Math.sin(cangle)), r, mPaint);
    }

    /**
     * 绘制进度文字和充电图标
     * @param canvas
     * @param height
     * @param width
     */
    private void drawProgressText(Canvas canvas, int height, int width) {
    /**畫文字內容進度
     */
        App app = App.getAppInstance();
        // The charge flag is read on every draw, so a change in it shows up on the next redraw
        // without any call to this view.
        int charge = app.getCharge();
        mPaint.reset();
        mPaint.setAntiAlias(true);
        // 48 px at density 3 or more (16 dp at exactly 3), otherwise 16 dp.
        int txtSize = Math.round(dm.density >= 3 ? 48 : 16 * dm.density);
        mPaint.setStrokeWidth(mTxtStrokeWidth);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(txtSize);
        String text = mProgress + "%";
        int textWidth = (int) mPaint.measureText(text, 0, text.length());
        mPaint.setStyle(Paint.Style.FILL);
        // 屏幕居中 vs 圆中心
        if (charge == 1) {
            // The baseline is one stroke width above the bottom, inside the arc's gap; while
            // charging, the text moves 4 px right to make room for the icon.
            canvas.drawText(text, width / 2 - textWidth / 2 + 4, height - mCircleLineStrokeWidth, mPaint);
        } else {
            canvas.drawText(text, width / 2 - textWidth / 2, height - mCircleLineStrokeWidth, mPaint);
        }
        // 充电图标
        if (charge == 1) {
            // 清除缓存重新画
            mPaint.reset();
            mPaint.setAntiAlias(true);
            mPaint.setFilterBitmap(true);
            int bmpWidth = Math.round(chargeBmp.getWidth());
            int bmpHeight = Math.round(chargeBmp.getHeight());
            mRectF.top = height - mCircleLineStrokeWidth - bmpHeight + 4;
            mRectF.bottom = mRectF.top + bmpHeight;
            // The icon and the text are centred together as one group, then the icon is moved 4 px
            // further left.
            mRectF.left = (width - bmpWidth-textWidth) / 2 - 4 ; // 偏移量
            mRectF.right = mRectF.left + bmpWidth;
            Rect src = new Rect(0, 0, bmpWidth, bmpHeight);
            canvas.drawBitmap(chargeBmp, src, mRectF, mPaint);
        }
    }

    /**
     * Draws the status label centred horizontally; SEND shows sendText, and a status without a
     * label draws an empty string.
     */
    private void drawStatusText(Canvas canvas, int height, int width) {
        /**
         * 画文字 sendText, 程序设置
         */
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(mTxtStrokeWidth);
        mPaint.setColor(Color.WHITE);
        String text = "";
        if (status == LOCKED) {
            text = "锁定";
        } else if (status == UNLOCKED) {
            text = "解锁";
        } else if (status == LEFT) {
            text = "左转";
        } else if (status == RIGHT) {
            text = "右转";
        } else if (status == STOP) {
            text = "暂停";
        } else if (status == WARRING) {
            text = "无法连接到设备";
        } else if (status == CONNECT) {
            text = "正在连接";
        } else if (status == MISMATCH) {
            text = "开始匹配";
        } else if (status == SEND) {
            text = sendText;
        }
        int txtSize = Math.round(dm.density >= 3 ? 48 : 16 * dm.density);
        mPaint.setTextSize(txtSize);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        int textWidth = (int) mPaint.measureText(text, 0, text.length());
        mPaint.setStyle(Paint.Style.FILL);
        // The baseline is one text size below the bottom of the square area that onDraw computed.
        canvas.drawText(text, width / 2 - textWidth / 2, height + txtSize, mPaint);
    }

    /**
     * 绘制锁和解锁状态
     * @param canvas
     * @param height
     * @param width
     */
    private void drawBmp(Canvas canvas, int height, int width) {
        // drawAction calls this only for LOCKED, UNLOCKED, WARRING and MISMATCH, the four statuses
        // that pick a bitmap here.
        mPaint.reset();
        mPaint.setAntiAlias(true);
        Bitmap bitmap = null;
        switch (status) {
            case LOCKED:
                bitmap = lockBmp;
                break;
            case UNLOCKED:
                bitmap = unLockBmp;
                break;
            case WARRING:
                bitmap = warringBmp;
                break;
            case MISMATCH:
                bitmap = pageLockBmp;
                break;
            default:
                break;
        }

        int bitmapWidth = Math.round(bitmap.getWidth());
        int bitmapHeight = Math.round(bitmap.getHeight());
        // The bitmap is drawn at its own size, centred, then moved right by offset. For MISMATCH
        // it is also moved 12 dp left; at density 3 that is 36 − 21 = 15 px left of centre.
        mRectF.top = (height - bitmapHeight) / 2;
        mRectF.bottom = mRectF.top + bitmapHeight;
        mRectF.left = (width - bitmapWidth) / 2 + offset;  // 偏移量
        if (status == MISMATCH) {
            mRectF.left = (width - bitmapWidth) / 2 - 12 * dm.density + offset;  // 偏移量
        }
        mRectF.right = mRectF.left + bitmapWidth;

        Rect src = new Rect(0, 0, bitmapWidth, bitmapHeight);

        canvas.drawBitmap(bitmap, src, mRectF, mPaint);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        // The smaller side is used for both sizes, so the drawing stays in the top-left square; a
        // 400 × 300 view draws in a 300 × 300 square.
        if (width != height) {
            width = Math.min(width, height);
            height = width;
        }
        drawAction(canvas, height, width);
    }

    /**
     * 设置进度，需在UI线程调用；非UI线程请调用 setProgressNotInUiThread
     *
     * @param progress
     */
    public void setProgress(int progress) {
        // Colour bands: below 20 uses danger colour, 20 to 50 warning colour, above 50 normal
        // colour; 20 gives warning and 51 gives normal.
        this.mProgress = progress;
        if (this.mProgress < 20) {
            mColor = progressDangerColor;
        } else if (this.mProgress >= 20 && this.mProgress <= 50) {
            mColor = progressWarringColor;
        } else {
            mColor = progressNormalColor;
        }
        invalidate();
    }

    /**
     * Only the value is stored, not the colour band, so the arc keeps its previous colour until
     * setProgress runs again.
     */
    public void setProgressNotInUiThread(int progress) {
        this.mProgress = progress;
        this.postInvalidate();
    }
}
