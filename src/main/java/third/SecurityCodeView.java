/*
 * Lays a transparent number field over a row of six equal boxes. The field receives the taps and
 * the keystrokes. After each change the watcher copies one character into each box and compares
 * the new length with the last one to choose which listener call to make.
 */
package third;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zuipro.obdenor.R;

/**
 * Verification code input: one box per digit over an invisible number field. Filling the last box
 * reports inputComplete; removing a digit reports deleteContent.
 */
public class SecurityCodeView extends FrameLayout {

    /**
     * Sets both the number of boxes and the field's maximum length.
     */
    private static final int CODE_LENGTH = 6;

    public interface InputCompleteListener {
        void inputComplete();

        void deleteContent(boolean isDelete);
    }

    private final TextView[] boxes = new TextView[CODE_LENGTH];
    private final EditText editText;
    private InputCompleteListener inputCompleteListener;
    /**
     * The text length seen after the previous change, used to tell typing from deleting.
     */
    private int lastLength;

    public SecurityCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout row = new LinearLayout(context);
        float density = context.getResources().getDisplayMetrics().density;
        for (int i = 0; i < CODE_LENGTH; i++) {
            TextView box = new TextView(context);
            box.setGravity(Gravity.CENTER);
            box.setTextColor(Color.WHITE);
            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            box.setBackgroundResource(R.drawable.tag_bg);
            // A width of 0 with weight 1 splits the row evenly among the six boxes.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            params.leftMargin = params.rightMargin = (int) (6 * density);
            row.addView(box, params);
            boxes[i] = box;
        }
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Longer input, including pasted text, is cut to six characters.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        editText.setBackgroundColor(Color.TRANSPARENT);
        // The field is added last, so it lies on top and gets the taps, while its transparent text
        // leaves the boxes to show the digits.
        editText.setTextColor(Color.TRANSPARENT);
        editText.setCursorVisible(false);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change refills every box, so boxes beyond the text are cleared.
                for (int i = 0; i < CODE_LENGTH; i++) {
                    boxes[i].setText(i < s.length() ? String.valueOf(s.charAt(i)) : "");
                }
                int length = s.length();
                if (inputCompleteListener != null) {
                    // Any shrink is reported, for example from 6 to 5 characters or from 3 to 0
                    // after a selection is deleted.
                    if (length < lastLength) {
                        inputCompleteListener.deleteContent(true);
                    } else if (length == CODE_LENGTH && lastLength < CODE_LENGTH) {
                        inputCompleteListener.inputComplete();
                    }
                }
                // Updated even when no listener is set, so a listener added later compares against
                // the true length.
                lastLength = length;
            }
        });
    }

    public void setInputCompleteListener(InputCompleteListener inputCompleteListener) {
        this.inputCompleteListener = inputCompleteListener;
    }

    public String getEditContent() {
        return editText.getText().toString();
    }
}
