/*
 * Drives the Bluetooth search panel's look from calls made by its host. searching() shows a
 * spinning progress view and hides the not-found and bound labels. showUnSearch() stops the
 * spinner, shows a question image and the not-found label, and turns the title into a green retry
 * button. connecting() changes only the title text. The canSearch flag links these states to the
 * title's click handler, so a tap acts only between showUnSearch() and the next searching(), and
 * every public method returns early until onCreateView has found the views.
 */
package com.obdenor;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ble.BlueWrapper;

import com.zuipro.obdenor.R;

import third.RefreshView;

@SuppressLint("ValidFragment")
public class BlueSearchFragment extends BaseFragment {

    /**
     * False until showUnSearch(); searching() clears it again, so repeated taps cannot restart a
     * search that is already running.
     */
    private boolean canSearch = false;
    private RefreshView refreshView;
    private ImageView questionImg;
    private TextView notSearchTitle;
    private TextView searchTitle;
    private TextView bindedTitle;
    private View rootView;
    /**
     * Set only through the one-argument constructor; the no-argument constructor leaves it null.
     */
    private BlueWrapper blueWrapper;

    public BlueSearchFragment(BlueWrapper blueWrapper) {
        this.blueWrapper = blueWrapper;
    }

    /**
     * For the system, which recreates the fragment with its host.
     */
    public BlueSearchFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.search_bluetooth, container, false);
        searchTitle = (TextView) rootView.findViewById(R.id.search_title);
        searchTitle.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onClick(View v) {
                // A tap does nothing unless the last state was not-found. The host must be a
                // DeviceControlActivity or the cast fails, and its fragment callback handles the
                // retry.
                if (canSearch) {
                    DeviceControlActivity controlActivity = (DeviceControlActivity) getActivity();
                    controlActivity.getFragmentCallback().onCallback();
                }
            }
        });
        questionImg = (ImageView) rootView.findViewById(R.id.question_img);
        notSearchTitle = (TextView) rootView.findViewById(R.id.no_search_title);
        bindedTitle = (TextView) rootView.findViewById(R.id.binded_title);
        refreshView = (RefreshView) rootView.findViewById(R.id.refresh_progress);
        return rootView;
    }

    public void connecting() {
        if (searchTitle == null) {
            return;
        }
        // Leaves canSearch and the other views untouched, so only the title text and colour
        // change.
        searchTitle.setText("正在连接...");
        searchTitle.setTextColor(getResources().getColor(R.color.colorWhite));
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void searching() {
        if (searchTitle == null) {
            return;
        }
        canSearch = false;
        refreshView.setVisibility(View.VISIBLE);
        questionImg.setVisibility(View.GONE);
        searchTitle.setText("正在搜索...");
        searchTitle.setTextColor(getResources().getColor(R.color.colorWhite));
        refreshView.startAnimation();
        hideUnSearch();
        hideBinded();
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void showUnSearch() {
        if (notSearchTitle == null) {
            return;
        }

        canSearch = true;
        refreshView.setVisibility(View.GONE);
        questionImg.setVisibility(View.VISIBLE);
        searchTitle.setText("再次搜索");
        searchTitle.setTextColor(getResources().getColor(R.color.fontGreenColor));
        refreshView.stopAnimation();
        notSearchTitle.setVisibility(View.VISIBLE);
    }

    public void hideUnSearch() {
        if (notSearchTitle == null) {
            return;
        }
        notSearchTitle.setVisibility(View.GONE);
    }

    public void showBinded() {
        if (bindedTitle == null) {
            return;
        }
        bindedTitle.setVisibility(View.VISIBLE);
    }

    public void hideBinded() {
        if (bindedTitle == null) {
            return;
        }
        bindedTitle.setVisibility(View.GONE);
    }

}
