/*
 * Shows the about screen: the app's version name in one text view, and two links that each open a
 * page in WebViewActivity, one for the agreement and one for privacy.
 */
package com.obdenor;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.TextView;

import com.zuipro.obdenor.R;

import common.AppUtils;

public class AboutActivity extends BaseActivity {
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        initView();
    }

    private void initView() {
        TextView txtVersion = (TextView) findViewById(R.id.about_version);
        txtVersion.setText(AppUtils.getVersionName(this));
        TextView agreement = (TextView) findViewById(R.id.jump_agreement);
        TextView privacy = (TextView) findViewById(R.id.jump_agreement1);
        // Both listeners pass only the clicked view's context and a relative page path, so
        // WebViewActivity.toWebUrlView builds the full address.
        agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.toWebUrlView(v.getContext(),"/agreement.html");
            }
        });
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.toWebUrlView(v.getContext(),"/privacy.html");
            }
        });
    }

}
