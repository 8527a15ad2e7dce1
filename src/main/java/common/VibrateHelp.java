package common;

import android.content.Context;
import android.os.Vibrator;

/**
 * 震动工具类
 */
public class VibrateHelp {
    private static Vibrator vibrator;

    /**
     * 简单震动，震动指定的时间
     * @param context
     * @param milliseconds 毫秒数
     */
    public static void vSimple(Context context,int milliseconds){
        // 获取系统服务，对于服务的定义，我们统一放在Context中，统一起来
        vibrator= (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
        // 调用震动
        vibrator.vibrate(milliseconds);
    }

    /**
     * 复杂震动，根据规则设定指定的震动模式
     * @param context
     * @param pattern 震动数组，参数一第一个参数是静止的时间，第二个参数是震动的时间，
     *                数组的偶数位上，都是静止时间，数组的奇数位上，是震动时间
     * @param repeat -1表示震动一次，0表示无限次震动
     */
    public static void vComplicated(Context context, long[] pattern,int repeat){
        // 获取系统服务，对于服务的定义，我们统一放在Context中，统一起来
        vibrator= (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
        // 调用震动
        vibrator.vibrate(pattern,repeat);
    }
    /**
     * 停止震动
     */
    public static void stop(){
        if(vibrator != null) {
            vibrator.cancel();
        }
    }


}
