/*
 * Runs the main control screen for a Bluetooth lock device: a pager of pages around a circular
 * status view, plus bottom buttons for lock, unlock, light, voice, settings and mode. Setup is
 * delayed, and the one-time init runs when the pager first creates its position 2 page. While the
 * activity is resumed, four listeners on BluetoothLeService turn disconnects, results, raw data
 * strings and service discovery into updates of the status view, tip text, log list, LED texts and
 * battery. Taps pass a shared throttle before Lock sends a command. Lock and unlock start a
 * five-second fallback that restores the view from App's lock flag unless a reply arrives first.
 */
package com.obdenor;

import adapter.BaseRecyclerAdapter;
import adapter.SmartViewHolder;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import api.HttpRequestApi;

import application.App;
import application.MyProfile;

import ble.BlueWrapper;
import ble.BluetoothLeService;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.zuipro.obdenor.R;

import common.Acl;
import common.AppUtils;
import common.SPUtils;
import common.ScreenUtils;
import common.SerializableMap;
import common.Utils;
import common.WebViewTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.Lock;
import model.TestScene;
import model.User;

import third.AutoTextView;
import third.CircleProgressView;
import third.RecyclerItem;
import third.TipViewGroup;

/**
 * Also serves as the click listener for the background-run and new-scene texts, which initEvent
 * wires to onClick.
 */
public class ControlActivity extends BaseActivity implements View.OnClickListener {

    private String TAG = "ControlActivity";
    private LinearLayout controlBottomLayout, controlWayPng, controlLockLayout, controlUnLockLayout,
    controlSettingLayout, controlVoiceLayout, controlLightLayout, pageNavigation, lockTipLayout;
    private RecyclerView lockLogRecy, notifyRecycler;
    private AutoTextView tipTxt;
    private TextView ledWrTxt, ledUrgentTxt, voiceIcon, canRunBackGround, addNewScene;
    private CircleProgressView circleProgressView;
    private BridgeWebView bridgeWebView;
    /**
     * Created during activity construction on the UI thread, so its posts run there; it carries
     * the delayed setup, the cancelLock fallback, the LED auto-close runnable and the delayed
     * query in connectDevice.
     */
    private Handler handler = new Handler();
    /**
     * Built in initParams and cancelled in closeValueAnimator and onDestroy; it stays null until
     * the delayed init has run.
     */
    private ValueAnimator valueAnimator;
    private Lock lock;
    private BlueWrapper blueWrapper;
    private WebViewTool webViewTool;
    private BaseRecyclerAdapter lockLogAdapter, aclListAdapter;
    private ViewPager controlViewPager;
    private DisplayMetrics dm;
    /**
     * Sid comes from the ID preference with an empty default, and an empty value is treated as not
     * logged in by checkClick, refreshLog, the settings and centre buttons and initView;
     * mDeviceAddress starts from the intent and is later replaced from the BLUETOOTH_ADDRESS
     * preference.
     */
    private String mDeviceName, mDeviceAddress, Sid;
    /**
     * Set at the start of initView so the pager's repeated creation of position 2 runs the init
     * only once.
     */
    private boolean initedView = false;
    private int tipMaxTextNum = 30;
    /**
     * Request code for SceneActivity; onActivityResult handles results only for this code, while
     * ConfigActivity is started with 1.
     */
    private final int SCENE_REQUEST = 2;
    /**
     * Created only when the DEV-only fourth page is instantiated; once set, the data listener
     * writes every incoming message to it.
     */
    private TestScene testScene;

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)//设置最低打开版本
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_activity);

        // The whole page build runs 100 ms after setContentView, so circleProgressView, tipTxt and
        // the other views stay null until the pager creates position 2, which is why several
        // methods null-check them.
        handler.postDelayed( new Runnable() {

            @Override
            public void run() {

                LayoutInflater li = getLayoutInflater();
                // The child layout fills its parent and is inserted at index 0 of
                // control_page_layout, so it sits before the pager's existing siblings.
                LinearLayout linearLayout = (LinearLayout)li.inflate(R.layout.control_child, null);
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                LinearLayout pageLayout = (LinearLayout)findViewById(R.id.control_page_layout);
                // The appearing animator fades a newly added child from alpha 0 to 1 over 500 ms
                // with no start delay; the transition is set before addView so this insert is
                // animated.
                LayoutTransition mTransitioner = new LayoutTransition();
                mTransitioner.setAnimator(LayoutTransition.APPEARING, getAppearingAnimation());
                mTransitioner.setDuration(LayoutTransition.APPEARING, 500);
                mTransitioner.setStartDelay(LayoutTransition.APPEARING, 0);
                pageLayout.setLayoutTransition(mTransitioner);
                pageLayout.addView(linearLayout, 0);

                controlViewPager = (ViewPager)findViewById(R.id.controlViewPager);
                List<View> controlPagerList = new ArrayList<View>();
                LayoutInflater inflater = getLayoutInflater();
                View first = inflater.inflate(R.layout.control_first_page, null);
                View second = inflater.inflate(R.layout.control_second_page, null);
                View third = inflater.inflate(R.layout.control_third_page, null);

                // Order sets the pager positions: 0 is control_third_page, 1 is control_first_page
                // and 2 is control_second_page, matching onPageSelected, which loads the notice
                // list at 0 and the lock log at 2.
                controlPagerList.add(third);
                controlPagerList.add(first);
                controlPagerList.add(second);

                // The test page becomes position 3 and exists only in the DEV environment.
                if (App.getAppInstance().getEnvironment() == App.EnvironmentType.DEV) {
                    View test = inflater.inflate(R.layout.control_test_page, null);
                    controlPagerList.add(test);
                }

                controlViewPager.setAdapter(new ControlViewPagerAdapter(controlPagerList, controlViewPager.getContext()));
                // Opening on item 1 makes the pager also create its neighbours 0 and 2 under its
                // default one-page offscreen limit, so creating position 2 triggers initView
                // without the user swiping.
                controlViewPager.setCurrentItem(1);
                lastPosition = 1;
                controlViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

                    @Override
                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                    public void onPageSelected(int position) {
                        // The lists are built lazily on first selection and refreshed on later
                        // selections of the same page.
                        if (position == 2) {
                            loadLockLog(position);
                        } else if (position == 0) {
                            initNotifyRecycler(position);
                        }
                        // 更改导航位置
                        if (position <= (pageNavigation.getChildCount() - 1)) {
                            ((TextView)pageNavigation.getChildAt(lastPosition)).setText(getResources().getText(R.string.icon_dot));
                            ((TextView)pageNavigation.getChildAt(position)).setText(getResources().getText(R.string.icon_circle));
                            // Saved so the next selection can turn this dot back into a plain dot;
                            // a position without a matching dot, such as the DEV test page when
                            // the navigation has fewer children, leaves both the dots and
                            // lastPosition unchanged.
                            lastPosition = position;
                        }
                    }

                    @Override
                    // 此方法是在状态改变的时候调用，其中arg0这个参数有三种状态（0，1，2）。
                    // arg0 ==1的时辰默示正在滑动，
                    // arg0==2的时辰默示滑动完毕了，
                    // arg0==0的时辰默示什么都没做。
                    public void onPageScrollStateChanged(int arg0) { }
                });
            }

        }, 100);
    }

    /**
     * Copies App's log list into a new list in reverse order, so the newest entry shows first;
     * e.g. logs [a, b, c] become [c, b, a], and the source list is not modified.
     */
    private ArrayList<HashMap<String, Object>> reverseLockList() {
        ArrayList<HashMap<String, Object>> logs = (ArrayList<HashMap<String, Object>>) App.getAppInstance().getLogList();
        ArrayList<HashMap<String, Object>> showLogs = new ArrayList<HashMap<String, Object>>();
        for (int i = logs.size() - 1; i >= 0; i--) {
            showLogs.add(logs.get(i));
        }
        return showLogs;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void loadLockLog(int position) {
        // Each call rebuilds the reversed list from App's log, so the page always reflects the
        // current log.
        ArrayList<HashMap<String, Object>> showLogs = reverseLockList();
        // The adapter is created once, when the recycler is first looked up, and later calls only
        // refresh it with the new list.
        if (lockLogRecy == null) {
            // Looked up by id, as the notice list is: the pager's child at an index is not the
            // page at that position once a page out of range has been removed.
            lockLogRecy = (RecyclerView)findViewById(R.id.lockLogRecy);
            Context context = lockLogRecy.getContext();
            RecyclerItem.setRecyclerVariable(context, lockLogRecy, true, 0, false);

            lockLogAdapter = new BaseRecyclerAdapter<HashMap<String, Object>>(showLogs, R.layout.lock_log_item) {
                @Override
                protected void onBindViewHolder(SmartViewHolder helper, HashMap<String, Object> item, int position) {
                    helper.text(R.id.lock_log_result, (String) item.get("result"));
                    HashMap<String, Object> scene = (HashMap<String, Object>)item.get("scene");
                    // A missing scene counts as no warning; a positive isWarring paints the
                    // warning colour and otherwise canClick picks white or green, the same rule
                    // showTip uses for the tip text.
                    int isWarring = scene == null ? 0 : Utils.castToInt(scene.get("isWarring"));
                    if (isWarring > 0) {
                        helper.textColorId(R.id.lock_log_result, R.color.warringColor);
                    } else {
                        if (!Utils.castToBoolean(item.get("canClick"))) {
                            helper.textColorId(R.id.lock_log_result, R.color.colorWhite);
                        } else {
                            helper.textColorId(R.id.lock_log_result, R.color.fontGreenColor);
                        }
                    }

                }

                @Override
                protected void afterCreateViewHolder(View itemView, int viewType) {

                }
            };
            lockLogAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only entries with a truthy canClick open a scene, because jumpScene returns
                    // early for the rest.
                    HashMap<String, Object> log = (HashMap<String, Object>) lockLogAdapter.getItem(position);
                    jumpScene(log);
                }
            });
            lockLogRecy.setAdapter(lockLogAdapter);
        } else {
            lockLogAdapter.refresh(showLogs);
        }
    }

    @Override
    public void onClick(View view) {
        // Ids not listed here are ignored.
        switch(view.getId()) {
            case R.id.can_run_background:
                AppUtils.toConfigApp(ControlActivity.this);
                break;
            case R.id.add_new_scene:
                Intent intent = new Intent(this, SceneActivity.class);
                // Starts SceneActivity without a uuid, so unless the result brings one back
                // onActivityResult returns before touching the log.
                jumpScene(intent);
                break;
        }
    }

    private Animator getAppearingAnimation() {
        AnimatorSet set = new AnimatorSet();
        //只改透明度
        set.playTogether(
                ObjectAnimator.ofFloat(null, "Alpha", 0f, 1f)
        );

        return set;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void setStatue(int isLock) {
        // 1 sets LOCKED, while 0 and -1 set UNLOCKED. Any other value leaves the view
        // unchanged but still cancels the pending timeout.
        if (isLock == 1) {
            if (circleProgressView != null) {
                circleProgressView.setStatus(CircleProgressView.LOCKED);
            }
        } else if (isLock == 0 || isLock == -1) {
            if (circleProgressView != null) {
                circleProgressView.setStatus(CircleProgressView.UNLOCKED);
            }
        }

        // Removing every pending cancelLock post ends the five-second wait started by runLock,
        // runUnLock or a lock request, so the fallback cannot overwrite this newer state.
        if (cancelLock != null) {
            handler.removeCallbacks(cancelLock);
        }
    }

    private void showTip(String tip, final HashMap<String, Object> result) {

        // Returns quietly until initParams has looked the tip layout up, since lock results can
        // arrive before the delayed init.
        if (lockTipLayout == null) { return; }
        // An empty tip hides the layout with INVISIBLE, keeping its space in the layout; any other
        // text shows it again.
        if (!"".equals(tip)) {
            if (lockTipLayout.getVisibility() == View.INVISIBLE) {
                lockTipLayout.setVisibility(View.VISIBLE);
            }
            tipTxt.next();
            setTipTxt(tip);
            // result is read without a null check, so callers must pass the map behind the tip;
            // both callers pass a non-null log or notice entry.
            HashMap<String, Object> scene = (HashMap<String, Object>)result.get("scene");
            int isWarring = scene != null ? Utils.castToInt(scene.get("isWarring")) : 0;

            if (isWarring > 0) {
                ((TextView)tipTxt.getCurrentView()).setTextColor(getResources().getColor(R.color.warringColor));
            } else {

                if (!Utils.castToBoolean(result.get("canClick"))) {
                    ((TextView)(tipTxt.getCurrentView())).setTextColor(getResources().getColor(R.color.colorWhite));
                } else {
                    ((TextView)(tipTxt.getCurrentView())).setTextColor(getResources().getColor(R.color.fontGreenColor));
                }
            }
            // The listener is replaced on each call, so tapping the tip always opens the scene of
            // the latest shown result.
            tipTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    jumpScene(result);
                }
            });
        } else {
            lockTipLayout.setVisibility(View.INVISIBLE);
        }

    }

    private void refreshLog() {
        // When the service is disconnected and its reconnect count has reached the maximum, the
        // disconnect tip replaces any log text and the method stops.
        if (blueWrapper != null && blueWrapper.bluetoothLeService.getmConnectionState() == BluetoothProfile.STATE_DISCONNECTED && blueWrapper.bluetoothLeService.getConnectCount() >= blueWrapper.bluetoothLeService.getMaxConnectCount()) {
            showDisconnectTip();
            return;
        }

        App app = App.getAppInstance();
        if (app == null || tipTxt == null) { return; }
        List<HashMap<String, Object>> logList = app.getLogList();
        String tip;
        if (logList != null && logList.size() > 0) {
            // The last list entry is the newest one, and its result text becomes the tip.
            HashMap<String, Object> result = logList.get(logList.size() - 1);
            tip = (String)result.get("result");
            showTip(tip, result);
            if (lockLogAdapter != null) {
                // The log page is refreshed only while it is the current page; otherwise
                // loadLockLog rebuilds it on next selection.
                if (controlViewPager.getCurrentItem() == 2) {
                    lockLogAdapter.refresh(reverseLockList());
                }
            }
        } else {
            // Only empty strings count as missing here; a null address from an intent without the
            // extra falls through to the startup tip.
            if ("".equals(Sid) || "".equals(mDeviceAddress)) {
                setTipTxt("设备未连接");
            } else {
                // Picks a uniform index in [0, length-1]; with 5 tips and a random value of 0.99,
                // floor(4.95) gives 4.
                int randomInt = (int) Math.floor(Math.random() * MyProfile.STARTUP_TIP.length);
                tip = MyProfile.STARTUP_TIP[randomInt] + "\n场景识别中...";
                setTipTxt(tip);
            }
        }

    }

    private void setWhiteTipTxt(String tip) {
        // Sets the text first so the white colour lands on the view the AutoTextView reports as
        // current after the update.
        setTipTxt(tip);
        ((TextView)(tipTxt.getCurrentView())).setTextColor(getResources().getColor(R.color.colorWhite));
    }

    private void setTipTxt(String tip) {
        tipTxt.setText(tip);
    }

    private void jumpScene(HashMap<String, Object> result) {
        // Entries without a truthy canClick are ignored, so plain status results never open the
        // scene screen.
        if (result == null || !Utils.castToBoolean(result.get("canClick"))) { return; }
        Map scene = (Map) result.get("scene");
        Intent intent = new Intent(getApplicationContext(), SceneActivity.class);
        // The scene map travels as a SerializableMap under "map", with the entry's uuid beside it;
        // onActivityResult reads the same keys when the scene screen returns.
        SerializableMap sm=new SerializableMap();
        sm.setMap(scene);
        Bundle bundle=new Bundle();
        bundle.putSerializable("map", sm);
        intent.putExtras(bundle);
        intent.putExtra("uuid", (String)result.get("uuid"));
        jumpScene(intent);
    }

    private void jumpScene(Intent intent) {
        startActivityForResult(intent, SCENE_REQUEST);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void runLeft(String str) {
        // Left and right commands also need lock.isLedConnect(); the suffix tells the device the
        // flash kind, short clicks sending _FLASH1 and long clicks _FLASH2.
        if (checkClick() && lock.isLedConnect()) {
            lock.left(blueWrapper.bluetoothLeService, str);
        }
    }

    private boolean checkClick() {
        return checkClick(1000);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private boolean checkClick(long interval) {
        // Not logged in shows the login tip and refuses; while the view shows not connected or
        // connecting, taps are refused silently.
        if ("".equals(Sid)) {
            TipViewGroup.showLoginTip(this);
            return false;
        }
        if (circleProgressView.getStatus() == CircleProgressView.UN_CONNECT || circleProgressView.getStatus() == CircleProgressView.ON_CONNECT ) {
            return false;
        }
        long nowTime = SystemClock.elapsedRealtime();

        // lastClickTime is shared by all buttons and updated only when a tap passes. With interval
        // 1000, a tap at 10000 ms passes, one at 10800 fails since 800 is not above 1000, and one
        // at 11001 passes.
        if (nowTime - lastClickTime > interval) {
            lastClickTime = nowTime;
            return true;
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void runRight(String str) {
        if (checkClick() && lock.isLedConnect()) {
            lock.right(blueWrapper.bluetoothLeService, str);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void runStop(String str) {
        if (!checkClick()) { return; }
        lock.stop(blueWrapper.bluetoothLeService, str);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void autoLock(boolean isLock) {
        // Lock and unlock use a longer 1500 ms gap than other buttons.
        if (!checkClick(1500)) { return; }
        // 正在等待
        if (circleProgressView.getStatus() == CircleProgressView.ON_CONNECT) {
            return;
        }
        if (isLock) {
            runLock();
        } else {
            runUnLock();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void runUnLock() {
        // Starts the fallback only when Lock reports the command as sent; a lock-state reply
        // within five seconds cancels it through setStatue.
        if (lock.unlock(blueWrapper.bluetoothLeService, MyProfile.LockProfile.MANUAL_LOCK)) {
            handler.postDelayed(cancelLock, 5000);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void runLock() {
        if (lock.lock(blueWrapper.bluetoothLeService, MyProfile.LockProfile.MANUAL_LOCK)) {
            handler.postDelayed(cancelLock, 5000);
        }
    }

    @SuppressLint("Range")
    private void closeValueAnimator() {
        // Guards only for the delayed init; ledUrgentTxt is looked up in the same initParams step
        // as ledWrTxt.
        if (ledWrTxt != null) {
            ledWrTxt.setAlpha(255);
            ledUrgentTxt.setAlpha(255);
        }
        valueAnimator.cancel();
    }

    private void startLight() {
        // The animator repeats without end, so the LED texts keep pulsing until closeLight or
        // onDestroy cancels it.
        valueAnimator.start();
        circleProgressView.refresh();
    }

    private void closeLight() {
        closeValueAnimator();
        circleProgressView.refresh();
    }

    /**
     * Index of the highlighted navigation dot; it starts at 1 to match the pager's opening item.
     */
    private int lastPosition = 1;

    // 取消等待
    private Runnable cancelLock = new Runnable() {
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @Override
        public void run() {
            // Sets the view from App's stored lock flag rather than from any reply, then clears
            // its own pending copies through setStatue.
            setStatue(App.getAppInstance().getIsLock());
        }
    };

    private void disConnectBlue() {
        // Shows the disconnected state on the view and a top-of-screen notice; called once
        // reconnect attempts are used up.
        circleProgressView.setStatus(CircleProgressView.UN_CONNECT);
        common.T.showOnTop(ControlActivity.this, getText(R.string.blue_disconnect), true);
    }

    /**
     * True from service discovery until the next disconnect.
     */
    private boolean initService = false;

    private void initReceiverListener() {
        BluetoothLeService bluetoothLeService = BluetoothLeService.getInstance();
        // Listeners from the previous resume are cleared first, as onPause also does, so repeated
        // resumes do not stack handlers.
        clearReceiverListener();

        bluetoothLeService.addDisConnectListener(new ReceiverListener() {
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public void runReceiver(Context context, Intent intent) {
                // While reconnect attempts remain the view shows connecting. Once they are used up
                // it shows disconnected. Before the delayed setup there is no view to show it.
                if (blueWrapper == null) return;
                if (blueWrapper.bluetoothLeService.getConnectCount() < blueWrapper.bluetoothLeService.getMaxConnectCount()) {
                    circleProgressView.setStatus(CircleProgressView.ON_CONNECT);
                } else {
                    disConnectBlue();
                }
                // Marks the service as needing discovery again before it counts as ready.
                initService = false;
            }
        });

        bluetoothLeService.addLockResultListener(new ReceiverListener() {
            @Override
            public void runReceiver(Context context, Intent intent) {
                // A notice result shows the first entry of App's notice list, prepends it to the
                // notice page if that list was built, and shows its title as the tip; every other
                // result re-reads the lock log through refreshLog.
                if (intent != null && "notify".equals(intent.getStringExtra("listener"))) {
                    HashMap<String, Object> notify = App.getAppInstance().getNotifyList().get(0);
                    if (notify == null) { return; }
                    if (null != aclListAdapter) {
                        aclListAdapter.loadMore(notify, 0);
                    }
                    showTip((String) notify.get("title"), notify);
                } else {
                    refreshLog();
                }
            }
        });

        bluetoothLeService.addDataListener(new ReceiverListener() {
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public void runReceiver(Context context, Intent intent) {
                // Each payload ends with a newline, which the cases and patterns below include in
                // their literals.
                String data = intent.getStringExtra("ble.EXTRA_DATA");
                if (testScene != null) {
                    testScene.writeLog(data);
                }
                App app = App.getAppInstance();
                switch (data) {
                    case "CMD_LOCKED\n":
                    case "INF_LOCKED_OFFOFF\n":
                    case "INF_LOCKED_ONON\n":
                    case "CMD_UNLOCKED\n":
                    case "INF_LOCKED_OFFON\n":
                    case "INF_LOCKED_ONOFF\n":
                    case "INF_LOCKREQ_ON\n":
                    case "INF_LOCKREQ_OFF\n":
                        // Every lock-state message sets the view from App's lock flag, not from
                        // the message text; a lock-request-off message while Lock reports locking
                        // first records a lock error as the newest result.
                        if ("INF_LOCKREQ_OFF\n".equals(data) && lock.isLocking()) {
                            app.setWarringResult(getText(R.string.icon_warring) + " " +getText(R.string.lock_error).toString());
                        }
                        setStatue(app.getIsLock());
                        break;
                    case "CMD_LOCK\n":
                        // Command echoes for lock and unlock start the view's own lock or unlock
                        // display.
                        circleProgressView.sendLock();
                        break;
                    case "CMD_UNLOCK\n":
                        circleProgressView.sendUnLock();
                        break;
                    case "ERROR1\n":
                    case "ERROR2\n":
                        // Both error codes add a lock error result with the warning icon, which
                        // the lock-result listener then shows.
                        app.setWarringResult(getText(R.string.icon_warring) + " " +getText(R.string.lock_error).toString());
                        break;
                    case "INF_CHARGE_ON\n":
                    case "INF_CHARGE_OFF\n":
                        circleProgressView.refresh();
                        break;
                    case "CMD_BEEP_2\n":
                        circleProgressView.refresh();
                        break;
                    case "INF_LED_ON\n":
                    case "INF_LED_OFF\n":
                        break;
                    case "TRG_LED_ON\n":
                    case "TRG_LED_OFF\n":
                        break;
                    default:
                        break;
                }
                if (data != null) {
                    // The checks below use contains on the whole payload and run after the switch,
                    // so a message handled above can still trigger them.
                    if (data.contains("TRG_CHARGE_ON\n") || data.contains("TRG_CHARGE_OFF\n")) {
                        circleProgressView.refresh();
                    }

                    // A lock request or state query also starts the five-second fallback, which a
                    // later lock-state message cancels.
                    if (data.contains("CMD_LOCKREQ\n") || data.contains("QRY_LOCKED")) {
                        handler.postDelayed(cancelLock, 5000);
                    }

                    if (data.contains("CMD_LOCKREQ\n")) {  // 安全模式
                        HashMap<String, Object> scene = app.getCurrentSafe();
                        // No current safe scene counts as isSafe 0, which shows nothing.
                        int isSafe = scene != null ? Utils.castToInt(scene.get("isSafe")) : 0;
                        if (isSafe != 0) {
                            setWhiteTipTxt("安全场景下拉链保持开锁状态，如需上锁请点击\"锁定\"按钮");
                        }
                    }

                    // 是否要更新音量
                    if (data.matches("CMD_VOLUMN_[\\d]{1}\n")) {
                        // matches needs the whole payload to fit, e.g. "CMD_VOLUMN_2\n" matches
                        // but "CMD_VOLUMN_12\n" does not; the icon comes from the stored VOICE
                        // preference, not from the digit.
                        changeVoice();
                    }

                    // 是否在警告模式和呼吸状态
                    if (circleProgressView.getStatus() != COMING
                            && circleProgressView.getStatus() != WARING) {
                        // These checks read the view's status code, not the status field, so
                        // steady LED commands are ignored while the view is breathing or warning.
                        if (data.contains("CMD_LEDL_ON")) {  // 左灯亮
                            status = LED_L;
                            startLight();
                        } else if (data.contains("CMD_LEDR_ON")) { // 右灯亮
                            status = LED_R;
                            startLight();
                        } else if (data.contains("CMD_LEDB_ON")) { // 双灯亮
                            status = LED_B;
                            startLight();
                        }
                    }

                    // The pattern allows any single character after CMD_LED, so "CMD_LEDL_OFF\n",
                    // "CMD_LEDR_OFF\n" and "CMD_LEDB_OFF\n" all reset status to NONE and stop the
                    // pulsing.
                    if (data.contains("FLASHOFF\n") || data.matches("CMD_LED[\\s\\S]{1}_OFF\n") || data.contains("COM_LEDA_OFF\n")) { // 灯灭
                        status = NONE;
                        closeLight();
                    } else if (data.contains("CMD_LED_BREATH")) { // 正在猎捕
                        status = COMING;
                        startLight();
                    } else if (data.contains("CMD_LED_WARNING")) { // 警告
                        status = WARING;
                        startLight();
                    } else if (data.contains("_FLASH1\n") || data.contains("_FLASH2\n")) {
                        // Flashes do not override breathing or warning; the pending auto-close is
                        // removed so it cannot end that state.
                        if (circleProgressView.getStatus() == COMING ||  circleProgressView.getStatus() == WARING) {
                            handler.removeCallbacks(runnable);
                            return;
                        }
                        if (data.contains("CMD_LEDL")) {
                            status = LED_L;
                        } else if (data.contains("CMD_LEDB")) {
                            status = LED_B;
                        } else if (data.contains("CMD_LEDR")) {
                            status = LED_R;
                        }
                        startLight();
                        // Only a _FLASH1 message schedules the ten-second auto-close; a _FLASH2
                        // flash keeps pulsing until an off message arrives.
                        if (data.contains("_FLASH1\n")) {
                            delayShowState();
                        }
                    } else if (data.contains("INF_BAT_")) {
                        // 改变电量
                        int progress = app.getBattery();
                        // The level comes from App's stored battery value, not from this message.
                        setBattery(progress);
                    }
                }
            }
        });
        bluetoothLeService.addDiscoveredListener(new ReceiverListener() {
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public void runReceiver(Context context, Intent intent) {
                // blueWrapper is read without a null check, so this relies on initParams having
                // run before the service reports discovery.
                int connectCount = blueWrapper.bluetoothLeService.getConnectCount();
                // A count above zero adds a connect notice. The lock state, battery, LED and
                // charge state are then queried, and the scene decision asked for on open, which
                // needs the link, is made now.
                if (connectCount > 0) {
                    App.getAppInstance().addNotify(getText(R.string.blue_connect).toString());
                }
                initService = true;
                getLockInfo();
                requestSceneByCreate();
            }
        });
    }

    /**
     * Codes for the status field; only COMING and WARING change alpha in the animator listener,
     * the LED codes just keep the animator running.
     */
    private int NONE = 0, LED_L = 3, LED_R = 4, LED_B = 5, WARING = 17, COMING = 16;

    /**
     * Written by the data listener and read by the animator's delayed update runnables.
     */
    private int status = 0;

    /**
     * Scheduled by delayShowState to stop the flash display; removed when a flash arrives during
     * breathing or warning.
     */
    private Runnable runnable = new Runnable() {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void run() {
            closeLight();
        }
    };

    private void changeVoice() {
        // Preference values 1, 2 and 3 map to mute, small and large icons; any other value leaves
        // the icon as it was.
        int voice = (Integer) SPUtils.get(ControlActivity.this, "VOICE", 1);
        if (voice == 1) {
            voiceIcon.setText(R.string.icon_mute);
        } else if (voice == 2) {
            voiceIcon.setText(R.string.icon_smallVoice);
        } else if (voice == 3) {
            voiceIcon.setText(R.string.icon_largeVoice);
        }
    }

    private void delayShowState() {
        // Removing before posting keeps at most one pending close, so each new _FLASH1 restarts
        // the window; flashes at 0 s and 4 s close the light at 14 s.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 10000);
    }

    private void setBattery(int progress) {
        if (circleProgressView != null) {
            circleProgressView.setProgress(progress);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void initNotifyRecycler(int position) {
        // The list comes from User's stored notices; once the adapter exists, later selections
        // only refresh it.
        final ArrayList<HashMap<String, Object>> notifyList = User.getNotifyList(this);
        if (aclListAdapter != null) {
            aclListAdapter.refresh(notifyList);
            return;
        }

        // The child is used only for its Context; the recycler itself is found by id.
        View view = controlViewPager.getChildAt(position);
        final Context context = view.getContext();
        notifyRecycler = (RecyclerView)findViewById(R.id.notification_recycler);
        RecyclerItem.setRecyclerVariable(context, notifyRecycler, true, 0, false);

        aclListAdapter = new BaseRecyclerAdapter<HashMap<String, Object>>(notifyList, R.layout.lock_log_item) {
            @Override
            protected void onBindViewHolder(SmartViewHolder helper, HashMap<String, Object> item, int position) {
                helper.text(R.id.lock_log_result, (String) item.get("title"));

                // Permission-request notices are green and all others white.
                if ("requestAcl".equals(item.get("type"))) {
                    helper.textColorId(R.id.lock_log_result, R.color.fontGreenColor);
                } else {
                    helper.textColorId(R.id.lock_log_result, R.color.colorWhite);
                }
            }

            @Override
            protected void afterCreateViewHolder(View itemView, int viewType) {

            }
        };
        final Activity activity = this;
        aclListAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, Object> item = (HashMap<String, Object>)aclListAdapter.getItem(position);
                if (item == null) { return; }

                // Only permission-request notices react: a location opens an Intent with that
                // action, a service entry either requests the stored key or opens the app's
                // settings page, and a clickable background-run key opens the app configuration.
                if ("requestAcl".equals(item.get("type"))) {
                    if (item.get("location") != null) {
                        Intent intent = new Intent((String)item.get("location"));
                        startActivity(intent);
                    } else if (item.get("service") != null) {
                        // Asks for the permission directly only on the one system name the code
                        // checks; on other systems it opens the app's detail settings instead.
                        if ("EMUI".equals(App.getName())) {
                            final String key = (String)item.get("key");
                            Acl.requestAcl(activity, new String[]{key});
                        } else {
                            Intent intent = AppUtils.getAppDetailSettingIntent(activity);
                            startActivity(intent);
                        }
                    } else if (Utils.castToBoolean(item.get("canClick")) && "RUN_BACKGROUND_PERMISSION".equals(item.get("key"))) {
                        AppUtils.toConfigApp(context);
                    }
                }
            }
        });
        notifyRecycler.setAdapter(aclListAdapter);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void openSetSafe() {
        autoSetSafe(0);
    }

    private void autoSetSafe(int action) {
        // Stores the mode value and redraws the centre button from it right away.
        SPUtils.put(ControlActivity.this, "USE_SAFE", action);
        changeSafe();
    }

    private void changeSafe() {
        if (controlWayPng == null) { return; }
        // Defaults to 1 when nothing is stored: 1 gives the gray background, any other value the
        // green one.
        int useSafe = (Integer) SPUtils.get(ControlActivity.this, "USE_SAFE", 1);
        if (useSafe == 1) {
            controlWayPng.setBackgroundResource(R.drawable.circle_gray_p);
        } else {
            controlWayPng.setBackgroundResource(R.drawable.circle_green_p);
        }
    }


    private void closeSetSafe() {
        autoSetSafe(1);
    }

    private String getDeviceLocationHref(String address) {
        // Builds the location link with a fixed label and the device name received from the intent
        // or the last activity result.
        return AppUtils.getLbsHref(address, "智游包位置", this.mDeviceName);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void initParams() {
        Intent intent = getIntent();
        // Must run before initEvent and initModule, which use the views and objects assigned here.
        lock = Lock.getLockInstance(this);
        mDeviceAddress = intent.getStringExtra("deviceAddress");
        mDeviceName = intent.getStringExtra("deviceName");
        Sid = (String) SPUtils.get(this, "ID", "");
        blueWrapper = new BlueWrapper(this);
        bridgeWebView = (BridgeWebView)findViewById(R.id.control_webview);
        dm = ScreenUtils.getScreen(ControlActivity.this);
        circleProgressView = (CircleProgressView)findViewById(R.id.batteryProgress);
        controlBottomLayout = (LinearLayout)findViewById(R.id.control_bottom_layout); // 底部颜色框
        controlWayPng = (LinearLayout)findViewById(R.id.control_way_png); // 正中心按钮
        controlLockLayout = (LinearLayout)findViewById(R.id.control_lock_layout); // 锁定按钮
        controlUnLockLayout = (LinearLayout)findViewById(R.id.control_unlock_layout); // 未锁定按钮
        controlVoiceLayout = (LinearLayout)findViewById(R.id.control_voice_layout);
        controlLightLayout = (LinearLayout)findViewById(R.id.control_light_layout);
        controlSettingLayout = (LinearLayout)findViewById(R.id.account_layout);
        voiceIcon = (TextView)findViewById(R.id.voice_icon); // 修改音量样式变化
        ledWrTxt = (TextView)findViewById(R.id.control_wr_layout);
        ledUrgentTxt = (TextView)findViewById(R.id.control_urgent_layout);
        pageNavigation = (LinearLayout)findViewById(R.id.pageNavigation);
        canRunBackGround = (TextView)findViewById(R.id.can_run_background);
        addNewScene = (TextView)findViewById(R.id.add_new_scene);
        tipTxt = (AutoTextView)findViewById(R.id.lock_tip);
        lockTipLayout = (LinearLayout)findViewById(R.id.lock_tip_layout);
        webViewTool = WebViewTool.getWebViewToolInstance();
        webViewTool.initWebView(bridgeWebView, this);

        // One cycle goes 1 to 0 to 1 in 1000 ms and repeats forever, so a pulsing text fades out
        // and back in each second.
        valueAnimator = ValueAnimator.ofFloat(1, 0, 1);
        valueAnimator.setDuration(1000);
        valueAnimator.setRepeatCount(-1);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator updateValueAnimator) {
                // Each frame posts a runnable one second later that reads the animator's value
                // when it runs and applies it only to the text matching status: ledWrTxt for
                // COMING, ledUrgentTxt for WARING.
                ledWrTxt.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        float value = (float) updateValueAnimator.getAnimatedValue();
                        if (status == COMING) {
                            ledWrTxt.setAlpha(value);
                        }
                        if (status == WARING) {
                            ledUrgentTxt.setAlpha(value);
                        }
                    }
                }, 1000);
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private View.OnClickListener hxClick = new View.OnClickListener() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onClick(View view) {
            // Uses the standard one-second throttle before sending through the service.
            if (!checkClick()) { return; }
            lock.hx(blueWrapper.bluetoothLeService);
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private View.OnClickListener urgentClick = new View.OnClickListener() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onClick(View view) {
            if (!checkClick()) { return; }
            lock.urgent(blueWrapper.bluetoothLeService);
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private View.OnLongClickListener leftLongControlClick = new View.OnLongClickListener() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so the short-click listener on the same view
            // does not also fire.
            runLeft("_FLASH2");
            return true;
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private View.OnClickListener leftControlClick = new View.OnClickListener() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onClick(View view) {
            runLeft("_FLASH1");
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private View.OnClickListener rightControlClick = new View.OnClickListener() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onClick(View view) {
            runRight("_FLASH1");
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private View.OnLongClickListener rightLongControlClick = new View.OnLongClickListener() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public boolean onLongClick(View v) {
            runRight("_FLASH2");
            return true;
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private View.OnClickListener stopControlClick = new View.OnClickListener() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onClick(View view) {
            // Stop skips the LED-connection check that left and right use, and needs only the
            // throttle.
            runStop("_ON");
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private View.OnLongClickListener stopLongControlClick = new View.OnLongClickListener() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public boolean onLongClick(View v) {
            runStop("_FLASH2");
            return true;
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Gray while pressed, transparent again on release.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.setBackgroundColor(getResources().getColor(R.color.gray));
                    break;
                case MotionEvent.ACTION_UP:
                    view.setBackgroundColor(Color.argb(0, 0, 0, 0));
                    break;
            }
            // Returns false so the click listeners on the same views still receive the events.
            return false;
        }
    };

    private void initEvent() {

        // Pressed feedback is shared by the five bottom buttons through one listener.
        controlLockLayout.setOnTouchListener(touchListener);
        controlUnLockLayout.setOnTouchListener(touchListener);
        controlSettingLayout.setOnTouchListener(touchListener);
        controlVoiceLayout.setOnTouchListener(touchListener);
        controlLightLayout.setOnTouchListener(touchListener);
        controlLockLayout.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public void onClick(View v) {
                autoLock(true);
            }
        });

        controlUnLockLayout.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public void onClick(View v) {
                autoLock(false);
            }
        });


        final Activity activity = this;
        controlSettingLayout.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View view) {

                if ("".equals(Sid)) {
                    TipViewGroup.showLoginTip(activity);
                    return;
                }
                startConfigActivity(ConfigActivity.GENERAL_FRAGMENT);
            }
        });

        controlWayPng.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View view) {
                if ("".equals(Sid)) {
                    TipViewGroup.showLoginTip(activity);
                    return;
                }

                // When the stored mode is 0, the tip dialog is shown and 1 is written only when it
                // reports completion; any other stored value is switched to 0 immediately.
                int useSafe = (Integer) SPUtils.get(activity, "USE_SAFE", 1);
                if (useSafe == 0) {
                    TipViewGroup.showSafeTip(activity, new HttpRequestApi.CallBack() {
                        @Override
                        public void onRequestComplete(Object result) {
                            autoSetSafe(1);
                        }
                    });
                } else {
                    autoSetSafe(0);
                }
            }
        });

        controlLightLayout.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public void onClick(View v) {
                if (!checkClick()) { return; }
                // Hiding the LED texts also turns the LED off when Lock reports state 1; showing
                // them only changes visibility.
                if (ledWrTxt.getVisibility() == View.VISIBLE) {
                    ledWrTxt.setVisibility(View.INVISIBLE);
                    ledUrgentTxt.setVisibility(View.INVISIBLE);
                    if (lock.getLed().getLedState() == 1) {
                        lock.autoLed(blueWrapper.bluetoothLeService, lock.getLed().getLedType(), "");
                    }
                } else {
                    // Clearing the throttle lets the next LED tap go through at once instead of
                    // waiting out the gap from this tap.
                    lastClickTime = 0;
                    ledWrTxt.setVisibility(View.VISIBLE);
                    ledUrgentTxt.setVisibility(View.VISIBLE);
                }
            }
        });
        ledWrTxt.setOnClickListener(hxClick);
        ledUrgentTxt.setOnClickListener(urgentClick);
        controlVoiceLayout.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public void onClick(View view) {
                if (!checkClick()) { return; }
                // Muted switches to large volume when the user is indoor state 0 and small
                // otherwise; any other stored volume goes to mute, so taps alternate between mute
                // and sound.
                int voice = (Integer) SPUtils.get(activity, "VOICE", 1);
                if (voice == 1) {
                    int indoorState = App.getAppInstance().getLocation().getUserIndoorState();
                    if (indoorState == 0) {
                        lock.setLargeVoice(activity, blueWrapper.bluetoothLeService, true);
                    } else {
                        lock.setSmallVoice(activity, blueWrapper.bluetoothLeService, true);
                    }

                } else {
                    lock.setMuteVoice(activity, blueWrapper.bluetoothLeService);
                }
            }
        });

        circleProgressView.setTouchListener(new TouchListener() {
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public void onClickDown(float x, float y, String tag) {
                switch (tag) {
                    case "lock":
                        int status = circleProgressView.getStatus();
                        // Touching the lock area acts only while the view shows disconnected,
                        // making it a tap-to-reconnect control.
                        if (status != CircleProgressView.UN_CONNECT) { return; }
                        connectDevice();
                        break;
                }
            }
        });


        canRunBackGround.setOnClickListener(this);
        addNewScene.setOnClickListener(this);
    }

    /**
     * Elapsed realtime in ms of the last tap that passed checkClick; 0 lets the first tap pass.
     */
    private long lastClickTime = 0;

    private void startConfigActivity(int page) {
        Intent intent = new Intent(this, ConfigActivity.class);
        intent.putExtra("page", page);
        // Request code 1 is not matched in onActivityResult, which for it only reloads the stored
        // device address and name.
        startActivityForResult(intent, 1);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Shown once: the flag is removed right after the tip, so later focus changes skip it.
        if (((int) SPUtils.get(this, "SHOW_NEW_ACCOUNT_TIP", 0)) == 1) {
            TipViewGroup.showNewAccount(this);
            SPUtils.remove(this, "SHOW_NEW_ACCOUNT_TIP");
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void initModule() {
        LinearLayout.LayoutParams circleParams = (LinearLayout.LayoutParams)circleProgressView.getLayoutParams();
        // With width 1080 px and density 3, interval is 24 and minWidth is 1080 - 180 = 900, so
        // the pager height is 900 + 192 = 1092, innerWidth 876, the tip 852 by 140 (900 * 0.156 =
        // 140.4).
        int interval = Math.round(8 * dm.density);
        int minWidth = (int)(dm.widthPixels - 60 * dm.density);
        circleParams.width = minWidth;
        circleParams.height = minWidth;
        circleParams.setMargins(interval, 0, interval, 0);
        circleProgressView.setLayoutParams(circleParams);
        LinearLayout.LayoutParams mParams = (LinearLayout.LayoutParams)controlViewPager.getLayoutParams();
        mParams.height = (int)(minWidth + 64*dm.density);
        controlViewPager.setLayoutParams(mParams);
        final int innerWidth = minWidth - interval;

        final LinearLayout lockLogList = (LinearLayout)findViewById(R.id.lock_log_list_layout);
        LinearLayout.LayoutParams lockLogParams = (LinearLayout.LayoutParams)lockLogList.getLayoutParams();
        lockLogParams.width = minWidth;
        lockLogParams.height = innerWidth;
        lockLogList.setLayoutParams(lockLogParams);

        final LinearLayout notifyLayout = (LinearLayout)findViewById(R.id.notify_list_layout);
        LinearLayout.LayoutParams notifyParams = (LinearLayout.LayoutParams)notifyLayout.getLayoutParams();
        notifyParams.width = minWidth;
        notifyParams.height = innerWidth;
        notifyLayout.setLayoutParams(notifyParams);

        final LinearLayout secondBottomLayout = (LinearLayout)findViewById(R.id.second_bottom_layout);
        LinearLayout.LayoutParams secondBottomParams = (LinearLayout.LayoutParams)secondBottomLayout.getLayoutParams();
        secondBottomParams.width = innerWidth;
        secondBottomLayout.setLayoutParams(secondBottomParams);

        final LinearLayout thirdBottomLayout = (LinearLayout)findViewById(R.id.third_bottom_layout);
        LinearLayout.LayoutParams thirdBottomParams = (LinearLayout.LayoutParams)thirdBottomLayout.getLayoutParams();
        thirdBottomParams.width = innerWidth;
        thirdBottomLayout.setLayoutParams(thirdBottomParams);

        lockTipLayout = (LinearLayout)findViewById(R.id.lock_tip_layout);
        LinearLayout.LayoutParams lockTipParams = (LinearLayout.LayoutParams)lockTipLayout.getLayoutParams();
        lockTipParams.width = minWidth - (interval * 2);
        lockTipParams.height = (int)(minWidth*0.156);
        lockTipLayout.setLayoutParams(lockTipParams);

        FrameLayout.LayoutParams bottomLayoutParams = (FrameLayout.LayoutParams)controlBottomLayout.getLayoutParams();
        // The bottom bar takes the screen height left after the pager and 144 dp; with height 1920
        // px and the numbers above, 1920 - 1092 - 432 = 396.
        bottomLayoutParams.height = (int)(dm.heightPixels - mParams.height - (40+64+40)*dm.density);
        controlBottomLayout.setLayoutParams(bottomLayoutParams);
        FrameLayout.LayoutParams controlWayPngParams = (FrameLayout.LayoutParams)controlWayPng.getLayoutParams();
        // The centre button is a square a third of the screen wide, lifted by half the bar height;
        // 396 gives 198 and width 1080 gives 360.
        controlWayPngParams.bottomMargin = bottomLayoutParams.height / 2;
        controlWayPngParams.width = dm.widthPixels / 3;
        controlWayPngParams.height = dm.widthPixels / 3;
        controlWayPng.setLayoutParams(controlWayPngParams);

        FrameLayout.LayoutParams urgentParams = (FrameLayout.LayoutParams)ledUrgentTxt.getLayoutParams();
        // Both LED texts sit 4 dp below the bar's top edge; with 396 and density 3 the margin is
        // 384.
        urgentParams.bottomMargin = (int)(bottomLayoutParams.height - (2*2)*dm.density);
        ledUrgentTxt.setLayoutParams(urgentParams);

        FrameLayout.LayoutParams txtParams = (FrameLayout.LayoutParams)ledWrTxt.getLayoutParams();
        txtParams.bottomMargin = urgentParams.bottomMargin;
        ledWrTxt.setLayoutParams(txtParams);

        // Draws the stored mode and volume and the current tip once sizes are set.
        changeSafe();
        changeVoice();
        tipTxt.next();

        refreshLog();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void getLockInfo() {
        // Asks the device for lock state, battery, LED and charge; the replies arrive through the
        // data listener and update the view.
        blueWrapper.bluetoothLeService.writeCharacteristic("QRY_LOCKED");
        blueWrapper.bluetoothLeService.writeCharacteristic("QRY_BAT");
        blueWrapper.bluetoothLeService.writeCharacteristic("QRY_LED");
        blueWrapper.bluetoothLeService.writeCharacteristic("QRY_CHARGE");

        // On first use, with no volume stored, small volume is set as the default.
        if (!SPUtils.contains(this, "VOICE")) {
            lock.setSmallVoice(this, blueWrapper.bluetoothLeService);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void connectDevice() {
        // 2 表示已连接
        if (blueWrapper.bluetoothLeService.getmConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            // Already connected: the view shows connecting and the state is queried after 500 ms;
            // the lock-state reply then replaces the connecting state.
            circleProgressView.setStatus(CircleProgressView.ON_CONNECT);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getLockInfo();
                }
            }, 500);
            return;
        }
        // Without an address there is nothing to connect to, so the disconnected tip is shown
        // instead.
        if (mDeviceAddress == null || "".equals(mDeviceAddress)) {
            showDisconnectTip();
            return ;
        }

        // Connecting is shown until the discovery listener queries the device or the disconnect
        // listener reports failure.
        circleProgressView.setStatus(CircleProgressView.ON_CONNECT);
        blueWrapper.connect(mDeviceAddress);
    }

    private void showDisconnectTip() {
        circleProgressView.setStatus(CircleProgressView.UN_CONNECT);
        setWhiteTipTxt(getText(R.string.blue_disconnect).toString());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void initView() {
        // Order matters: views are looked up, then listeners attached, then sized, before any
        // connection starts.
        initedView = true;
        initParams();
        initEvent();
        initModule();
        // Does nothing unless the service is already connected; a fresh connection asks for the
        // scene from the discovery listener instead.
        requestSceneByCreate();

        if (!"".equals(Sid)) {
            connectDevice();
        } else {
            circleProgressView.setStatus(CircleProgressView.UN_CONNECT);
        }
    }

    private void clearReceiverListener() {
        BluetoothLeService bluetoothLeService = BluetoothLeService.getInstance();
        if (bluetoothLeService == null) { return; }
        // Does nothing when the service has no instance yet.
        bluetoothLeService.removeAllListener();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void refreshLock() {
        // Queries only over an established link.
        if (blueWrapper == null || blueWrapper.bluetoothLeService == null || blueWrapper.bluetoothLeService.getmConnectionState() != BluetoothProfile.STATE_CONNECTED) { return; }
        getLockInfo();
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void requestSceneByCreate() {
        if (blueWrapper == null || blueWrapper.bluetoothLeService == null || blueWrapper.bluetoothLeService.getmConnectionState() != BluetoothProfile.STATE_CONNECTED) { return; }
        // Asks Lock for the scene decision with the "auto" source.
        Lock.getLockInstance(this).request(this, "auto");
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void onResume() {
        BluetoothLeService bluetoothLeService = BluetoothLeService.getInstance();
        if (bluetoothLeService != null) {
            // Reconnects when the view shows disconnected while the service is not in state 2, or
            // when App has flagged a reconnect request. The flag is cleared first so it triggers
            // once. The address comes from preferences, not from the launching intent. Before the
            // delayed setup has run, initView connects instead.
            if ((circleProgressView != null && circleProgressView.getStatus() == CircleProgressView.UN_CONNECT && blueWrapper.bluetoothLeService.getmConnectionState() != BluetoothProfile.STATE_CONNECTED) || App.getAppInstance().getRequestConnect() ) {
                App.getAppInstance().setRequestConnect(false);
                mDeviceAddress = (String)SPUtils.get(this, "BLUETOOTH_ADDRESS", "");
                if (blueWrapper != null) connectDevice();
            }
        }

        // Listeners are re-added on each resume because onPause clears them; refreshLog and
        // changeSafe then catch the screen up from App's log and the stored mode.
        if (bluetoothLeService != null) {
            initReceiverListener();
            refreshLock();
        }
        refreshLog();
        changeSafe();

        super.onResume();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every request code, so a settings screen that changes the stored device is
        // picked up on return.
        mDeviceAddress = (String)SPUtils.get(this, "BLUETOOTH_ADDRESS", "");
        mDeviceName = (String)SPUtils.get(this, "BLUETOOTH_NAME", "");

        if (requestCode == SCENE_REQUEST && resultCode == Activity.RESULT_OK) {
            String uuid = data.getStringExtra("uuid");
            String resultAction = data.getStringExtra("action");
            // A result without a uuid leaves the log alone and skips the settings request.
            if (uuid == null || "".equals(uuid)) { return; }
            if ("save".equals(resultAction)) {
                Bundle bundle = data.getExtras();
                SerializableMap serializableMap = null;
                if (bundle != null) {
                    serializableMap = (SerializableMap) bundle.get("map");
                }
                if (serializableMap != null) {
                    Map<String, Object>scene = serializableMap.getMap();
                    // A saved scene replaces the scene of App's result with this uuid, and the
                    // updated result is passed on to redraw the log.
                    HashMap<String, Object> result = App.getAppInstance().setResultByUuid(uuid, (HashMap<String, Object>)scene);
                    replaceLogByUuid(uuid, result);
                }
            } else if ("del".equals(resultAction)) {
                HashMap<String, Object> result = App.getAppInstance().setEmptySceneByUuid(uuid);
                replaceLogByUuid(uuid, result);
            }
            // Any result with a uuid, saved, deleted or other, makes Lock request again with the
            // "setting" source.
            Lock.getLockInstance(this).request(this, "setting");
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void replaceLogByUuid(String uuid, HashMap<String, Object> result) {
        // Reloads the whole reversed log rather than one row, and only if the log page was already
        // built.
        if (uuid != null) {
            if (lockLogAdapter != null) {
                loadLockLog(lastPosition);
            }
        }
    }

    private boolean isExit = false;
    /**
     * Its delayed message resets isExit 1500 ms after the first back press.
     */
    Handler exitHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here; any other key resets the exit arming before normal handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        } else {
            isExit = false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exit() {

        // Back at 0 s shows the toast and arms exit; back again at 1 s moves the task to the
        // background; back at 2 s, after the reset, shows the toast again.
        if (!isExit) {
            isExit = true;
            common.T.show(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT);
            exitHandler.sendEmptyMessageDelayed(0, 1500);
        } else {
            // Moves the task behind others without finishing this activity.
            moveTaskToBack(false);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void onPause() {

        // Detaches all service listeners while another screen is in front; onResume adds them
        // back.
        clearReceiverListener();
        super.onPause();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onDestroy() {
        // Stops the endless pulse animator before the view releases its resources.
        if (valueAnimator != null) valueAnimator.cancel();
        if (circleProgressView != null) {
            circleProgressView.recycleResource();
        }
        super.onDestroy();
    }

    /**
     * Pages are the prebuilt views themselves, so each page object is its view and stays in the
     * list when the pager removes it.
     */
    private class ControlViewPagerAdapter extends PagerAdapter
    {
        private List<View> mList;
        private Context context;

        ControlViewPagerAdapter(List<View> list, Context context){
            mList = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            // A null list reports no pages.
            return mList == null ? 0 : mList.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View arg0, @NonNull Object arg1) {
            // Identity works because instantiateItem returns the same view it added.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the list keeps it so a later instantiateItem can add the
            // same view again.
            container.removeView(mList.get(position));
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            container.addView(mList.get(position));
            // The view is added before initView so lookups by id can reach views on this page;
            // initedView keeps later creations of position 2 from running it again.
            if (position == 2 && !initedView) {
                initView();
            }
            // Exists only in DEV; created once and bound with the pager's context.
            if (position == 3 && testScene == null) {
                testScene = new TestScene();
                testScene.bindEvent(context);
            }
            return mList.get(position);
        }
    }
}
