/*
 * Reuses the update screen with only the first field, prefilled with the current value. A
 * non-empty trimmed value is returned at once for ordinary fields. For a device it is returned
 * only after the server accepts it, and on failure isError leaves the reason on the tip line.
 */
package com.obdenor;

import android.content.Intent;
import android.view.View;

import api.HttpRequestApi;

import java.util.HashMap;
import java.util.Map;

/**
 * Edits one field (extras field, value, uid, type) and returns RESULT_OK with uid and result. A
 * bag's new name (type "device") is first saved on the server through /user.bind.
 */
public class UpdateFiledActivity extends UpdateActivity {

    @Override
    protected void initView() {
        // The same type extra that picks the title also decides in submit whether the server is
        // called.
        headerBar.setTitleVal("device".equals(getIntent().getStringExtra("type")) ? "修改名称" : "修改");
        edit1.setText(getIntent().getStringExtra("value"));
        edit2.setVisibility(View.GONE);
        edit3.setVisibility(View.GONE);
    }

    @Override
    protected void submit() {
        final String value = edit1.getText().toString().trim();
        final String uid = getIntent().getStringExtra("uid");
        // Only emptiness is checked; the trimmed text is what gets saved and returned.
        if ("".equals(value)) {
            showTip("请输入内容");
            return;
        }
        if (!"device".equals(getIntent().getStringExtra("type"))) {
            done(uid, value);
            return;
        }
        // The new name and the uid are each sent under two key pairs.
        Map<String, Object> params = new HashMap<>();
        params.put("BINDNAME", value);
        params.put("BINDID", uid);
        params.put("name", value);
        params.put("id", uid);
        HttpRequestApi.doPostAsyn("/user.bind", params, new HttpRequestApi.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                if (!isError(result)) {
                    done(uid, value);
                }
            }
        }, this);
    }

    private void done(String uid, String value) {
        final Intent intent = new Intent();
        intent.putExtra("uid", uid);
        intent.putExtra("result", value);
        // done can be reached from the request callback, so the result is set and the screen
        // closed on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
