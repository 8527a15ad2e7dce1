/*
 * Fills the area under a smoothed line through the parent chart's points. Each pair of
 * neighbouring points is joined by a cubic curve whose two control points sit at the horizontal
 * midpoint, one at each end's height, so the curve leaves and enters each point flat. At the last
 * point the shape drops to the chart's bottom, runs back to the first point and closes. Point
 * markers are not drawn.
 */
package third;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

public class CurveChart extends DrawLineChart {
    public CurveChart(Context context) {
        super(context);
    }

    public CurveChart(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void DrawLine(Canvas canvas) {
        Path path = new Path();
        // With no points the loop is skipped and an empty path is drawn.
        for (int i = 0; i < mPoints.length; i++) {
            Point startP = mPoints[i];


            if (i != mPoints.length - 1) {
                Point endP = mPoints[i + 1];
                // For start (0, 100) and end (40, 60): wt = 20, so the control points are (20,
                // 100) and (20, 60).
                int wt = (startP.x + endP.x) / 2;
                Point p3 = new Point();
                Point p4 = new Point();
                p3.y = startP.y;
                p3.x = wt;
                p4.y = endP.y;
                p4.x = wt;
                if (i == 0) {
                    path.moveTo(startP.x, startP.y);
                }
                path.cubicTo(p3.x, p3.y, p4.x, p4.y, endP.x, endP.y);


            } else {
                // 闭合到底部形成填充区域; a single point starts the path itself
                if (i == 0) path.moveTo(startP.x, startP.y);
                // The bottom edge uses the y given by getNeedDrawHeight() plus getBrokenLineTop().
                path.lineTo(startP.x, getNeedDrawHeight() + getBrokenLineTop());
                path.lineTo(mPoints[0].x, getNeedDrawHeight() + getBrokenLineTop());
                path.lineTo(mPoints[0].x, mPoints[0].y);
            }

        }
        // The paint is switched to FILL so the closed path is filled rather than stroked.
        getBrokenLinePaint().setStyle(Paint.Style.FILL);
        canvas.drawPath(path, getBrokenLinePaint());
    }

    @Override
    public void DrawLineCircle(Canvas canvas) {


    }
}
