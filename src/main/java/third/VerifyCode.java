/*
 * Dialog that asks for a verification code for a new phone number and binds that number to the
 * user. When SecurityCodeView reports that the code is complete, the code and mobile number go to
 * User.updateUser. The callback posts a message to the handler, which shows the error in red, or
 * shows success and logs the user out to the login screen 3 seconds later. The send_code label
 * requests a code and blocks further sends until a SEND_CODE message, posted 5 seconds later,
 * restores it. The handler uses views set in initView during onCreate, so messages must not arrive
 * before the dialog is created.
 */
package third;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.TextView;

import api.HttpRequestApi;

import com.zuipro.obdenor.R;

import common.AppUtils;

import java.util.HashMap;

import model.User;

public class VerifyCode extends Dialog implements View.OnClickListener,SecurityCodeView.InputCompleteListener {
    private Context mContext;
    private SecurityCodeView editText;
    private TextView errorTipTxt;

    /**
     * Values of msg.what that the handler switches on.
     */
    private final int UPDATE_PHONE_SUCCESS = 1;
    private final int UPDATE_PHONE_FAILE = 2;
    private final int SEND_CODE = 4;
    private TextView sendCodeTxt;
    private User userModel;
    private String phone;

    /**
     * Set on a send and cleared by the SEND_CODE message; while it is true, a tap on send_code
     * requests no code.
     */
    private boolean isSendCode = false;



    private Handler handler;

    public VerifyCode(final Context context, String phone) {
        super(context);
        mContext = context;
        this.phone = phone;
        userModel = new User(context);
        // Bound to the looper of the thread that builds the dialog, so results from
        // User.updateUser reach the views on that thread.
        this.handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                switch (msg.what){
                    case UPDATE_PHONE_SUCCESS:
                        errorTipTxt.setText("绑定成功，3秒后重新登录。");
                        errorTipTxt.setTextColor(context.getResources().getColor(R.color.primary));

                        Runnable delayLogout = new Runnable() {
                            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                            @Override
                            public void run() {
                                userModel.logoutToLogin(mContext);
                            }
                        };

                        // Posted on the text view, so the logout runs on the UI thread 3000 ms
                        // later.
                        errorTipTxt.postDelayed(delayLogout,3000);

                        break;

                    case UPDATE_PHONE_FAILE:
                        String errorMsg = (String) msg.obj;
                        errorTipTxt.setText(errorMsg);
                        errorTipTxt.setTextColor(context.getResources().getColor(R.color.dangerColor));
                        break;
                    case SEND_CODE:
                        isSendCode = false;
                        sendCodeTxt.setText(R.string.agin_send_code);
                        break;
                }

                // Returning false lets the Handler also run its own handleMessage, which does
                // nothing here.
                return false;
            }
        });


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.verify_code);
        // Outside touches do not close the dialog; verify_back and verify_close do.
        setCanceledOnTouchOutside(false);

        initView();
    }

    @Override
    public void show() {
        super.show();
        // 自动弹出键盘

        Runnable showKey = new Runnable() {
            @Override
            public void run() {
                AppUtils.showInputMethod(mContext);
            }
        };

        // Asks for the keyboard 100 ms after showing, through a Handler on the calling thread's
        // looper.
        new Handler().postDelayed(showKey,100);
    }

    /**

     * 初始化控件
     */
    private void initView() {
        TextView verifyBck =(TextView)findViewById(R.id.verify_back);
        TextView verifyClose =(TextView)findViewById(R.id.verify_close);
        sendCodeTxt = (TextView)findViewById(R.id.send_code);
        verifyBck.setOnClickListener(this);
        sendCodeTxt.setOnClickListener(this);
        verifyClose.setOnClickListener(this);

        editText = (SecurityCodeView)findViewById(R.id.edit_security_code);
        errorTipTxt = (TextView)findViewById(R.id.tv_text);
        editText.setInputCompleteListener(this);
    }

    /**
     * Required by InputCompleteListener; deletions need no handling here.
     */
    @Override
    public void deleteContent(boolean isDelete) {

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.verify_back:
            case R.id.verify_close:
                this.dismiss();
                break;
            case R.id.send_code:

                // Only a tap while isSendCode is false sends a request. Every tap still shows the
                // sent label and schedules another SEND_CODE message 5000 ms later.
                if(!isSendCode){
                    User.sendCode(v.getContext(),phone,false,null);
                }
                isSendCode = true;

                sendCodeTxt.setText("发送成功");

                Runnable reSendCode = new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(SEND_CODE);
                    }
                };

                sendCodeTxt.postDelayed(reSendCode,5000);

                break;

        }
    }

    @Override
    public void inputComplete() {
        // Clears any earlier error before the new attempt.
        errorTipTxt.setText("");
        HashMap<String,Object> params = new HashMap<>();
        params.put("mobile",phone);
        // The entered code goes as the second argument, and the new number goes in params under
        // mobile.
        User.updateUser(mContext, editText.getEditContent(), params, new HttpRequestApi.CallBack() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onRequestComplete(Object result) {
                HashMap<String,Object> response = (HashMap<String, Object>) result;
                // A null result, or a map without errorCode, counts as success.
                if(result != null && response.get("errorCode") != null ){
                    Message msg = Message.obtain();
                    // errorMsg falls back to a fixed message when absent.
                    msg.what = UPDATE_PHONE_FAILE;
                    msg.obj = response.get("errorMsg") == null ? "验证码输入错误" : response.get("errorMsg") ;
                    handler.sendMessage(msg);
                }else{
                    handler.sendEmptyMessage(UPDATE_PHONE_SUCCESS);
                }
            }
        });
    }

}
