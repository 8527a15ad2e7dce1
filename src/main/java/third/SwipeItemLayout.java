/*
 * A FrameLayout row that reveals its second child by scrolling its own content sideways. onLayout
 * puts that child just past the right edge. Both touch handlers turn a sideways move past the
 * touch slop into a drag, and the drag keeps the scroll between 0 and the menu's measured width.
 * downX, lastX and dragging are shared by both handlers and reset on every ACTION_DOWN. On release
 * the row snaps fully open or closed, and close() returns it to 0.
 */
package third;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A row whose first child fills it and whose second child (the menu, e.g. a delete button) waits
 * beyond its right edge. Dragging left slides the menu in; a release past half its width leaves it
 * open, otherwise the row closes.
 */
public class SwipeItemLayout extends FrameLayout {

    /**
     * The system touch slop in pixels. A sideways move must go further than this before a press
     * counts as a drag.
     */
    private final int touchSlop;
    /**
     * Where the press began, used only for the slop test.
     */
    private float downX;
    /**
     * The x of the previous event, so each move scrolls by the step since the last one rather than
     * since the press.
     */
    private float lastX;
    private boolean dragging;

    public SwipeItemLayout(Context context) {
        this(context, null);
    }

    public SwipeItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private int menuWidth() {
        // This is 0 with no second child, so the clamp holds the scroll at 0 and the row cannot
        // open.
        return getChildCount() > 1 ? getChildAt(1).getMeasuredWidth() : 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() > 1) {
            View menu = getChildAt(1);
            int width = right - left;
            // The menu sits at x = row width, for example 1080 on a 1080-px row, so it comes into
            // view only as scrollX grows.
            menu.layout(width, 0, width + menu.getMeasuredWidth(), bottom - top);
        }
    }

    public void close() {
        scrollTo(0, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only sideways distance counts. Below the slop this returns false, so children
                // keep getting the gesture.
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    startDrag();
                    return true;
                }
                break;
        }
        return false;
    }

    private void startDrag() {
        dragging = true;
        if (getParent() != null) {
            // This stops an enclosing scrolling parent from taking the rest of the gesture once
            // the row is dragging.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // DOWN can come straight here when no child takes it, so the state is reset here
                // too.
                downX = lastX = ev.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    startDrag();
                    // The press turns into a drag, so the row's click must not fire.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    // Moving the finger left makes lastX - x positive. From scrollX 40, a move
                    // from 300 to 280 gives 60.
                    int x = (int) (getScrollX() + lastX - ev.getX());
                    // With a 200-px menu, -10 is clamped to 0 and 250 to 200.
                    scrollTo(Math.max(0, Math.min(menuWidth(), x)), 0);
                    lastX = ev.getX();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // With a 200-px menu, scrollX 120 is past the midpoint of 100 and opens to
                    // 200; scrollX 100 closes to 0.
                    scrollTo(getScrollX() > menuWidth() / 2 ? menuWidth() : 0, 0);
                    return true;
                }
                break;
        }
        // Events that are not part of a drag still reach FrameLayout's own handling, such as
        // clicks. The method returns true either way, so the row keeps getting the rest of the
        // gesture after DOWN.
        super.onTouchEvent(ev);
        return true;
    }
}
