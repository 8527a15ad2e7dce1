/*
 * Inflates its own layout into itself and keeps the parts it exposes. Back starts as the host
 * activity's back action, and callers can replace it. The right-hand area and its text are shown
 * and hidden through separate views.
 */
package third;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zuipro.obdenor.R;

/**
 * Title bar: back on the left (by default the activity's back), the title with an optional
 * description in the middle, and a "next" text on the right, hidden until shown.
 */
public class HeaderBar extends FrameLayout {

    private final TextView backTxt;
    private final TextView titleTxt;
    private final TextView descTxt;
    private final TextView nextTxt;
    private final View nextLayout;

    public HeaderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing true attaches the inflated views to this layout, so findViewById finds them
        // below.
        LayoutInflater.from(context).inflate(R.layout.header_bar_content, this, true);
        backTxt = (TextView) findViewById(R.id.header_back);
        titleTxt = (TextView) findViewById(R.id.header_title);
        descTxt = (TextView) findViewById(R.id.header_desc);
        nextTxt = (TextView) findViewById(R.id.header_next_txt);
        nextLayout = findViewById(R.id.header_next_layout);
        backTxt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the context is not an Activity, the default back click does nothing.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).onBackPressed();
                }
            }
        });
    }

    public void setTitleVal(String title) {
        titleTxt.setText(title);
    }

    public void showDesc(String desc) {
        descTxt.setText(desc);
        descTxt.setVisibility(VISIBLE);
    }

    public void setBackTxt(String text) {
        backTxt.setText(text);
    }

    /**
     * Replaces the default back action completely.
     */
    public void setBackListener(OnClickListener listener) {
        backTxt.setOnClickListener(listener);
    }

    public void setNextTxt(String text) {
        nextTxt.setText(text);
    }

    /**
     * Both views are made visible, because hideNext hides only the layout while the text may also
     * start hidden.
     */
    public void showNextTxt() {
        nextLayout.setVisibility(VISIBLE);
        nextTxt.setVisibility(VISIBLE);
    }

    /**
     * Same as showNextTxt.
     */
    public void showNext() {
        showNextTxt();
    }

    /**
     * Hiding the layout hides the text inside it, but the text keeps its own visibility.
     */
    public void hideNext() {
        nextLayout.setVisibility(GONE);
    }

    public void setNextListener(OnClickListener listener) {
        // The listener sits on the whole layout, so taps anywhere in that area count as well as
        // taps on the text.
        nextLayout.setOnClickListener(listener);
    }

    public TextView getNextTxt() {
        return nextTxt;
    }

    public View getNextLayout() {
        return nextLayout;
    }
}
