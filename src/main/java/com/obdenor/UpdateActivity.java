/*
 * Password-change screen whose layout, three edits and error handling also serve its subclasses.
 * onCreate binds the shared views and the submit button, then calls initView last so an override
 * can relabel or hide fields already bound. submit checks the input locally, sends it, and relies
 * on isError to turn a failed reply into text on the tip line. Only a clean reply shows a toast
 * and closes the screen. isError and showTip post to the UI thread, so they may be called from a
 * network callback.
 */
package com.obdenor;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import api.HttpRequestApi;

import com.zuipro.obdenor.R;

import java.util.HashMap;
import java.util.Map;

import model.User;

import third.HeaderBar;

/**
 * 密码与安全: changes the password through User.updateUser. The server checks the old password.
 * UpdatePhoneActivity and UpdateFiledActivity reuse this screen's layout and helpers.
 */
public class UpdateActivity extends BaseActivity {
    protected HeaderBar headerBar;
    protected TextView tipTxt;
    /**
     * The edits take a different role in each subclass; here they are old, new and repeated new
     * password.
     */
    protected EditText edit1, edit2, edit3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_activity);
        headerBar = (HeaderBar) findViewById(R.id.header_bar);
        tipTxt = (TextView) findViewById(R.id.update_tip);
        edit1 = (EditText) findViewById(R.id.update_edit1);
        edit2 = (EditText) findViewById(R.id.update_edit2);
        edit3 = (EditText) findViewById(R.id.update_edit3);
        findViewById(R.id.update_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // Must run after the views are found, since overrides use these fields.
        initView();
    }

    protected void initView() {
        headerBar.setTitleVal("密码与安全");
        edit1.setHint("原密码");
        edit2.setHint("新密码");
        edit3.setHint("确认新密码");
        for (EditText edit : new EditText[]{edit1, edit2, edit3}) {
            edit.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    protected void submit() {
        String password = edit2.getText().toString();
        // An empty new password also ends here, with the mismatch text; the old password is not
        // checked locally.
        if ("".equals(password) || !password.equals(edit3.getText().toString())) {
            showTip("两次输入的新密码不一致");
            return;
        }
        HashMap<String, Object> changeUser = new HashMap<>();
        changeUser.put("oldPassword", edit1.getText().toString());
        changeUser.put("password", password);
        // The reply may arrive off the UI thread, hence the runOnUiThread for the toast and
        // finish.
        User.updateUser(this, null, changeUser, new HttpRequestApi.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                if (!isError(result)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            common.T.show(getApplicationContext(), "密码已修改", android.widget.Toast.LENGTH_SHORT);
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * A null reply (no network) or one that carries errorCode is an error; its text goes to the tip.
     */
    protected boolean isError(Object result) {
        // Examples: null gives the network text; {errorCode:1, errorMsg:"x"} gives "x";
        // {errorCode:1} gives "操作失败"; a map without errorCode or any non-map reply counts as
        // success.
        Object msg = result == null ? "网络不可用，请稍后再试"
                : result instanceof Map && ((Map) result).get("errorCode") != null
                ? (((Map) result).get("errorMsg") == null ? "操作失败" : ((Map) result).get("errorMsg")) : null;
        if (msg != null) {
            showTip(String.valueOf(msg));
        }
        return msg != null;
    }

    protected void showTip(final String tip) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tipTxt.setText(tip);
                // The text stays on the tip line, in the danger colour, until the next tip
                // replaces it.
                tipTxt.setTextColor(getResources().getColor(R.color.dangerColor));
            }
        });
    }
}
