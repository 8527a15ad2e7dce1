/*
 * Base fragment whose root view consumes each touch that begins with ACTION_DOWN, so taps on blank
 * parts of a fragment do not fall through to views beneath it.
 */
package com.obdenor;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;

public class BaseFragment extends Fragment implements View.OnTouchListener {


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return event.getAction() == MotionEvent.ACTION_DOWN;
    }
}
