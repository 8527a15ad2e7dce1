/*
 * Draws a line chart. Each onDraw recomputes every point from the current size, insets and value
 * range, then draws the bordered grid with its labels, and then the line and its circles. Setters
 * convert dp and sp into pixels when they are called. Only setValue and addValue redraw by
 * themselves, so other setter changes appear on the next draw.
 */
package third;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Line chart of float values inside a bordered grid: one point per value, spread evenly across the
 * width, placed between minValue (bottom) and maxValue (top). Lengths are set in dp, the text size
 * in sp. onDraw draws the grid, then DrawLine and DrawLineCircle, which subclasses may replace.
 */
public class DrawLineChart extends View {

    /**
     * Refilled on every draw. It is protected so subclasses that replace DrawLine or
     * DrawLineCircle can read the pixel positions.
     */
    protected Point[] mPoints = new Point[0];
    /**
     * Holds the caller's array itself, so addValue writes into that array.
     */
    private float[] values = new float[0];
    private float maxValue = 10;
    private float minValue = 0;
    private int numberLine = 5;
    /**
     * Chart insets in pixels, measured from each edge of the view.
     */
    private float left, top, right, bottom;
    private float radius;
    private final float density;
    private final Paint brokenLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint transversePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DrawLineChart(Context context) {
        this(context, null);
    }

    public DrawLineChart(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        brokenLinePaint.setColor(Color.parseColor("#2BB441"));
        brokenLinePaint.setStyle(Paint.Style.STROKE);
        brokenLinePaint.setStrokeWidth(2 * density);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStyle(Paint.Style.STROKE);
        transversePaint.setColor(Color.GRAY);
        textPaint.setColor(Color.LTGRAY);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // These defaults are in dp. The wider left inset leaves room for the right-aligned labels.
        setBrokenLineLTRB(40, 10, 10, 10);
        setRadius(3);
        setCircleWidth(1);
        setBorderTextSize(10);
        setBorderWidth(1);
        setBorderTransverseLineWidth(0.5f);
    }

    public void setValue(float[] values) {
        this.values = values;
        invalidate();
    }

    /**
     * Indexes outside the array are ignored, and the array never grows.
     */
    public void addValue(float value, int index) {
        if (index >= 0 && index < values.length) {
            values[index] = value;
            invalidate();
        }
    }

    public void setBrokenLineLTRB(float left, float top, float right, float bottom) {
        this.left = left * density;
        this.top = top * density;
        this.right = right * density;
        this.bottom = bottom * density;
    }

    public void setRadius(float radius) {
        this.radius = radius * density;
    }

    public void setCircleWidth(float width) {
        circlePaint.setStrokeWidth(width * density);
    }

    public void setBorderTextSize(float size) {
        // Multiplying by scaledDensity follows the user's font scale, just as sp does.
        textPaint.setTextSize(size * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Takes effect on the next draw and does not call invalidate.
     */
    public void setMaxVlaue(float maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }

    /**
     * The number of horizontal grid lines, the top and bottom borders included.
     */
    public void setNumberLine(int numberLine) {
        // Takes effect on the next draw. Values below 2 are drawn as 2 lines.
        this.numberLine = numberLine;
    }

    public void setBorderWidth(float width) {
        borderPaint.setStrokeWidth(width * density);
    }

    public void setBorderTransverseLineWidth(float width) {
        transversePaint.setStrokeWidth(width * density);
    }

    public float getNeedDrawHeight() {
        return getHeight() - top - bottom;
    }

    private float getNeedDrawWidth() {
        return getWidth() - left - right;
    }

    public float getBrokenLineTop() {
        return top;
    }

    public Paint getBrokenLinePaint() {
        return brokenLinePaint;
    }

    private void computePoints() {
        mPoints = new Point[values.length];
        // For example, a 400 px view with an 80 px left and 20 px right inset has a 300 px plot
        // width. Four values then give a step of 100, so x = 80, 180, 280 and 380. A single value
        // has step 0 and sits at the left edge.
        float step = values.length > 1 ? getNeedDrawWidth() / (values.length - 1) : 0;
        // An empty range is replaced by 1 to avoid dividing by zero. Clamping then places every
        // point on the top line.
        float range = maxValue - minValue == 0 ? 1 : maxValue - minValue;
        for (int i = 0; i < values.length; i++) {
            // Values outside minValue..maxValue are pinned to the border.
            float v = Math.max(minValue, Math.min(maxValue, values[i]));
            // With min 0, max 10, a 200 px plot height and top 20, the value 7.5 gives y = 20 +
            // 2.5/10*200 = 70.
            float y = top + (maxValue - v) / range * getNeedDrawHeight();
            mPoints[i] = new Point(Math.round(left + i * step), Math.round(y));
        }
    }

    private void drawBorder(Canvas canvas) {
        canvas.drawRect(left, top, getWidth() - right, getHeight() - bottom, borderPaint);
        // At least two lines keeps the gap's divisor at 1 or more.
        int lines = Math.max(numberLine, 2);
        float gap = getNeedDrawHeight() / (lines - 1);
        for (int i = 0; i < lines; i++) {
            float y = top + i * gap;
            // The first and last lines sit on the border rectangle, so only the inner ones are
            // drawn here.
            if (i > 0 && i < lines - 1) {
                canvas.drawLine(left, y, getWidth() - right, y, transversePaint);
            }
            // With max 10, min 0 and 5 lines, the labels from top to bottom read 10.0, 7.5, 5.0,
            // 2.5 and 0.0.
            float label = maxValue - (maxValue - minValue) * i / (lines - 1);
            // Right-aligned 4 dp left of the border. Adding a third of the text size lowers each
            // label so it sits about level with its line.
            canvas.drawText(String.valueOf(label), left - 4 * density, y + textPaint.getTextSize() / 3, textPaint);
        }
    }

    public void DrawLine(Canvas canvas) {
        for (int i = 1; i < mPoints.length; i++) {
            canvas.drawLine(mPoints[i - 1].x, mPoints[i - 1].y, mPoints[i].x, mPoints[i].y, brokenLinePaint);
        }
    }

    public void DrawLineCircle(Canvas canvas) {
        for (Point point : mPoints) {
            canvas.drawCircle(point.x, point.y, radius, circlePaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Recomputing here picks up size changes and setter changes made since the last draw.
        computePoints();
        drawBorder(canvas);
        // With no values only the grid is drawn.
        if (mPoints.length > 0) {
            DrawLine(canvas);
            DrawLineCircle(canvas);
        }
    }
}
