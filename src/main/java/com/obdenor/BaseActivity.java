package com.obdenor;

import android.app.Activity;
import android.os.Bundle;

import application.MyApplication;

/**
 * Every screen registers itself with MyApplication while it exists, so that exit() closes it.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        MyApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
