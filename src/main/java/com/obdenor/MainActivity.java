/*
 * Shows the main layout, and when the view with id device_content_layout is tapped, replaces the
 * activity's whole content with the search_bluetooth layout in the same activity, without starting
 * another screen. initView must run after setContentView, because it looks up that view in the
 * layout currently set.
 */
package com.obdenor;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;

import com.zuipro.obdenor.R;

public class MainActivity extends Activity implements View.OnClickListener {
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onClick(View v) {
        this.setContentView(R.layout.search_bluetooth);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onPause() {
        super.onPause();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void initView() {
        findViewById(R.id.device_content_layout).setOnClickListener(this);
    }
}
