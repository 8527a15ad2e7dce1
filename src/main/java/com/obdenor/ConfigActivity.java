/*
 * Hosts one settings page, general or safety, chosen by the "page" intent extra, in a frame below
 * a header bar. onCreate binds a shared WebViewTool to the page's bridge web view, builds only the
 * chosen fragment and adds it shortly after. onActivityResult feeds picked photos and contacts
 * back to the general fragment, through its handler or a user update request. On leaving, the
 * safety settings are gathered from shared preferences, posted if they differ from the stored
 * copy, and a lock settings request follows. currentPage decides which fragment every later method
 * uses.
 */
package com.obdenor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;

import api.HttpRequestApi;

import application.MyProfile;

import com.alibaba.fastjson.JSON;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.zuipro.obdenor.R;

import common.SPUtils;
import common.Utils;
import common.WebViewTool;

import java.util.HashMap;
import java.util.Map;

import model.Lock;
import model.User;

import third.HeaderBar;

public class ConfigActivity extends BaseActivity {

    private BridgeWebView bridgeWebView;
    private WebViewTool webViewTool;

    private GeneralFragment generalFragment;
    private SafeFragment safeFragment;

    public static final int GENERAL_FRAGMENT = 1;
    public static final int SAFE_WAY_FRAGMENT = 2;

    /**
     * Set once from the intent and GENERAL_FRAGMENT when the extra is missing. Any other value
     * builds no fragment, and the delayed transaction then commits without adding anything.
     */
    private int currentPage;

    private HeaderBar headerBar;

    public HeaderBar getHeaderBar() {
        return headerBar;
    }

    public void setHeaderBar(HeaderBar headerBar) {
        this.headerBar = headerBar;
    }

    private String TAG = ControlActivity.class.getSimpleName();

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The page builds its own fragments, so none are restored from a saved state (most take
        // the page's web view and cannot be rebuilt without it).
        super.onCreate(null);
        setContentView(R.layout.config_activity);
        initView();
    }

    @SuppressLint("ResourceType")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void initView() {
        currentPage = getIntent().getIntExtra("page", GENERAL_FRAGMENT);

        headerBar = (HeaderBar) findViewById(R.id.header_bar);
        bridgeWebView = (BridgeWebView) findViewById(R.id.config_webview);
        // The tool is a shared instance; initWebView binds it to this page's web view and this
        // activity before any fragment receives it.
        webViewTool = WebViewTool.getWebViewToolInstance();
        webViewTool.initWebView(bridgeWebView, this);
        // Only the fragment for currentPage is created, so the other fragment field stays null for
        // the life of the activity.
        switch (currentPage) {
            case GENERAL_FRAGMENT:
                generalFragment = new GeneralFragment(this, webViewTool, bridgeWebView);
                break;
            case SAFE_WAY_FRAGMENT:
                safeFragment = new SafeFragment(this);
                break;
            default:
                break;
        }

        // 延时切换Fragment
        bridgeWebView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs about 50 ms later on the main thread, after initView has returned. replace
                // puts the chosen fragment in config_frame_main without adding a back stack entry.
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                switch (currentPage) {
                    case GENERAL_FRAGMENT:
                        fragmentTransaction.replace(R.id.config_frame_main, generalFragment);
                        break;
                    case SAFE_WAY_FRAGMENT:
                        fragmentTransaction.replace(R.id.config_frame_main, safeFragment);
                        break;
                    default:
                        break;
                }
                fragmentTransaction.commit();
            }
        }, 50);
    }

    /**
     * Stores the contact under MOBILE2 and NAME2 in shared preferences, then redraws it in the
     * general fragment. It is reached only from the contact-pick branch.
     */
    private void updateContact(final String contactName, final String contactPhone) {
        SPUtils.put(this, "MOBILE2", contactPhone);
        SPUtils.put(this, "NAME2", contactName);
        // 重新渲染
        generalFragment.updateContact(contactName, contactPhone);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both photo branches add filePath to these upload parameters and send them to the general
        // fragment as an UPLOAD_LOGO message; the contact branch builds its own maps.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("filetype", "photo");
        params.put("classification", "");
        final Message message = Message.obtain();
        switch (requestCode) {
            // 相册图片
            case 4:
                if (resultCode == Activity.RESULT_OK) {
                    // The lookup runs on a new thread, and sending through the fragment's handler
                    // hands the result to that handler's thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final Uri currImageURI = data.getData();
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};
                            String imagePath = null;
                            Cursor cursor = getContentResolver().query(currImageURI, filePathColumn, null, null, null);
                            // A provider with no cursor, no row or no path sends nothing.
                            if (cursor == null) return;
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            // The path comes from the first row's MediaStore DATA column; a
                            // missing column gives index -1 and leaves imagePath null.
                            if (cursor.moveToFirst() && columnIndex >= 0) imagePath = cursor.getString(columnIndex);
                            if (imagePath != null) {
                                params.put("filePath", imagePath);
                                message.what = GeneralFragment.UPLOAD_LOGO;
                                message.obj = params;
                                generalFragment.getHandler().sendMessage(message);
                            }
                            cursor.close();
                        }
                    }).start();
                }
                break;
            // 拍照图片
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // galleryAddPic runs first, then the fragment's mCurrentPhotoPath is
                            // sent as the file to upload, so that field must already hold the
                            // photo's path.
                            generalFragment.getPop().galleryAddPic();
                            params.put("filePath", generalFragment.getPop().mCurrentPhotoPath);
                            message.what = GeneralFragment.UPLOAD_LOGO;
                            message.obj = params;
                            generalFragment.getHandler().sendMessage(message);
                        }
                    }).start();
                }
                break;
            // 通讯录
            case GeneralFragment.PICK_CONTACT:
                if (resultCode == Activity.RESULT_OK) {
                    final Context context = this;
                    // User.contactResult turns the picked contact into a map; nothing is sent when
                    // the map has no phone entry.
                    User.contactResult(this, data, new HttpRequestApi.CallBack() {
                        @Override
                        public void onRequestComplete(Object result) {
                            Map resultMap = (Map) result;
                            if (resultMap == null || resultMap.get("phone") == null) {
                                return;
                            }
                            String contactPhone = "";
                            String contactName = "";

                            final Map<String, Object> params = new HashMap<String, Object>();
                            final Map<String, String> changeUser = new HashMap<String, String>();
                            if (resultMap.get("phone") != null) {
                                contactPhone = (String) resultMap.get("phone");
                            }
                            if (resultMap.get("name") != null) {
                                contactName = (String) resultMap.get("name");
                            }
                            changeUser.put("name2", contactName);
                            changeUser.put("mobile2", contactPhone);
                            // The server gets changeUser as a JSON string with name2 and the raw
                            // mobile2. Only the locally saved copy of the phone goes through
                            // Utils.dealPhone.
                            params.put("changeUser", JSON.toJSONString(changeUser));
                            try {
                                final String phone = contactPhone;
                                final String name = contactName;
                                HttpRequestApi.doPostAsyn("/user.updateUser", params, new HttpRequestApi.CallBack() {
                                    @Override
                                    public void onRequestComplete(Object result) {
                                        String telephone = Utils.dealPhone(phone);
                                        // Saves locally on a true result, a null result, or a map
                                        // without errorCode. A false result or any errorCode
                                        // leaves local data unchanged.
                                        if (result instanceof Boolean && (Boolean) result) {
                                            updateContact(name, telephone);
                                        } else if (!(result instanceof Boolean)) {
                                            HashMap<String, String> resultMap = (HashMap<String, String>) result;
                                            if (resultMap == null || resultMap.get("errorCode") == null) {
                                                updateContact(name, telephone);
                                            }
                                        }
                                    }
                                }, context);
                            } catch (Exception e) {
                                // A failure to start the request is only logged, and local contact
                                // data stays as it was.
                                Log.d(TAG, String.valueOf(e.getMessage()));
                            }
                        }
                    });
                }
                break;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void saveSetting() {
        if (currentPage == SAFE_WAY_FRAGMENT && safeFragment != null) {
            safeFragment.refresh();
        }
        // Uploads only on the safety page with an empty fragment back stack, which is when this
        // back press closes the activity; with a sub-screen open, the press only pops it.
        if (currentPage == SAFE_WAY_FRAGMENT && getFragmentManager().getBackStackEntryCount() <= 0) {
            Map<String, String> paramsMap = new HashMap<String, String>();
            for (String key : MyProfile.RESET_INT_PARAMS) {
                // Each RESET_INT_PARAMS key is read as an integer defaulting to 0 and turned into
                // text, so 3 becomes "3". TIME_UNLOCK_LIST and ZIPPER_WARRING_TIME are read as
                // strings defaulting to empty.
                if (!"TIME_UNLOCK_LIST".equals(key) && !"ZIPPER_WARRING_TIME".equals(key)) {
                    paramsMap.put(key, SPUtils.get(this, key, 0) + "");
                } else {
                    paramsMap.put(key, (String) SPUtils.get(this, key, ""));
                }
            }
            Map<String, Object> params = new HashMap<String, Object>();
            String setting = JSON.toJSONString(paramsMap);
            // The posted value is the JSON wrapped in single quotes, as in '{"KEY":"3"}', while
            // the check below compares the unquoted JSON.
            params.put("settings", "'" + setting + "'");

            // The upload is skipped when the JSON matches the copy stored under SAFE_SETTINGS, so
            // unchanged settings send no request.
            if (!SPUtils.get(this, "SAFE_SETTINGS", "").equals(setting)) {
                try {
                    HttpRequestApi.doPostAsyn("/user.saveSettings", params, new HttpRequestApi.CallBack() {
                        @Override
                        public void onRequestComplete(Object result) {
                            if (result != null) {
                                // A non-null server result is stored as SETTING_UPDATE_TIME in the
                                // application's preferences.
                                SPUtils.put(getApplicationContext(), "SETTING_UPDATE_TIME", result);
                            }
                        }
                    }, getApplicationContext());
                } catch (Exception e) {
                    Log.d(TAG, String.valueOf(e.getMessage()));
                }
            }
            // 同步请求设置
            Lock.getLockInstance(this).request(this, "setting");
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBackPressed() {
        // With a sub-screen open, the current fragment's initHeaderTitle runs before the pop. The
        // next button is then hidden on the safety page and shown on the general one.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            if (currentPage == SAFE_WAY_FRAGMENT) {
                safeFragment.initHeaderTitle();
                headerBar.getNextTxt().setVisibility(View.INVISIBLE);
            } else {
                generalFragment.initHeaderTitle();
                headerBar.getNextTxt().setVisibility(View.VISIBLE);
            }
        }
        // saveSetting runs before super.onBackPressed, so it sees the back stack count from before
        // this press pops anything.
        saveSetting();
        super.onBackPressed();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void onResume() {
        super.onResume();
        if (bridgeWebView != null) {
            // Because the tool is shared, this points it back at this page's web view whenever the
            // activity returns to the foreground.
            webViewTool.setBridgeWebView(bridgeWebView);
        }
    }


}
