/*
 * Dialog that shows a loading message and closes itself after a timeout. showLoading stores the
 * text, sets it on the view if the view already exists, shows the dialog and schedules disRun.
 * onCreate applies the stored text the first time, because loadTxt is null until then.
 */
package third;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.widget.TextView;

import com.zuipro.obdenor.R;

/**
 * 加载窗口
 */
public class ZLoading extends Dialog {

    private TextView loadTxt;


    private String mTxt;

    /**
     * Posted by showLoading; dismiss removes it, so a timer left from one show cannot close a
     * later one.
     */
    private Runnable disRun = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };
    private Handler handler;

    public ZLoading(@NonNull Context context) {
        super(context);
        handler = new Handler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.loading_dialog);
        setCanceledOnTouchOutside(false);
        loadTxt = (TextView)findViewById(R.id.loading_text);

        // mTxt is set when showLoading ran before the view was created.
        if(mTxt != null){
            loadTxt.setText(mTxt);
        }
    }

    public void showLoading(String txt){
        // Default timeout of 10000 ms.
        this.showLoading(txt,10000);
    }

    @Override
    public void dismiss() {
        handler.removeCallbacks(disRun);
        super.dismiss();
    }

    public void showLoading(String txt, int time){
        this.mTxt = txt;
        if(loadTxt != null){
            loadTxt.setText(txt);
        }

        super.show();

        // time is in milliseconds; a new call replaces the pending auto-dismiss.
        handler.removeCallbacks(disRun);
        handler.postDelayed(disRun,time);
    }

}
