/*
 * Draws a green outline across the view's full width and centres a text label in it.
 * trapezoidPlace, read from XML, picks the outline: 1 draws a raised tab over the middle third
 * with flat base lines on both sides, and any other value draws one inverted trapezoid spanning
 * the width. Each onDraw reads the current size and redraws with one shared Paint, which is reset
 * before the text is drawn. setmText changes the label and its colour and requests a redraw.
 */
package third;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.zuipro.obdenor.R;

import common.ScreenUtils;

public class TrapezoidView extends View {

    private Paint mPaint = new Paint();
    private RectF mRectF = new RectF();
    private int width;
    private int height;
    private String mText;                            //展示文字
    private int mColor;                             //展示文字颜色

    private int lineColor = Color.parseColor("#2bb441"); //边框颜色

    private DisplayMetrics dm;

    /**
     * 1 selects the centred raised tab; any other value selects the full-width inverted outline.
     */
    private int trapezoidPlace;

    public TrapezoidView(Context context) {
        this(context, null);
    }

    public TrapezoidView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dm = ScreenUtils.getScreen(getContext());
        TypedArray a=context.obtainStyledAttributes(attrs,R.styleable.TrapezoidView);

        // The placement defaults to 1.
        mText = (String) a.getText(R.styleable.TrapezoidView_trapezoidText);
        trapezoidPlace  = a.getInteger(R.styleable.TrapezoidView_trapezoidPlace,1);

        // A missing XML text becomes empty, so measuring and drawing never see null from the
        // layout.
        if(mText == null){
            mText = "";
        }

        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Size is read at draw time, so the outline follows any layout change.
        width=getWidth();
        height=getHeight();

        drawTrapezoid(canvas);

    }

    protected  void drawTrapezoid(Canvas canvas){

        // Horizontal edges use a 4 dp stroke and slanted edges 2.4 dp.
        float smallLineSize = dm.density * 4;
        float largeLineSize = (float)(dm.density * 2.4);

        mPaint.setAntiAlias(true); //设置画笔的锯齿效果
        mPaint.setDither(true);      //设置抖动处理
        mPaint.setFilterBitmap(true); //允许使用位图过滤（有抗锯齿效果），使得位图变得更加光滑

        mPaint.setColor(lineColor);
        mPaint.setStyle(Paint.Style.STROKE);

        Path path = new Path();

        // pivoting splits the width into thirds; slantRun is the horizontal run of each slanted
        // edge.
        int pivoting = width/3;

        int slantRunDp = 30;
        if(trapezoidPlace == 1){
            slantRunDp = 20;
        }

        // Example at density 3 and width 900 in mode 1: pivoting 300 and slantRun 60 give a base
        // from 0 to 300, a slant up to 360, a top to 540, a slant down to 600 and a base to 900.
        int slantRun =  Math.round(dm.density *  slantRunDp);
        // In the other mode at density 3, slantRun is 90: the outline runs from (0,0) down to
        // (90,height), along the bottom to width-90, then up to (width,0).
        int slantEnd = width - slantRun;



        // 绘制梯形

        if(trapezoidPlace == 1){
          mPaint.setStrokeWidth(smallLineSize);
          path.moveTo(0, height);
          path.lineTo(pivoting, height);
          canvas.drawPath(path, mPaint);


          // Each segment starts from a reset path; otherwise drawPath would repaint earlier
          // segments with the new stroke width.
          path.reset();
          mPaint.setStrokeWidth(largeLineSize);
          path.moveTo(pivoting, height);
          path.lineTo(pivoting + slantRun, 0);
          canvas.drawPath(path, mPaint);



          path.reset();
          mPaint.setStrokeWidth(smallLineSize);
          path.moveTo(pivoting + slantRun, 0);
          path.lineTo(pivoting * 2 - slantRun, 0);
          canvas.drawPath(path, mPaint);


          path.reset();
          mPaint.setStrokeWidth(largeLineSize);
          path.moveTo(pivoting * 2 - slantRun , 0);
          path.lineTo(pivoting * 2, height);
          canvas.drawPath(path, mPaint);


          path.reset();
          mPaint.setStrokeWidth(smallLineSize);
          path.moveTo(pivoting * 2, height);
          path.lineTo(width, height);
          canvas.drawPath(path, mPaint);


        }else{
            mPaint.setStrokeWidth(largeLineSize);
            path.moveTo(0,  0);
            path.lineTo(slantRun, height);
            canvas.drawPath(path, mPaint);


            path.reset();
            mPaint.setStrokeWidth(smallLineSize);
            path.moveTo(slantRun, height);
            path.lineTo(slantEnd, height);
            canvas.drawPath(path, mPaint);


            path.reset();
            mPaint.setStrokeWidth(largeLineSize);
            path.moveTo(slantEnd , height);
            path.lineTo(width, 0);
            canvas.drawPath(path, mPaint);

        }

        // Clears the STROKE style and line widths from the outline before the label is set up.
        mPaint.reset();     //用之前先重置

        mPaint.setAntiAlias(true); //设置画笔的锯齿效果
        int txtSize = Math.round(14* dm.density);
        mPaint.setStrokeWidth(2);
        mPaint.setColor(mColor);
        mPaint.setTextSize(txtSize);


        String text;
        // setmText can pass null, so the text is checked again here.
        if (mText == null) {
            text = "";
        } else {
            text = mText;
        }

        int textWidth = (int) mPaint.measureText(text, 0, text.length());
        mPaint.setStyle(Paint.Style.FILL);
        // Horizontally centred, with the baseline at (height + textSize) / 2: a 120 px high view
        // with 42 px text gets its baseline at 81.
        canvas.drawText(text, (width - textWidth) / 2, (height + txtSize)/ 2, mPaint);

    }

    public void setmText(String mText,int mColor) {
        this.mText = mText;
        this.mColor = mColor;
        // postInvalidate lets this be called from a thread other than the UI thread.
        postInvalidate();                           //重新绘制
    }

    public void setmText(String mText,String color) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot read.
        setmText(mText,Color.parseColor(color));
    }
}
