/*
 * Static helpers for showing messages. Plain Toasts are gated by the isShow flag. A top tip uses
 * the current Activity's tip_layout when it exists and otherwise a custom Toast pinned to the top,
 * and it can also record the message with the App's notifications. renderDesc ellipsizes a
 * description and appends a clickable tail. A single static hide task is shared across tip calls,
 * so each new tip cancels the pending hide on its layout and restarts the five-second countdown.
 */
package common;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import application.App;

import com.zuipro.obdenor.R;

/**
 * 描述 : Toast统一管理类
 */
public class T {

    /**
     * When false, the showShort, showLong and show methods do nothing; the showOnTop methods
     * ignore it.
     */
    public static boolean isShow = true;//控制Toast的

    /**
     * Private and throwing, so the class is used only through its static methods, even via
     * reflection.
     */
    private T() {
        /* cannot be instantiated */
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * 短时间显示Toast
     *
     * @param context
     * @param message
     */
    public static void showShort(Context context, CharSequence message) {
        if (isShow) Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 短时间显示Toast
     *
     * @param context
     * @param message
     */
    public static void showShort(Context context, int message) {
        if (isShow) Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 长时间显示Toast
     *
     * @param context
     * @param message
     */
    public static void showLong(Context context, CharSequence message) {
        if (isShow) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * 长时间显示Toast
     *
     * @param context
     * @param message
     */
    public static void showLong(Context context, int message) {
        if (isShow) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * 自定义显示Toast时间
     *
     * @param context
     * @param message
     * @param duration
     */
    public static void show(Context context, CharSequence message, int duration) {
        if (isShow) Toast.makeText(context, message, duration).show();
    }

    /**
     * 自定义显示Toast时间
     *
     * @param context
     * @param message
     * @param duration
     */
    public static void show(Context context, int message, int duration) {
        if (isShow) Toast.makeText(context, message, duration).show();
    }


    /**
     * 在顶部显示提示
     *
     * @param context
     * @param message
     */
    public static void showOnTop(Context context, CharSequence message) {
        showOnTop(context, message, false);
    }

    public static void showOnTop(Context context, CharSequence message, boolean shouldSave) {
        // Passes Toast.LENGTH_LONG as the duration, which only the Toast fallback uses; the
        // in-activity tip hides on its own timer.
        showOnTop(context, message, Toast.LENGTH_LONG);
        if (shouldSave)
            App.getAppInstance().addNotify(message.toString());
    }

    //在窗口上显示，覆盖但不影响用户操作
    private static void showTip(Context context, CharSequence tip, int duration) {
        // Uses the same toast_txt view id as the in-activity tip layout, shown full width at the
        // top of the window.
        View v = LayoutInflater.from(context).inflate(R.layout.custom_toast, null, false);
        TextView tv = (TextView) v.findViewById(R.id.toast_txt);
        tv.setText(tip);
        Toast t = new Toast(context);
        t.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        t.setDuration(duration);
        t.setView(v);
        t.show();
    }

    /**
     * Pending hide of the tip layout, kept static so the next showOnTop call can cancel it before
     * posting a new one.
     */
    private static Runnable hideTask;

    //在指定布局上显示
    public static void showOnTop(final Context context, CharSequence tip, int duration) {
        Activity activity;
        // A non-Activity context makes the cast throw, and the tip is dropped silently; a null
        // context casts to null and returns below.
        try {
            activity = (Activity) context;
        } catch (Throwable e) {
            return;
        }
        if (activity == null) return;
        final LinearLayout tipLayout = (LinearLayout) activity.findViewById(R.id.tip_layout);
        if (tipLayout != null) {
            tipLayout.setVisibility(View.VISIBLE);
            TextView tv = (TextView) tipLayout.findViewById(R.id.toast_txt);
            tv.setText(tip);
            LayoutAnimationController lc = new LayoutAnimationController(AnimationUtils.loadAnimation(context, R.anim.up_enter));
            // Reverse order runs the enter animation from the last child to the first.
            lc.setOrder(LayoutAnimationController.ORDER_REVERSE);
            tipLayout.setLayoutAnimation(lc);
            // Cancels the earlier hide, so a tip shown shortly after another still stays the full
            // 5000 ms instead of vanishing on the old timer.
            if (hideTask != null) {
                tipLayout.removeCallbacks(hideTask);
            }
            hideTask = new Runnable() {
                @Override
                public void run() {
                    tipLayout.setVisibility(View.GONE);
                }
            };
            tipLayout.postDelayed(hideTask, 5000);

            tipLayout.startLayoutAnimation();
        } else {
            // Activities without tip_layout fall back to a top-pinned Toast, the only branch that
            // uses duration.
            showTip(context, tip, duration);
        }
    }

    private static int dp2px(Context context, float dp) {
        // The result is truncated toward zero.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * 尾巴显示一个可点击文字，描述按可用宽度省略
     *
     * @param context
     * @param textView
     * @param desc
     * @param tail
     * @param span
     * @param shouldMovable
     */
    public static void renderDesc(Context context, TextView textView, String desc, @Nullable String tail, ClickableSpan span, boolean shouldMovable) {
        renderDesc(context, textView, desc, tail, "", span, shouldMovable);
    }

    /**
     * An empty or null desc returns without touching textView, leaving its old text in place.
     */
    public static void renderDesc(Context context, TextView textView, String desc, @Nullable String tail, @Nullable String suffix, ClickableSpan span, boolean shouldMovable) {
        if (TextUtils.isEmpty(desc)) return;
        if (tail == null) tail = "";
        if (suffix == null) suffix = "";
        //描述最多占四行的宽度
        int descWidth = (ScreenUtils.getScreenWidth(context) - dp2px(context, 20) * 2) * 4;
        String minDesc = (String) TextUtils.ellipsize(desc, textView.getPaint(), descWidth, TextUtils.TruncateAt.END);
        boolean isDetailShow = !TextUtils.isEmpty(tail);
        String summary = minDesc + tail + suffix;
        SpannableString spSummary = new SpannableString(summary);
        if (isDetailShow && span != null) {
            // The span covers only the tail. Example: minDesc "abc", tail "more" and suffix "!"
            // give a summary of length 8, so the span runs from 3 to 7 and the suffix stays plain.
            spSummary.setSpan(span, minDesc.length(), summary.length() - suffix.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // LinkMovementMethod lets the ClickableSpan receive taps; without it the tail is drawn
            // but does not respond to clicks.
            if (shouldMovable) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        textView.setText(spSummary);
    }

}
