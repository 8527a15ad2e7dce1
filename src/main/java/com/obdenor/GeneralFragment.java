/*
 * Builds the account settings screen, a fragment with four recycler lists: profile rows, the
 * safe-setting row, bound devices and about rows. initView reads the cached profile and
 * bound-device list from SPUtils, fills each list and wires its click listener. Profile changes go
 * through webViewTool.callJs, and each callback then patches the matching row by position. Device
 * binding, unbinding and renaming go through deviceModel, which updates the device adapter and the
 * includeAddress string that the scan screen uses to leave out bound devices. Avatar uploads
 * arrive as UPLOAD_LOGO messages on the handler, which uploads the file and caches the new bitmap.
 */
package com.obdenor;

import adapter.ConfigAdapter;
import adapter.SmartViewHolder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import api.HttpRequestApi;

import application.IconFont;

import ble.BluetoothLeService;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.zuipro.obdenor.R;

import common.AppUtils;
import common.SPUtils;
import common.ScreenUtils;
import common.Utils;
import common.WebViewTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import model.Device;
import model.FileModel;
import model.UploadTask;
import model.User;

import third.BitmapCache;
import third.MyDialog;
import third.PopueWindow;
import third.RecyclerItem;
import third.TipViewGroup;

/**
 * The fragment takes its Context, web tool and bridge view through the constructor and is shown
 * only inside a ConfigActivity, whose header bar every header method casts to and changes.
 */
@SuppressLint("ValidFragment")
public class GeneralFragment extends BaseFragment {

    private ImageView userLogo;
    private TextView nameTxt;
    /**
     * Rows are HashMaps whose "key" entry tells each click listener which action to run.
     */
    private ConfigAdapter userAdapter, safeAdapter, aboutAdapter;
    /**
     * Holds the bound-device rows, with the "addNewDevice" row kept last so that new devices can
     * be inserted just before it.
     */
    private GeneralAdapter deviceAdapter;
    private WebViewTool webViewTool;
    private Context context;
    private BridgeWebView bridgeWebView;
    private Device deviceModel;
    /**
     * Comma-separated DEVICEID values, one appended by getBindItem for every bound row built. Two
     * bound devices "A1" and "B2" give "A1,B2,". The string is handed to the scan screen as
     * EXCLUDE_ADDRESS.
     */
    private String includeAddress = "";
    /**
     * Assigned in initView, so UPLOAD_LOGO messages must not arrive before onCreateView has run.
     */
    private FileModel fileModel;
    private PopueWindow pop;
    public static final int UPLOAD_LOGO = 1, BIND_DEVICE_RESULT_CODE = 3, REQUEST_UPDATE_PHONE = 4;
    public static final int PICK_CONTACT = 33;
    /**
     * Request code for the share chooser started by shareImg.
     */
    private int SHARE_REQUEST_CODE = 201;

    private Handler handler;
    /**
     * Where account photos are served; the setting that points the app at a server
     * (obdenor.apihost) points them at that server too.
     */
    private static final String PHOTO_HREF = System.getProperty("obdenor.apihost") == null
            ? "https://www.photo-host.example/zlockerserver/icon/photo/" : application.MyProfile.LOGO_HREF;

    public PopueWindow getPop() {
        return pop;
    }

    public void setPop(PopueWindow pop) {
        this.pop = pop;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public GeneralFragment(final Context context, WebViewTool tool, BridgeWebView bridgeWebView) {
        this.bridgeWebView = bridgeWebView;
        this.context = context;
        this.webViewTool = tool;
        this.pop = new PopueWindow(this.context);
        // Handler(Callback) binds to the looper of the thread that builds the fragment, and
        // returning false lets Handler.handleMessage run after the callback.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == UPLOAD_LOGO) {
                    // msg.obj must be a HashMap<String, String> whose "filePath" entry names the
                    // local image; that entry is removed so that only the other entries go to the
                    // server as upload fields.
                    final HashMap<String, String> data = (HashMap<String, String>) msg.obj;
                    String path = data.get("filePath");
                    data.remove("filePath");
                    fileModel.uploadFile(path, new HashMap<String, Object>(data), new UploadTask.UploadCallback() {
                        @Override
                        public void afterUpload(final File file) {
                            // postDelayed with zero delay moves the decode and setImageBitmap onto
                            // the UI thread that owns userLogo, whatever thread the upload
                            // callback arrives on.
                            userLogo.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try (FileInputStream in = new FileInputStream(file)) {
                                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                                        userLogo.setImageBitmap(bitmap);
                                        // Uses the same URL that initView builds (PHOTO_HREF +
                                        // USERID + ".jpg"), so the cache hands the freshly
                                        // uploaded bitmap to the next load instead of the old
                                        // server copy.
                                        String photoUrl = PHOTO_HREF + (String) SPUtils.get(context, "USERID", "") + ".jpg";
                                        BitmapCache.getBitmapCacheInstance().putBitmap(context, photoUrl, bitmap);
                                    } catch (IOException e) {
                                        Log.d("GeneralFragment", e.getMessage());
                                    }
                                }
                            }, 0);

                        }
                    });
                }
                return false;
            }
        });

    }

    /**
     * Header setup needs getActivity() to be a ConfigActivity, so this fragment only works once it
     * is attached to one.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.general_fragment, container, false);
        initHeaderTitle();
        bindHeaderEvent();
        initView(view);
        return view;
    }

    /**
     * Turns the header's "next" slot into a "more" icon that opens a menu with the "share" and
     * "refresh" actions.
     */
    private void bindHeaderEvent() {
        ConfigActivity activity = (ConfigActivity) getActivity();
        TextView textView = activity.getHeaderBar().getNextTxt();
        textView.setTypeface(IconFont.getIconFontInstance(context).getIconTypeface());
        textView.setVisibility(View.VISIBLE);
        textView.setText(R.string.icon_more);

        activity.getHeaderBar().getNextLayout().setOnTouchListener(new View.OnTouchListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch event, and the menu opens only on ACTION_UP,
                // so one tap opens it once.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The menu's x is the slot's left edge minus its width, and its y is the
                    // header height plus the status bar height, so it opens just below the header
                    // bar.
                    TipViewGroup.showMenuTip(context, (int) v.getX() - v.getWidth(), activity.getHeaderBar().getHeight() + ScreenUtils.getStatusHeight(context), new TouchListener() {
                        @Override
                        public void onClickDown(float x, float y, String tag) {
                            switch (tag) {
                                case "share":
                                    shareImg();
                                    break;
                                case "refresh":
                                    refresh();
                                    break;
                            }
                        }
                    });
                }
                return true;
            }
        });
    }

    /**
     * Also used by the device click handler to show the selected device's name while
     * DeviceItemFragment is on top.
     */
    public void initHeaderTitle(String title) {
        ConfigActivity activity = (ConfigActivity) getActivity();
        activity.getHeaderBar().setTitleVal(title);
    }

    public void initHeaderTitle() {
        this.initHeaderTitle((String) this.getText(R.string.general));
    }

    /**
     * The name is sent to the web layer through the JS bridge, and the local state changes only in
     * the callback, after the call reports completion.
     */
    private void updateUserName(final String username) {
        HashMap<String, String> params = new HashMap<>();
        params.put("name", username);
        webViewTool.callJs(this.bridgeWebView, "User.updateUser", params, new WebViewTool.JsCallback() {
            @Override
            public void onCallBack(Object data) {
                SPUtils.put(context, "NAME", username);
                // Index 0 is the nickname row because initView adds it first to the user list.
                HashMap<String, Object> attr = (HashMap<String, Object>) userAdapter.getItem(0);
                attr.put("value", username);
                SPUtils.put(context, "NAME", username);
                nameTxt.setText(username);
                userAdapter.replace(attr, 0);
            }
        });
    }

    /**
     * Called from outside the UI thread is possible, so the row update is run through
     * runOnUiThread; context must be an Activity for the cast to succeed.
     */
    public void updateContact(final String name, final String mobile) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Index 3 is the emergency-contact row, fourth in the list built by initView.
                HashMap<String, Object> attr = (HashMap<String, Object>) userAdapter.getItem(3);
                attr.put("value", mobile);
                userAdapter.replace(attr, 3);
            }
        });
    }

    public void shareImg() {
        // Decodes the bundled QR image and writes it to a file through PopueWindow.bitMap2File,
        // because EXTRA_STREAM needs a file Uri rather than a Bitmap.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zuiproqr);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, "智游包");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(PopueWindow.bitMap2File(bitmap, context)));
        startActivityForResult(Intent.createChooser(intent, "分享"), SHARE_REQUEST_CODE);
    }

    /**
     * Fetches the bound list again and replaces every device row, including the trailing add row
     * rebuilt by buildBindList.
     */
    public void refresh() {
        deviceModel.getBindList(context, webViewTool, bridgeWebView, new HttpRequestApi.CallBack() {
            @Override
            public void onRequestComplete(Object data) {
                ArrayList<HashMap<String, Object>> hashMaps = buildBindList((ArrayList<HashMap<String, Object>>) data);
                deviceAdapter.refresh(hashMaps);
            }
        });
    }

    /**
     * Renames only the first row whose "address" equals the given address; address must not be
     * null because equals is called on it.
     */
    public void refreshDeviceName(final String address, final String title) {
        for (HashMap<String, Object> attr : this.deviceAdapter.getmList()) {
            if (address.equals(attr.get("address"))) {
                attr.put("title", title);
                break;
            }
        }
        this.deviceAdapter.notifyDataSetChanged();
        this.deviceAdapter.notifyListDataSetChanged();
    }

    /**
     * Maps each server entry through getBindItem, which also appends its DEVICEID to
     * includeAddress, then adds the "addNewDevice" row last. Two bound devices give three rows:
     * positions 0 and 1 are devices and position 2 is the add row.
     */
    private ArrayList<HashMap<String, Object>> buildBindList(ArrayList<HashMap<String, Object>> list) {
        ArrayList<HashMap<String, Object>> tmpList = new ArrayList<>();
        HashMap<String, Object> attr = new HashMap<>();
        for (HashMap<String, Object> hashMap : list) {
            attr.clear();
            attr = getBindItem(hashMap);
            // Each row is a shallow clone, so clearing attr later does not empty a row already in
            // tmpList.
            tmpList.add((HashMap<String, Object>) attr.clone());
        }
        // attr still refers to the last map getBindItem returned; once its clone is in the list it
        // is emptied and reused for the add row.
        attr.clear();
        attr.put("title", this.context.getText(R.string.find_new_device));
        attr.put("gravity", "center");
        attr.put("key", "addNewDevice");
        attr.put("icon", this.getText(R.string.icon_add));
        tmpList.add((HashMap<String, Object>) attr.clone());
        return tmpList;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void initView(View view) {
        // The device and file models are created here rather than in the constructor, so refresh
        // and the upload message depend on onCreateView having run first.
        this.deviceModel = new Device(context);
        this.fileModel = new FileModel(context);
        final String name = (String) SPUtils.get(context, "NAME", "");
        final Button logOutBtn = (Button) view.findViewById(R.id.login_out_btn);
        this.nameTxt = (TextView) view.findViewById(R.id.name_txt);
        TextView mobileTxt = (TextView) view.findViewById(R.id.mobile_txt);
        TextView pointTxt = (TextView) view.findViewById(R.id.point_txt);
        TextView pointIcon = (TextView) view.findViewById(R.id.point_icon);
        pointIcon.setTypeface(IconFont.getIconFontInstance(context).getIconTypeface());
        LinearLayout pointLayout = (LinearLayout) view.findViewById(R.id.point_layout);
        logOutBtn.setOnClickListener(logOutClick);
        pointLayout.setOnClickListener(shareClickListener);

        // 头像
        this.userLogo = (ImageView) view.findViewById(R.id.user_logo);
        // USERID "42" gives PHOTO_HREF + "42.jpg", the same key the upload handler writes to.
        String photoUrl = PHOTO_HREF + (String) SPUtils.get(context, "USERID", "") + ".jpg";
        BitmapCache.getBitmapCacheInstance().getBitmap(context, photoUrl, userLogo);

        this.userLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below API 23 runtime permissions do not exist, so the check is treated as
                // granted.
                int check = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? context.checkSelfPermission(Manifest.permission.CAMERA)
                        : PackageManager.PERMISSION_GRANTED;
                if (check != PackageManager.PERMISSION_GRANTED) {
                    // On a denial the app asks for the permission with request code 101 and shows
                    // nothing, so the user must tap again after granting to open the photo popup.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ((Activity) context).requestPermissions(new String[]{Manifest.permission.CAMERA}, 101);
                    }
                } else {
                    // The popup is the entry point for choosing a new avatar.
                    pop.showPopueWindow();
                }
            }
        });

        // POINT is stored as a number and turned into text by concatenating it with "".
        pointTxt.setText(SPUtils.get(context, "POINT", 0) + "");
        nameTxt.setText(name);
        mobileTxt.setText("手机 ：" + (String) SPUtils.get(context, "MOBILE", ""));
        // attr and extraData are reused for every row and adapter; each is cleared and filled
        // again, then cloned, so that every row and every adapter gets its own map.
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        HashMap<String, Object> attr = new HashMap<>();
        HashMap<String, Object> extraData = new HashMap<>();
        RecyclerView userRecyler = (RecyclerView) view.findViewById(R.id.user_recyler);
        RecyclerView bindRecyler = (RecyclerView) view.findViewById(R.id.config_recyler);
        RecyclerView aboutRecyler = (RecyclerView) view.findViewById(R.id.about_recyler);
        RecyclerView safeRecyler = (RecyclerView) view.findViewById(R.id.safe_recyler);
        RecyclerItem.setRecyclerVariable(context, userRecyler, false);
        // 昵称
        attr.clear();
        attr.put("title", "昵称");
        attr.put("key", "updateName");
        attr.put("background", R.drawable.circle_primary);
        attr.put("icon", this.getText(R.string.icon_account));
        attr.put("value", name);
        // The user list order is nickname, phone, password, emergency contact; updateUserName and
        // updateContact rely on indexes 0 and 3.
        list.add((HashMap<String, Object>) attr.clone());

        attr.clear();
        attr.put("title", "手机号");
        attr.put("value", SPUtils.get(context, "MOBILE", ""));
        attr.put("key", "updatePhone");
        attr.put("background", R.drawable.circle_green);
        attr.put("icon", this.getText(R.string.icon_phone));
        list.add((HashMap<String, Object>) attr.clone());

        // 修改密码
        attr.clear();
        attr.put("title", "密码与安全");
        attr.put("key", "updatePwd");
        attr.put("background", R.drawable.circle_purple);
        attr.put("icon", this.getText(R.string.icon_safe));
        list.add((HashMap<String, Object>) attr.clone());

        // 紧急联系人
        attr.clear();
        attr.put("title", "紧急联系人");
        attr.put("key", "chooseContact");
        attr.put("value", SPUtils.get(context, "MOBILE2", ""));
        attr.put("background", R.drawable.circle_orange);
        attr.put("icon", this.getText(R.string.icon_contacts));
        list.add((HashMap<String, Object>) attr.clone());

        extraData.put("recyclerType", "text");
        extraData.put("recyclerNext", "1");
        // "recyclerType" and "recyclerNext" set how ConfigAdapter draws every row of this list.
        this.userAdapter = new ConfigAdapter(context, list, R.layout.recycler_item, (Map<String, Object>) extraData.clone());
        this.userAdapter.setOnItemClickListener(userItemClickListener);
        userRecyler.setAdapter(userAdapter);

        // 智能安全设置
        ArrayList<HashMap<String, Object>> safeList = new ArrayList<>();
        RecyclerItem.setRecyclerVariable(this.context, safeRecyler, false);

        attr.clear();
        attr.put("title", "智能安全设置");
        attr.put("key", "safeSetting");
        attr.put("background", R.drawable.circle_green);
        attr.put("icon", this.getText(R.string.icon_logo));
        attr.put("value", "");
        safeList.add((HashMap<String, Object>) attr.clone());
        extraData.put("recyclerType", "text");
        extraData.put("recyclerNext", "1");
        this.safeAdapter = new ConfigAdapter(this.context, safeList, R.layout.recycler_item, (Map<String, Object>) extraData.clone());
        this.safeAdapter.setOnItemClickListener(safeItemClickListener);
        safeRecyler.setAdapter(this.safeAdapter);

        // 已绑定设备
        ArrayList<HashMap<String, Object>> bindList = (ArrayList<HashMap<String, Object>>) Utils.fromJSon((String) SPUtils.get(this.context, "BIND_LIST", "[]"), false);
        RecyclerItem.setRecyclerVariable(context, bindRecyler, false);
        // Building the rows here is the first time includeAddress gets filled for this fragment.
        ArrayList<HashMap<String, Object>> deviceList = buildBindList(bindList);
        extraData.clear();
        extraData.put("recyclerType", "text");
        extraData.put("recyclerNext", "1");
        // GeneralAdapter adds check-mark and switch handling on top of ConfigAdapter for the
        // device rows.
        this.deviceAdapter = new GeneralAdapter(context, deviceList, R.layout.recycler_item, (Map<String, Object>) extraData.clone());
        this.deviceAdapter.setOnItemClickListener(this.deviceItemClickListener);
        bindRecyler.setAdapter(this.deviceAdapter);


        // 关于
        RecyclerItem.setRecyclerVariable(this.context, aboutRecyler, false);
        // About rows are matched by "key" in the listener below, not by position.
        ArrayList<HashMap<String, Object>> aboutList = new ArrayList<>();

        attr.clear();
        attr.put("title", "新手指南");
        attr.put("key", "guide");
        attr.put("background", R.drawable.circle_yellow);
        attr.put("icon", this.getText(R.string.icon_novice));
        aboutList.add((HashMap<String, Object>) attr.clone());

        attr.clear();
        attr.put("title", "帮助与反馈");
        attr.put("key", "help");
        attr.put("background", R.drawable.circle_yellow);
        attr.put("icon", this.getText(R.string.icon_issue));
        aboutList.add((HashMap<String, Object>) attr.clone());

        attr.clear();
        attr.put("title", "检查更新");
        attr.put("key", "checkupdate");
        attr.put("value", "");
        attr.put("background", R.drawable.circle_gray);
        attr.put("icon", this.getText(R.string.icon_refresh));
        aboutList.add((HashMap<String, Object>) attr.clone());

        attr.clear();
        attr.put("title", "关于");
        attr.put("key", "about");
        attr.put("value", AppUtils.getVersionName(this.context));
        attr.put("background", R.drawable.circle_gray);
        attr.put("icon", this.getText(R.string.icon_about));
        aboutList.add((HashMap<String, Object>) attr.clone());


        extraData.clear();
        extraData.put("recyclerType", "text");
        extraData.put("recyclerNext", "1");
        this.aboutAdapter = new ConfigAdapter(this.context, aboutList, R.layout.recycler_item, (Map<String, Object>) extraData.clone());
        this.aboutAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, Object> attr = (HashMap<String, Object>) aboutAdapter.getItem(position);
                if (("guide").equals(attr.get("key"))) {
                    WebViewActivity.toWebUrlView(context, "/guide.html");
                } else if (("help").equals(attr.get("key"))) {
                    // The help page gets the current USERID as its "u" query value; an empty
                    // string is sent when none is stored.
                    WebViewActivity.toWebUrlView(context, "/fnq.html?u=" + SPUtils.get(context, "USERID", ""));
                } else if (("about").equals(attr.get("key"))) {
                    Intent i = new Intent(context, AboutActivity.class);
                    startActivity(i);
                }
            }
        });
        aboutRecyler.setAdapter(this.aboutAdapter);

    }

    /**
     * Handles the scan screen's result; the other request codes started by this fragment get only
     * the base class handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BIND_DEVICE_RESULT_CODE && resultCode == Activity.RESULT_OK) {
            final ArrayList<String> result = data.getStringArrayListExtra("deviceList");
            final String spec = data.getStringExtra("spec");

            // The scan screen sends its choices as "deviceList", and only the first entry is used.
            if (result.size() <= 0) {
                return;
            }
            String info = result.get(0);
            if (("").equals(info) || info == null) {
                return;
            }
            // Each entry holds the device id and name separated by "\r". For "AA:BB\rLock",
            // deviceItem[0] is "AA:BB" (the id) and deviceItem[1] is "Lock" (the name).
            final String[] deviceItem = info.split("\r");
            // The same values go in under upper-case keys for getBindItem and the device model,
            // and under lower-case keys for the JS bridge call.
            final HashMap<String, Object> params = new HashMap<>();
            params.put("DEVICENAME", deviceItem[1]);
            params.put("DEVICEID", deviceItem[0]);
            params.put("DEVICESPEC", spec);
            params.put("DEVICEDESCRIPTION", deviceItem[1]);
            params.put("name", deviceItem[1]);
            // Only the lower-case "spec" turns a null spec into "", while "DEVICESPEC" keeps the
            // raw value.
            params.put("spec", spec == null ? "" : spec);
            params.put("id", deviceItem[0]);

            // The local list changes only after the web layer confirms the bind.
            webViewTool.callJs(this.bridgeWebView, "User.bindDevice", params, new WebViewTool.JsCallback() {
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                @Override
                public void onCallBack(Object data) {
                    // 刷新已绑定列表
                    deviceModel.getBindList(context, webViewTool, bridgeWebView, null);
                    // The device is disconnected once it has been bound.
                    deviceModel.disconnectDevice((String) params.get("DEVICEID"), (String) params.get("DEVICENAME"));
                    // Inserting at getCount() - 1 puts the new row just before the add row; with
                    // three rows it goes in at index 2. getBindItem also adds the id to
                    // includeAddress, so later scans leave it out.
                    deviceAdapter.loadMore(getBindItem(params), deviceAdapter.getCount() - 1);

                }
            });
        }
    }

    /**
     * Opens the safe-way settings page in ConfigActivity, started for a result with request code
     * UPLOAD_LOGO (1).
     */
    private AdapterView.OnItemClickListener safeItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HashMap<String, Object> attr = (HashMap<String, Object>) safeAdapter.getItem(position);
            if (("safeSetting").equals(attr.get("key"))) {
                Intent i = new Intent(context, ConfigActivity.class);
                i.putExtra("page", ConfigActivity.SAFE_WAY_FRAGMENT);
                startActivityForResult(i, UPLOAD_LOGO);
            }
        }
    };

    /**
     * Picks the action for a profile row from its "key"; a key with no branch does nothing.
     */
    private AdapterView.OnItemClickListener userItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HashMap<String, Object> attr = (HashMap<String, Object>) userAdapter.getItem(position);
            // The dialog opens with the current nickname as its starting text.
            if (("updateName").equals(attr.get("key"))) {
                MyDialog myDialog = new MyDialog(context, R.style.dialog, (String) attr.get("value"), new MyDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm, String result) {
                        if (confirm) {
                            // 修改昵称
                            if (("").equals(result) || result == null) {
                                // Returning before dismiss keeps the dialog open when the
                                // confirmed name is empty, so the user can type again.
                                return;
                            }
                            updateUserName(result);
                        }
                        // Reached on cancel and on a non-empty confirm, which both close the
                        // dialog.
                        dialog.dismiss();
                    }
                }, true);
                myDialog.setTitle("修改昵称");
                myDialog.show();
            } else if (("updatePwd").equals(attr.get("key"))) {
                Intent i = new Intent(context, UpdateActivity.class);
                startActivity(i);
            } else if (("chooseContact").equals(attr.get("key"))) {
                // Opens contact picking with PICK_CONTACT (33); the chosen number comes back
                // through updateContact.
                User.chooseContact(context, PICK_CONTACT);
            } else if (("safeSetting").equals(attr.get("key"))) {
                Intent i = new Intent(context, ConfigActivity.class);
                i.putExtra("page", ConfigActivity.SAFE_WAY_FRAGMENT);
                startActivityForResult(i, UPLOAD_LOGO);
            } else if (("updatePhone").equals(attr.get("key"))) {
                Intent i = new Intent(context, UpdatePhoneActivity.class);
                startActivityForResult(i, REQUEST_UPDATE_PHONE);
            }
        }
    };

    private AdapterView.OnItemClickListener deviceItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            HashMap<String, Object> item = (HashMap<String, Object>) deviceAdapter.getItem(position);
            // Device rows open the detail fragment, and the add row opens the scan screen; any
            // other key does nothing.
            if (("bindDevice").equals(item.get("key"))) {
                // A bound row with no address cannot be managed, so the tap is ignored.
                if (item.get("address") == null) {
                    return;
                }
                FragmentManager fm = getFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                // position is captured here, so afterDel removes the row at the index that was
                // tapped.
                DeviceItemFragment fragment = new DeviceItemFragment(context, webViewTool, bridgeWebView, (String) item.get("address"), (String) item.get("title"), (String) item.get("spec"), new DeviceItemFragment.UnBindListener() {
                    @Override
                    public void afterDel(String address) {
                        // After an unbind the cached bind list is fetched again with no callback,
                        // and the visible list is changed locally instead.
                        deviceModel.getBindList(context, webViewTool, bridgeWebView, null);
                        // Taking the address out of includeAddress lets the scan screen offer that
                        // device again.
                        includeAddress = includeAddress.replace(address, "");
                        deviceAdapter.remove(position);
                    }

                    @Override
                    public void afterBind() {
                        // Redraws the list so the GeneralAdapter check marks follow the current
                        // BLUETOOTH_ADDRESS.
                        deviceAdapter.notifyDataSetChanged();
                        deviceAdapter.notifyListDataSetChanged();
                    }

                    @Override
                    public void afterUpdate(String address, String title) {
                        // A rename refetches the whole list instead of patching one row.
                        refresh();
                    }
                });
                // While the detail fragment is on top, the header shows the device title and the
                // "more" icon is hidden.
                initHeaderTitle((String) item.get("title"));
                ((ConfigActivity) getActivity()).getHeaderBar().getNextTxt().setVisibility(View.INVISIBLE);
                // add rather than replace keeps this fragment under the detail fragment, and
                // addToBackStack lets Back return to it.
                transaction.add(R.id.config_frame_main, fragment);
                transaction.addToBackStack(null);
                transaction.commit();

            } else if (("addNewDevice").equals(item.get("key"))) {
                Intent intent = new Intent(context, DeviceControlActivity.class);
                intent.putExtra("ACTION", DeviceControlActivity.LIST_DEVICES);
                // includeAddress holds the comma-joined ids already bound, so the scan screen can
                // leave them out.
                intent.putExtra("EXCLUDE_ADDRESS", includeAddress);
                // The chosen device comes back to onActivityResult under BIND_DEVICE_RESULT_CODE.
                startActivityForResult(intent, BIND_DEVICE_RESULT_CODE);
            }
        }
    };

    private View.OnClickListener logOutClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            User user = new User(context);
            // Nothing happens until the confirm dialog returns.
            MyDialog dialog = new MyDialog(context, R.style.dialog, "是否退出登录状态", new MyDialog.OnCloseListener() {
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                @Override
                public void onClick(Dialog dialog, boolean confirm, String result) {
                    // On confirm the user is logged out and any live Bluetooth link is dropped.
                    if (confirm) {
                        user.logout(context);
                        // 断开连接

                        BluetoothLeService service = BluetoothLeService.getInstance();
                        // BluetoothLeService.getInstance() may return null when no service is
                        // running, so disconnect is called only when there is one.
                        if (service != null) {
                            service.disconnect();
                        }
                    }
                    // Dismissed on both confirm and cancel.
                    dialog.dismiss();
                }
            });
            dialog.setTitle("提示");
            dialog.show();
        }
    };

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            shareImg();
        }
    };

    /**
     * Every call adds item's DEVICEID plus a trailing comma to includeAddress.
     */
    private HashMap<String, Object> getBindItem(HashMap<String, Object> item) {
        this.includeAddress += item.get("DEVICEID") + ",";
        // The row layout comes from Device.getBindItem; the click and bind code here expects rows
        // with "key" "bindDevice", "address", "title" and "spec".
        return deviceModel.getBindItem(item);
    }

    /**
     * Adds per-row styling to ConfigAdapter for the device list: centered add row, check mark on
     * the device in use, and switches backed by preferences.
     */
    private class GeneralAdapter extends ConfigAdapter {

        public GeneralAdapter(Context context, Collection<HashMap<String, Object>> list, int resource, Map<String, Object> extraData) {
            super(context, list, resource, extraData);
        }

        @Override
        protected void onBindViewHolder(SmartViewHolder holder, final HashMap<String, Object> item, int position) {
            // The base class binds the common title, value and icon first, and this method then
            // overrides parts of them by key.
            super.onBindViewHolder(holder, item, position);
            // The device in use is the one whose address matches the stored "BLUETOOTH_ADDRESS";
            // with nothing stored, no row matches.
            final String address = (String) SPUtils.get(this.context, "BLUETOOTH_ADDRESS", "");

            // The add row hides its right side and centers its content so that it reads as a
            // button.
            if (("addNewDevice").equals(item.get("key"))) {
                holder.textColorId(R.id.recycler_icon, R.color.fontColor2);
                holder.setVisibility(R.id.right_layout, View.GONE);
                LinearLayout content = (LinearLayout) holder.findViewById(R.id.recycler_content);
                content.setGravity(Gravity.CENTER);
            } else if (("bindDevice").equals(item.get("key"))) {
                // Both outcomes below set the value text and the icon, so a recycled holder never
                // keeps another row's "in use" mark.
                holder.textColorId(R.id.recycler_icon, R.color.fontColor2);
                holder.setVisibility(R.id.right_layout, View.VISIBLE);
                LinearLayout content = (LinearLayout) holder.itemView;
                content.setGravity(Gravity.CENTER_VERTICAL);
                // Only the row whose address equals the stored address is marked "使用中" with a
                // check icon; the others get the uncheck icon and no value.
                if (address.equals(item.get("address"))) {
                    holder.text(R.id.recycler_value, "使用中");
                    holder.text(R.id.recycler_icon, getText(R.string.icon_check).toString());
                } else {
                    holder.text(R.id.recycler_value, "");
                    holder.text(R.id.recycler_icon, getText(R.string.icon_uncheck).toString());
                }
            }

            // Switches appear only on rows the base class made them visible for, so other rows
            // skip this step.
            if (holder.getVisibility(R.id.recycler_switch) == View.VISIBLE) {
                // The switch state is read from a preference named by the row key; 1 means on, and
                // a missing value defaults to 0 (off). The stored value must be an Integer for the
                // cast to succeed.
                holder.setChecked(R.id.recycler_switch, (Integer) SPUtils.get(this.context, (String) item.get("key"), 0) == 1);
                // The listener is set anew on every bind so that it writes under the key of the
                // row now shown.
                holder.setOnCheckedChangeListener(R.id.recycler_switch, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Writes 1 or 0 back under the same key that the binding reads.
                        SPUtils.put(GeneralAdapter.this.context, (String) item.get("key"), isChecked ? 1 : 0);
                    }
                });
            }
        }

    }

}
