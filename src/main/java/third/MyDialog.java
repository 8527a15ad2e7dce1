/*
 * Holds the dialog's text, mode and listener until onCreate builds the views. In editable mode the
 * content moves into the edit field. Both buttons route to one click handler, which reads the text
 * and tells the listener whether confirm was pressed.
 */
package third;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zuipro.obdenor.R;

/**
 * Confirm dialog, or with editable an input dialog whose field starts with the content. Both
 * buttons hand the dialog, the choice and the text to the listener, which dismisses it.
 */
public class MyDialog extends Dialog implements View.OnClickListener {

    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm, String txt);
    }

    private final String content;
    private final OnCloseListener listener;
    private final boolean editable;
    /**
     * Kept so that a title set before the dialog is created is applied in onCreate.
     */
    private String title;
    private TextView titleTxt;
    private EditText editText;

    public MyDialog(Context context, int themeResId, String content, OnCloseListener listener) {
        this(context, themeResId, content, listener, false);
    }

    public MyDialog(Context context, int themeResId, String content, OnCloseListener listener, boolean editable) {
        super(context, themeResId);
        this.content = content;
        this.listener = listener;
        this.editable = editable;
    }

    /**
     * Returns this dialog, so that show() can follow.
     */
    public MyDialog setTitle(String title) {
        this.title = title;
        // titleTxt is null until onCreate has run, so an earlier title waits in the field.
        if (titleTxt != null) {
            titleTxt.setText(title);
        }
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_dialog);
        titleTxt = (TextView) findViewById(R.id.dialog_title);
        if (title != null) {
            titleTxt.setText(title);
        }
        TextView contentTxt = (TextView) findViewById(R.id.dialog_content);
        editText = (EditText) findViewById(R.id.dialog_edit);
        if (editable) {
            contentTxt.setVisibility(View.GONE);
            editText.setVisibility(View.VISIBLE);
            editText.setText(content);
            // Puts the cursor after the prefilled text.
            editText.setSelection(editText.getText().length());
        } else {
            contentTxt.setText(content);
        }
        findViewById(R.id.dialog_cancel).setOnClickListener(this);
        findViewById(R.id.dialog_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A dialog that cannot be edited always hands back the original content.
        String txt = editable ? editText.getText().toString() : content;
        if (listener != null) {
            // Any click other than confirm, meaning cancel, passes false. Nothing here dismisses
            // the dialog.
            listener.onClick(this, v.getId() == R.id.dialog_confirm, txt);
        }
    }
}
