/*
 * Draws a battery gauge, horizontal when orientation is 0 and vertical otherwise. Colour,
 * orientation and level come from XML attributes or the setters. onMeasure stores the measured
 * size, and both draw routines derive every stroke, gap and tip size from it, so drawing relies on
 * measure having run first.
 */
package third;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import application.App;

import com.zuipro.obdenor.R;

/**
 * 仿锁屏电量显示
 * 检查版本是横向还是竖行
 * 测量出长度和宽度
 * 绘出相应的电池
 */
public class BatteryView extends View {

    private int mColor;
    private int width;
    private int height;
    /**
     * Charge level as a percentage. setPower maps negatives to 100 but keeps values above 100 as
     * given.
     */
    private int mPower = 100;

    private int orientation;// 方向 0 横向 1 竖向

    public BatteryView(Context context) {
        super(context);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.Battery);
        mColor = a.getColor(R.styleable.Battery_batteryColor, Color.WHITE);
        orientation = a.getInt(R.styleable.Battery_batteryOrientation, 0);
        mPower = a.getInt(R.styleable.Battery_batteryPower, 100);// 默认为100
        // Before the first measure pass these read 0; onMeasure overwrites them.
        width = this.getMeasuredWidth();
        height = this.getMeasuredHeight();
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = this.getMeasuredWidth();
        height = this.getMeasuredHeight();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (orientation == 0)
            drawHorizontalBattery(canvas);
        else
            drawVerticalBattery(canvas);
    }

    private void drawHorizontalBattery(Canvas canvas) {
        Paint p = new Paint();
        // 粗细
        float b = width / 20f;
        p.setColor(mColor);
        p.setStyle(Style.STROKE);

        // 绘制电池轮廓
        float s = b / 2f;
        p.setStrokeWidth(b);
        // The stroke is centred on the rectangle edge, so insetting by s = b/2 puts its outer edge
        // on the view bounds, and the extra b on the right leaves room for the tip. With width 200
        // and height 100, b = 10, s = 5, the rect is (5, 5, 185, 95) and the stroke reaches x =
        // 190.
        RectF r = new RectF(s, s, width - b - s, height - s);
        p.setColor(mColor);
        canvas.drawRect(r, p);

        // 填充电池实体
        p.setStrokeWidth(0);
        p.setStyle(Style.FILL);
        // s is reused here as a 2-pixel gap between the outline and the fill.
        s = 2;
        // The fill width scales with mPower over the inner span, from its left edge b. With width
        // 200, b = 10, so at 50% w = (200 - 20) * 50 / 100 = 90.
        float w = (width - 2 * b) * mPower / 100f;
        r = new RectF(b + s, b + s, b + w - s, height - b - s);
        if (App.getAppInstance().getCharge() == 1){
            p.setColor(getResources().getColor(R.color.switchOnColor));
        }else{
            // Levels 20 to 29 match no branch and keep mColor, which was set on the paint before
            // the outline.
            if (mPower < 20) // 电量小于20%时显示为红色
                p.setColor(Color.RED);
            else if (mPower >= 30 && mPower <=50) // 电量在30%到50%之间为黄色显示
                p.setColor(getResources().getColor(R.color.yellow));
            if (mPower > 50)
                p.setColor(mColor);
        }
        canvas.drawRect(r, p);

        // 电池头，也就是凸出正极部分，可以根据个人选择不画
        r = new RectF(width - b, 0.25f * height, width, 0.75f * height);
        // The tip fills the last b pixels on the right, from a quarter to three quarters of the
        // height. At 200 by 100 that is x 190 to 200 and y 25 to 75.
        p.setColor(mColor);
        canvas.drawRect(r, p);
    }

    private void drawVerticalBattery(Canvas canvas) {
        Paint p = new Paint();
        p.setColor(mColor);
        p.setStyle(Style.STROKE);

        float b = height / 20f;
        float s = b / 2f;
        p.setStrokeWidth(b);

        // ss is the tip height, b rounded to the nearest int, and the outline starts below it.
        int ss = (int) (0.5f + b);
        RectF r = new RectF(s, ss + s, width - s, height - s);
        canvas.drawRect(r, p);

        p.setStrokeWidth(0);
        // h is the empty part above the fill. With height 200, b = ss = 10, so at 75% h = 180 * 25
        // / 100 = 45 and the fill spans y 65 to 190. The paint is never recoloured here.
        float h = (height - ss - b) * (100 - mPower) / 100f;
        r = new RectF(b, ss + b + h, width - b, height - b);
        p.setStyle(Style.FILL);
        canvas.drawRect(r, p);

        r = new RectF(width / 4f, 0, width * 3 / 4f, ss);
        canvas.drawRect(r, p);
    }

    public void setPower(int power) {
        mPower = power;
        if (mPower < 0)
            mPower = 100;
        this.invalidate();
    }

    public void setColor(int color) {
        mColor = color;
        this.invalidate();
    }


    public void refresh(){
        this.invalidate();
    }

    public int getPower() {
        return mPower;
    }
}
