/*
 * Map screen for a device's last location, built on MapActivity. The "title" and "time" extras are
 * shown in the header bar, and the confirm-location control is hidden. initView uses headerBar, so
 * initParams must have found it first.
 */
package com.obdenor;

import android.content.Intent;
import android.view.View;

import com.zuipro.obdenor.R;

import third.HeaderBar;

public class DeviceMapActivity extends MapActivity {

    private HeaderBar headerBar;

    @Override
    protected void init() {
        this.setContentView(R.layout.device_map);
        initView();
    }

    @Override
    protected void initParams() {
        super.initParams();
        headerBar = (HeaderBar) findViewById(R.id.header_bar);
    }

    @Override
    protected void initView() {
        super.initView();
        Intent intent = getIntent();
        String time = intent.getStringExtra("time");
        String title = intent.getStringExtra("title");
        headerBar.setTitleVal(title);
        headerBar.showDesc(time);
        confirmLocation.setVisibility(View.GONE);
    }
}
