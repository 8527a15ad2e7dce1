/*
 * Turns the update screen into a one-field phone entry that shows the stored number above it.
 * submit formats and length-checks the input, then asks the server for a code. Only when that
 * reply is not an error does it open the verification dialog on the UI thread.
 */
package com.obdenor;

import android.text.InputType;
import android.view.View;

import api.HttpRequestApi;

import common.SPUtils;

import model.User;

import third.VerifyCode;

/**
 * Change of phone number: the new number gets a code (User.sendCode), then the VerifyCode dialog
 * sends it with User.updateUser and logs out on success.
 */
public class UpdatePhoneActivity extends UpdateActivity {

    @Override
    protected void initView() {
        headerBar.setTitleVal("修改手机号");
        // A later error tip replaces this line.
        tipTxt.setText("当前手机号：" + SPUtils.get(this, "MOBILE", ""));
        edit1.setHint("新手机号");
        edit1.setInputType(InputType.TYPE_CLASS_PHONE);
        edit2.setVisibility(View.GONE);
        edit3.setVisibility(View.GONE);
    }

    @Override
    protected void submit() {
        // The length check runs on the formatted number, not the raw input.
        final String phone = User.formatPhoneNum(edit1.getText().toString());
        if (phone.length() != 11) {
            showTip("请输入11位手机号");
            return;
        }
        User.sendCode(this, phone, false, new HttpRequestApi.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                // isError has already shown the reason on the tip line.
                if (isError(result)) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new VerifyCode(UpdatePhoneActivity.this, phone).show();
                    }
                });
            }
        });
    }
}
