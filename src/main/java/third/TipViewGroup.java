/*
 * Shows one popup at a time over an Activity, keeping it in the shared static popupWindow so that
 * each new tip, and each button that ends a tip, closes the current one through closePop. The
 * generic showTip puts a caller's view inside the tip_window frame and lets an optional callback
 * wire listeners on that frame. It then dims the Activity window to 0.8 alpha and restores full
 * alpha when the popup is dismissed. The login, contact, agreement, riding-question and safety
 * helpers each inflate their own layout, pick a height in density-scaled dp and hand both to
 * showTip. showMenuTip builds a separate popup anchored at the top right.
 */
package third;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import api.HttpRequestApi;

import application.IconFont;

import com.obdenor.ConfigActivity;
import com.obdenor.DeviceControlActivity;
import com.obdenor.TouchListener;
import com.obdenor.WebViewActivity;
import com.zuipro.obdenor.R;

import common.ScreenUtils;
import common.T;

import java.util.List;

import model.User;

/**
 * 提示相关
 */
public class TipViewGroup {


    /**
     * The popup this class last showed; each show method overwrites it, so closePop acts only on
     * the latest one.
     */
    private static PopupWindow popupWindow;

    /**
     * 全局tip提示
     * @requires api 版本 16
     * @param ctx       上下文
     * @param height    设置提示展示的高度
     * @param tipView   提示的view

     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public static PopupWindow showTip(final Context ctx, int height, final View tipView, final HttpRequestApi.CallBack callBack){
        // Defaults: bottom centre, 0 px across and 16 px up from the bottom edge, close mark
        // visible, focusable and outside-touchable.
        return showTip(ctx,height,tipView,callBack, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,16,true,true);
    }

    /**
     * 全局tip提示
     * @param ctx       上下文
     * @param height    设置提示展示的高度
     * @param tipView   提示的view
     * @param callBack  加载完成时的回调
     * @param position 提示窗口的位置
     * @param x  左侧距离前者的距离
     * @param y  上侧距离前者的距离
     * @param isClose  是否显示叉叉
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public static PopupWindow showTip(final Context ctx,int height, final View tipView, final HttpRequestApi.CallBack callBack, int position, int x, int y, boolean isClose, boolean isFocus){
        // Dismissing the previous tip fires its dismiss listener, which resets the window alpha
        // before this call dims it again.
        closePop();
        DisplayMetrics dm = ScreenUtils.getScreen(ctx);
        // ctx must be an Activity, or this cast throws; its window is the one dimmed and restored
        // below.
        final Activity activity = (Activity)ctx;
        ViewGroup contentLayout = (ViewGroup) View.inflate(activity,R.layout.tip_window,null);

        LinearLayout content = contentLayout.findViewById(R.id.tip_content);
        // tipView must not already have a parent, or addView throws. An inflated view with no
        // layout params gets LinearLayout.LayoutParams from tip_content here, which is why the
        // cast below works.
        content.addView(tipView);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tipView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

        tipView.setLayoutParams(layoutParams);
        // The callback gets the whole contentLayout rather than tipView, so it can find views
        // anywhere in the frame. It runs before the popup window is created.
        if(callBack != null){
            callBack.onRequestComplete(contentLayout);
        }
        // Leaves 4 dp on each side: on a 1080 px screen at density 3 the width is 1080 - 24 = 1056
        // px.
        int windowWidth = (int) (dm.widthPixels - 8 * dm.density);

        // height is taken in pixels; every caller in this class converts dp with density first.
        popupWindow = new PopupWindow(contentLayout,windowWidth,height);

        popupWindow.setAnimationStyle(R.style.PopWindowAnimStyle);

        // When not focusable, outside touches reach the Activity and the back key does not close
        // the tip, so one of its own controls or another show call has to end it.
        if(isFocus){
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
        }else{
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(false);
        }



        TextView closeView = (TextView) contentLayout.findViewById(R.id.close_tip);
        // GONE keeps the hidden close mark from taking space or clicks, even though its listener
        // is still set.
        if(!isClose){
            closeView.setVisibility(View.GONE);
        }
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TipViewGroup.closePop();
            }
        });



        // Undoes the dim set below whichever way the popup closes: close mark, outside touch, back
        // key or a later closePop.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
                // 恢复背景亮度
                layoutParams.alpha = 1.0f;
                activity.getWindow().setAttributes(layoutParams);
            }
        });


        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        // 设置背景颜色变暗
        attributes.alpha = 0.8f;
        activity.getWindow().setAttributes(attributes);





        // x and y are pixel offsets from the edges named by position; with BOTTOM, y moves the
        // popup up from the bottom edge.
        popupWindow.showAtLocation(contentLayout,position,x,y);

        // Returned so a caller can hold this exact window, since the static field may be replaced
        // by a later tip.
        return popupWindow;
    }

    private  static  void  closePop(){
        // Does nothing before any tip exists or when the current one is already hidden. dismiss
        // triggers the listener that restores the window alpha.
        if(popupWindow != null && popupWindow.isShowing()){
            popupWindow.dismiss();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public static void showLoginTip(final Context ctx){
        View loginView = View.inflate(ctx,R.layout.login_module,null);
        // 200 dp converted to pixels, e.g. 600 px at density 3.
        int height = (int)(200 * ScreenUtils.getScreen(ctx).density);
        showTip(ctx,height, loginView, new HttpRequestApi.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                // result is the tip_window frame that showTip passes back, so the login_module
                // views are looked up inside it.
                ViewGroup loginView = (ViewGroup) result;
                loginView.findViewById(R.id.find_device_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ctx, DeviceControlActivity.class);
                        ((Activity)ctx).startActivity(intent);
                        // Each action starts its screen first and then closes the tip, which also
                        // restores the window brightness.
                        closePop();
                    }
                });
                loginView.findViewById(R.id.know_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebViewActivity.toWebUrlView(ctx,"/");
                        closePop();
                    }
                });

                loginView.findViewById(R.id.login_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        User.toWebView(ctx,"login","","","");
                        closePop();
                    }
                });
            }
        });

    }

    /**
     * 展示联系人的多个手机号码供选择
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public static void showContactTip(final Context ctx, String name, List<String> phoneList, final HttpRequestApi.CallBack cb){
        View phoneTipView = View.inflate(ctx,R.layout.phone_list,null);

        TextView phoneTitle = (TextView) phoneTipView.findViewById(R.id.phone_title);
        phoneTitle.setText(name + " 多个手机号码：");

        RadioGroup radioGroup = (RadioGroup)phoneTipView.findViewById(R.id.phone_content);

        // 52 dp per number, clamped to 104..256 dp, then 100 dp added. An empty list or 1 number
        // gives 204 dp, 3 numbers give 156 + 100 = 256 dp, and 5 or more give 256 + 100 = 356 dp.
        int height = phoneList.size() * 52;

        if(height < 104){
            height = 104;
        }else if(height > 256){
            height = 256;
        }

        height += 100;

        // Converted to pixels only after clamping, so the limits above are in dp.
        height = (int)(height  * ScreenUtils.getScreen(ctx).density);


        // The popup is shown before the radio buttons exist; they are added to the RadioGroup that
        // is already inside the open tip.
        showTip(ctx,height, phoneTipView, null);

        for(String phone : phoneList){
           RadioButton phoneButton = new RadioButton(ctx);
           phoneButton.setTextColor(ctx.getResources().getColor(R.color.colorWhite));
           phoneButton.setText(phone);
           phoneButton.setPadding(0,12, 0,12);
           radioGroup.addView(phoneButton);
            // A click hands the chosen number back as text and closes the tip. With a null cb the
            // click only closes it.
            phoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(cb != null){
                        cb.onRequestComplete(((RadioButton)v).getText().toString());
                    }
                    closePop();
                }
            });
        }
    }


    /**
     * 显示服务协议提示
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public static void showNewAccount(final Context ctx){

        View newAccountTip = View.inflate(ctx,R.layout.new_account_tip,null);

        TextView iKnow = (TextView) newAccountTip.findViewById(R.id.new_account_iknow);


        TextView next = (TextView) newAccountTip.findViewById(R.id.new_account_next);

        iKnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePop();
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the privacy page but leaves the tip open, unlike iKnow.
                WebViewActivity.toWebUrlView(ctx,"/privacy.html");
            }
        });

        int maxHeight = (int) (400 * ScreenUtils.getScreen(ctx).density);
        // With no close mark and no focus, this 400 dp tip stays until iKnow is pressed or another
        // show method replaces it, and outside touches pass through to the Activity.
        showTip(ctx,maxHeight, newAccountTip, null, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 16,false,false);
    }


    /**
     * 提供骑行相关提示
     * @param ctx
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public static void showQuestionTip(final Context ctx){

        View questionView = View.inflate(ctx,R.layout.question_tip,null);
        TextView questionTxtView = (TextView)questionView.findViewById(R.id.question_tip);

        String riding_question = ctx.getText(R.string.riding_question).toString();

        // Makes the phrase 了解骑行版 inside riding_question clickable; tapping it opens the product
        // page and closes the tip.
        T.renderDesc(ctx,questionTxtView,riding_question,"了解骑行版", new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebViewActivity.toWebUrlView(ctx,"/product.html#Z2BK");
                closePop();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Colours the link with the string in fontGreenColor and removes the underline;
                // Color.parseColor throws if that string is not a colour.
                ds.setColor(Color.parseColor(ctx.getText(R.string.fontGreenColor).toString()));
                ds.setAntiAlias(true);
                ds.setUnderlineText(false);
            }
        },true);

        // Fixed 128 dp height regardless of text length.
        int height = (int) (128 * ScreenUtils.getScreen(ctx).density);

        showTip(ctx,height, questionView, null);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public static void showSafeTip(final Context ctx,final HttpRequestApi.CallBack cb){
        final View safeTipView = View.inflate(ctx,R.layout.safe_tip,null);
       TextView knowMoreView = (TextView)safeTipView.findViewById(R.id.know_safe);
       knowMoreView.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               WebViewActivity.toWebUrlView(ctx,"/security.html");
               closePop();
           }
       });

        Button continueSafeView = (Button)safeTipView.findViewById(R.id.continue_safe);
        // The icon font lets the icon_logo glyph render in front of the label text.
        continueSafeView.setTypeface(IconFont.getIconFontInstance(ctx).getIconTypeface());


        String continueSafeTxt= ctx.getText(R.string.icon_logo) + " 继续小Z";
        continueSafeView.setText(continueSafeTxt);

        continueSafeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePop();
            }
        });


        Button breakSafeView = (Button)safeTipView.findViewById(R.id.break_safe);
        breakSafeView.setTypeface(IconFont.getIconFontInstance(ctx).getIconTypeface());

        String breakSafeTxt= ctx.getText(R.string.icon_break) + " 再见小Z";
        breakSafeView.setText(breakSafeTxt);

        breakSafeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this button reports back, with a null result; cb may be null, in which case
                // it only closes the tip.
                if(cb != null){
                    cb.onRequestComplete(null);
                }
                closePop();
            }
        });

        TextView safeTipText = (TextView)safeTipView.findViewById(R.id.safe_tip);

        // The description is read back from the layout so the clickable phrase can be located in
        // it.
        final String descText = safeTipText.getText().toString();

        T.renderDesc(ctx,safeTipText,descText,"设置智能安全", new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens the safety page of ConfigActivity without closing the tip.
                Intent intent = new Intent(ctx, ConfigActivity.class);
                intent.putExtra("page",ConfigActivity.SAFE_WAY_FRAGMENT);
                ctx.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor(ctx.getText(R.string.fontGreenColor).toString()));
                ds.setAntiAlias(true);
                ds.setUnderlineText(false);
            }
        },true);

        // Fixed 256 dp height for the safety tip.
        int height = (int) (256 * ScreenUtils.getScreen(ctx).density);


        showTip(ctx,height, safeTipView, null);

    }

    /**
     * 显示菜单
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public static void showMenuTip(Context ctx, int x, int y, final TouchListener touchListener){
        View menuContentView = View.inflate(ctx,R.layout.menu_content,null);
        closePop();
        DisplayMetrics dm = ScreenUtils.getScreen(ctx);
        final Activity activity = (Activity) ctx;


        menuContentView.findViewById(R.id.menu_share_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(touchListener != null){
                    // Menu choices are reported as a command string with zero coordinates, then
                    // the menu closes.
                    touchListener.onClickDown(0,0,"share");
                }
                closePop();
            }
        });

        menuContentView.findViewById(R.id.menu_refresh_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(touchListener != null){
                    touchListener.onClickDown(0,0,"refresh");
                }
                closePop();
            }
        });



        // 160 dp wide; the height follows the menu content.
        int windowWidth = (int) (160 * dm.density);
        int windowHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

        popupWindow = new PopupWindow(menuContentView,windowWidth,windowHeight);

        popupWindow.setAnimationStyle(R.style.MenuWindowAnimStyle);

        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        // Sets the window alpha back to 1.0 when the menu closes.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
                // 恢复背景亮度
                layoutParams.alpha = 1.0f;
                activity.getWindow().setAttributes(layoutParams);
            }
        });

        // With Gravity.RIGHT, x is an offset inward from the right edge, so this adds 8 dp of
        // margin: x = 20 at density 3 becomes 44 px.
        x = (int)(x + 8 * dm.density);
        popupWindow.showAtLocation(menuContentView, Gravity.TOP|Gravity.RIGHT,x,y);



    }
}
