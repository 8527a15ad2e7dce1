/*
 * Handles runtime permissions. One method requests a given set and reports whether all are already
 * granted. The other scans the app's configured permission list and builds display rows for the
 * ones still missing. Each row carries a message plus either a settings action or a system service
 * name, and is tagged as a clickable "requestAcl" list item.
 */
package common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import application.MyProfile;

import java.util.ArrayList;
import java.util.HashMap;

public class Acl {
    /**
     * Below Android M permissions are granted at install, so true is returned at once. On M and
     * above, the first missing permission triggers a request for the whole array with code 101,
     * and false is returned; the answer arrives in the activity's permission callback. An empty
     * array returns true.
     */
    public static boolean requestAcl(Context context,String acls[]){
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
            return  true;
        }
        for(String acl:acls){
            if(context.checkSelfPermission(acl)!= PackageManager.PERMISSION_GRANTED){
                ((Activity)context).requestPermissions(acls,101);
                return false;
            }
        }
        return true;
    }
    public static ArrayList<HashMap<String,Object>> getNeedRequestAcl(Context context){
        String[] acls=MyProfile.APP_ACLS;
        HashMap<String,Object> item=new HashMap<String,Object>();
        ArrayList<HashMap<String,Object>> data=new ArrayList<HashMap<String,Object>>(acls.length);
        for(String val:acls){
            item.clear();
            // Notification listener access is checked through notification state rather than
            // checkSelfPermission. It points to the listener settings screen, and this check runs
            // on every SDK level.
            if(val.equals("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE")){
                if(!AppUtils.notificationIsEnabled(context)){
                    item.put("title","需要通知使用权限，开启后微信收到新消息时可在智游包上提醒");
                    item.put("location",Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                }
            }else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && context.checkSelfPermission(val)!= PackageManager.PERMISSION_GRANTED){
                // Only these four permissions produce rows; any other missing one leaves item
                // empty and is skipped. Both location permissions share one message, so two rows
                // with the same title appear when both are missing.
                switch (val){
                    case "android.permission.ACCESS_COARSE_LOCATION":
                    case "android.permission.ACCESS_FINE_LOCATION":
                        item.put("title","需要定位权限，智能安全需要精确定位来评估当前场景的安全性");
                        item.put("service", Context.LOCATION_SERVICE);
                        break;
                    case "android.permission.READ_PHONE_STATE":
                        item.put("title","需要读取手机信息，开启后手机硬件与智游包绑定,提高安全性");
                        item.put("service", Context.CONNECTIVITY_SERVICE);
                        break;
                    case "android.permission.READ_SMS":
                        item.put("title","需要短信权限，开启后有未读短信时可在智游包上提醒");
                        item.put("desc","");
                        item.put("service",Context.TELEPHONY_SERVICE);
                        break;
                    case "android.permission.RECEIVE_SMS":
                        item.put("title","需要电话权限，开启后有未接电话时可在智游包上提醒");
                        item.put("service",Context.TELEPHONY_SERVICE);
                        break;
                }
            }
            if(!item.isEmpty()){
                item.put("key",val);
                item.put("recyclerNext","1");
                item.put("canClick",true);
                item.put("type","requestAcl");
                // item is reused on every pass, so a clone is stored instead of the map itself.
                data.add((HashMap) item.clone());
            }
        }
        return data;
    }
}
