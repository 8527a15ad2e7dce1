/*
 * Base search screen: initView wires a cancel button that finishes the activity and a watcher that
 * debounces text edits through a Handler. Each edit removes the pending post and schedules
 * runnable again, so a burst of typing runs it once, 200 ms after the last change. Nothing is
 * scheduled while runnable is null. onCreate sets no layout and does not call initView, so content
 * must be set before initView is called.
 */
package com.obdenor;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zuipro.obdenor.R;

import model.BaseSearch;
import model.LocationSearch;

/**
 * 查找页面
 *
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener{

    protected EditText searchEdit;
    protected Button cancelBtn;

    protected Handler handler;

    protected Runnable runnable;


    protected BaseSearch search;

    //静态内部类：工厂方法
    protected static class SearchFactory {

        /**
         * Only "location" has its own class; any other type falls back to a plain BaseSearch, and
         * a null type throws NullPointerException at the switch.
         */
        static BaseSearch getSearchInstance(String type) {
            switch (type) {
                case "location":
                    return new LocationSearch();
            }
            return new BaseSearch();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public void onClick(View v) {
        finish();
    }

    protected void initView(){
        // new Handler() binds to the calling thread's Looper, so initView must be called on a
        // thread that has one, such as the UI thread.
        handler = new Handler();
        cancelBtn = (Button) findViewById(R.id.cancel_search);
        searchEdit = (EditText) findViewById(R.id.search_edit);
        cancelBtn.setOnClickListener(this);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (null != runnable) {
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, 200);
                }
            }
        });
    }

}
