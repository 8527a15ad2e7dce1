/*
 * Manages the signed-in user on the device. Login copies the server's account map into shared
 * preferences, reconciles bound devices, may save a home or work location, may bind a pending
 * device, opens a control screen and then fetches safety settings in the background. Logout
 * deletes the profile keys and starts a given screen in a cleared task. Static helpers open the
 * web view, post verification and update requests, and pick a contact whose numbers are reduced to
 * 11 digits for a callback. Several methods cast the stored Context to Activity, so instances need
 * an Activity.
 */
package model;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.RequiresApi;
import android.util.Log;

import api.HttpRequestApi;

import application.App;
import application.MyApplication;
import application.MyProfile;

import com.alibaba.fastjson.JSON;
import com.obdenor.ControlActivity;
import com.obdenor.DeviceControlActivity;
import com.obdenor.WebViewActivity;

import common.Acl;
import common.SPUtils;
import common.SerializableMap;
import common.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import third.TipViewGroup;

public class User {
	private String TAG = User.class.getSimpleName();
	/**
	 * Cast to Activity by login, bindDevice and the settings callback's callers, so it must be an
	 * Activity whenever those run.
	 */
	private Context context;
	
	public User(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Expects the decoded login response; a null map or one without "ID" writes nothing and
	 * navigates nowhere.
	 */
	public void login(HashMap<String, Object> data) {
		final Activity context = (Activity) this.context;
		if (data == null || data.get("ID") == null ) {
			return;
		}
		// One editor collects all account keys so they are written together by the push further
		// down.
		SharedPreferences.Editor editor = SPUtils.getEditor(this.context);
		SPUtils.put(context, "ID", data.get("ID"), editor);
		SPUtils.put(context, "USERID",data.get("USERID"), editor);
		SPUtils.put(context, "NAME",data.get("NAME"), editor);
		SPUtils.put(context, "PASSWORD",String.valueOf(data.get("PASSWORD")), editor);
		// A missing POINT is stored as 0, not left absent.
		SPUtils.put(context, "POINT",data.get("POINT") == null ? 0 : data.get("POINT"), editor);
		
		String mobile = data.get("MOBILE") != null ?String.valueOf(data.get("MOBILE")) : "";
		mobile = Utils.dealPhone(mobile);
		SPUtils.put(context, "ACCOUNT",data.get("ACCOUNT"), editor);
		SPUtils.put(context, "MOBILE",mobile, editor);
		ArrayList<HashMap<String, Object>> bindList = (ArrayList<HashMap<String, Object>>)data.get("BINDLIST");
		final int bind;
		// The Bluetooth address stored on the device is compared with each bound DEVICEID, and the
		// response's BINDID is compared with each entry as well.
		if(bindList!=null && bindList.size()>0){
			String deviceAddress = (String)SPUtils.get(context,"BLUETOOTH_ADDRESS","");
			int bindFlag = 0;													//是否已绑定0：无，1：有
			int bindStatus = 0 ;													//是否已绑定0：无，1：有
			for (HashMap<String, Object> item:bindList){
				if (deviceAddress.equals(item.get("DEVICEID"))) {
					bindFlag = 1;
				}
				if (data.get("BINDID") != null && item.get("DEVICEID").equals(data.get("BINDID"))) {
					bindStatus = 1;
				}
			}
			// When the stored address matches no bound entry, the first bound device is started
			// instead; for example, stored "" against a list of two entries starts entry 0.
			if (bindFlag == 0) {
				HashMap<String, Object> bondInfo = bindList.get(0);
				Device.startDevice(context, (String)bondInfo.get("DEVICENAME"), (String)bondInfo.get("DEVICEID"));
			}
			// bind is 1 only when BINDID is already in the list, which later skips the bind
			// request.
			bind = bindStatus;
			SPUtils.put(context,"BIND_LIST",JSON.toJSONString(bindList), editor);
		}else{
			// With no bound devices the cached list is removed, so an earlier account's list is
			// not reused.
			bind = 0;
			SPUtils.remove(context,"BIND_LIST", editor);
		}

		//情景
        ArrayList<HashMap<String, Object>> scenarioList = (ArrayList<HashMap<String, Object>>)data.get("SCENARIOLIST");
        if(scenarioList!=null && scenarioList.size()>0){
            SPUtils.put(context,"SCENARIOLIST",JSON.toJSONString(scenarioList), editor);
        }else{
            SPUtils.remove(context,"SCENARIOLIST", editor);
        }

        // Only the presence of SHOW_TIP is tested, not its value; it also switches the safety
        // level source below.
        if (data.get("SHOW_TIP") != null) {
            SPUtils.put(this.context, "SHOW_NEW_ACCOUNT_TIP", 1, editor);
        }
		if (data.get("MOBILE2") != null) {
            String mobile2 = Utils.dealPhone((String) data.get("MOBILE2"));
            SPUtils.put(this.context, "MOBILE2", mobile2, editor);
        } else {
            SPUtils.remove(this.context, "MOBILE2", editor);
        }
        if (data.get("NAME2") != null) {
            SPUtils.put(this.context, "NAME2", data.get("NAME2"), editor);
        } else {
            SPUtils.remove(this.context, "NAME2", editor);
        }
		// Pushed before the location save, the navigation and the settings request, which all run
		// after the account keys are in place.
		SPUtils.push(editor);		//commit账户信息

		//保存家/公司坐标地址
		Map<String , Object> userLoc = new HashMap<String , Object>();
		// A location is saved only when TAG is present and non-empty.
		if(data.get("TAG") != null && !"".equals(data.get("TAG"))){
			// A missing LOCATION becomes "0,0", giving lat "0" and lon "0"; a string without a
			// comma leaves both as "".
			String locString = data.get("LOCATION") == null ? "0,0" : (String)data.get("LOCATION");
			String[] locArray = locString.split(",");		//分割经纬度
			String lat = "", lon = "";
			if(locArray.length > 1){
				lat = locArray[0]; lon	= locArray[1];
			}
			userLoc.put("name", data.get("LOCATION_NAME"));
			userLoc.put("tag", data.get("TAG"));
			// Assumes the app's location object exists here, unlike toWebView, which checks for
			// null.
			userLoc.put("moveType", App.getAppInstance().getLocation().getSpeedType());
			userLoc.put("isSafe", 1);
			userLoc.put("lon", lon);
			userLoc.put("lat", lat);
			//取当前连接的WIFI
			App.NetWork netWork = App.getAppInstance().getNetWork();
			if(netWork != null && netWork.isWifi()){
				userLoc.put("wifi" , netWork.getBSsid()+"|"+netWork.getSsid());
				userLoc.put("wifiType", MyProfile.WifiState.PRIVATE.getValue());
			}else{
				userLoc.put("wifiType", MyProfile.WifiState.NONE.getValue());
			}
			LocationModel locationModel = new LocationModel(this.context);
			locationModel.saveScenario(userLoc , this.context ,null);
		}

		//绑定设备
		if(bind == 0 && data.get("BINDID")!=null){
		    //绑定设备,跳转出去
			bindDevice(data, bindList != null ? bindList : new ArrayList<HashMap<String, Object>>());
		}else{
		    //跳转到设备页面
			jumpActivity(context);
		}
		// With SHOW_TIP present the server's SAFELEVEL is used, otherwise 2; the value matters
		// only when the server returns no settings.
		int safeLevel = data.get("SHOW_TIP") != null ? Utils.castToInt(data.get("SAFELEVEL")) : 2;
		refreshSetting(safeLevel);
	}


	/**
	 * Sends both upper-case and lower-case copies of the name and id, plus SPEC, to the bind
	 * endpoint; navigation happens in the callback whatever the outcome.
	 */
	public void bindDevice(final HashMap<String, Object> data, final ArrayList<HashMap<String, Object>> bindList) {
		final Activity activity = (Activity)context;
		final HashMap<String , Object> bindMap = new HashMap<String, Object>();
		bindMap.put("BINDNAME", data.get("BINDNAME"));
		bindMap.put("BINDID", data.get("BINDID"));
		
		bindMap.put("name", data.get("BINDNAME"));
		bindMap.put("id", data.get("BINDID"));
		bindMap.put("spec", data.get("SPEC"));
		try {
			HttpRequestApi.doPostAsyn("/user.bind", bindMap, new HttpRequestApi.CallBack(){
				@Override
				public void onRequestComplete(Object result) {
					// A failed request (null) binds nothing: the bag is neither stored nor started.
					if (result == null) {
						jumpActivity(activity);
						return;
					}
					// Builds an entry with the same keys the login bind list uses, so the cached
					// BIND_LIST stays one format.
					HashMap<String , Object> bindHashMap = new HashMap<String, Object>();
					bindHashMap.put("DEVICEID", bindMap.get("BINDID"));
					bindHashMap.put("DEVICENAME", bindMap.get("BINDNAME"));
					bindHashMap.put("DEVICEDESCRIPTION", bindMap.get("BINDNAME"));
					bindHashMap.put("DEVICESPEC", bindMap.get("spec"));
					bindList.add(bindHashMap);
					// Written through the three-argument put rather than a shared editor, since
					// this runs after login's editor was pushed.
					SPUtils.put(activity,"BIND_LIST",JSON.toJSONString(bindList));
					Device.startDevice(activity, (String)data.get("BINDNAME"), (String)data.get("BINDID"));
					jumpActivity(activity);
				}
			}, context);
		} catch (Exception e) {
			Log.d("User", e.getMessage());
		}
	}

	/**
	 * An empty stored Bluetooth address opens the device screen; otherwise the control screen gets
	 * the stored name and address as extras.
	 */
	private void jumpActivity(Activity activity) {
		String deviceAddress = (String)SPUtils.get(activity, "BLUETOOTH_ADDRESS", "");
		Intent intent;
		if ("".equals(deviceAddress)) {
			intent = new Intent(activity, DeviceControlActivity.class);
		} else {
			intent = new Intent(activity, ControlActivity.class);
			intent.putExtra("deviceName", (String) SPUtils.get(activity, "BLUETOOTH_NAME", ""));
			intent.putExtra("deviceAddress", deviceAddress);
		}
		activity.startActivity(intent);
		// Runs right after startActivity, so the new screen is already requested when the
		// application's exit runs.
		MyApplication.getInstance().exit();
	}

	/**
	 * Returns a new list each call: notification messages first, then the access entries that
	 * still need a request.
	 */
	public static ArrayList<HashMap<String, Object>> getNotifyList(Context context) {
		ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
		
		//通知消息列表
		dataList.addAll(App.getAppInstance().getNotifyList());
		
		//临时授权
		dataList.addAll(Acl.getNeedRequestAcl(context));
		
		return dataList;
	}

	/**
	 * Asks for the saved settings with an empty body; a null result leaves every stored setting
	 * unchanged.
	 */
	private void refreshSetting(final int safeLevel) {
		HashMap<String , Object> data = new HashMap<String , Object>();
		try {
			HttpRequestApi.doPostAsyn("/user.getSettings", data, new HttpRequestApi.CallBack(){
				@Override
				public void onRequestComplete(Object result) {
					if(result == null){		//网络请求失败
						return;
					}
					ArrayList<HashMap<String , Object>> list = (ArrayList<HashMap<String, Object>>) result;
					String settingsStr = "";
					// Only the first row's SETTINGS is used.
					if(list.size() > 0){
						HashMap<String, Object> item = list.get(0);
						settingsStr = item.get("SETTINGS") == null ? "" : (String)item.get("SETTINGS");
						// Strips one leading and one trailing single quote, so "'{"A":1}'" becomes
						// "{"A":1}".
						settingsStr = settingsStr.replaceAll("(^')|('$)", "");			//去除两头的引号
					}
					// With no stored settings, each reset parameter gets a default: SAFE_LEVEL
					// takes the level passed in, USE_SAFE 0, ZIPPER_WARRING_TIME "20",
					// TIME_UNLOCK_LIST empty, every other key 1.
					if("".equals(settingsStr)){			//没有设置时使用缺省值
						HashMap<String , Object> outMap = new HashMap<>();
                        for (String paramKey : MyProfile.RESET_INT_PARAMS) {
                            switch (paramKey) {
                                case "SAFE_LEVEL":
                                    outMap.put(paramKey, safeLevel);        //默认
                                    break;
                                case "USE_SAFE":
                                    outMap.put(paramKey, 0);
                                    break;
                                case "ZIPPER_WARRING_TIME":
                                    outMap.put(paramKey, "20");
                                    break;
                                case "TIME_UNLOCK_LIST":
                                    outMap.put(paramKey, "");
                                    break;
                                default:
                                    outMap.put(paramKey, 1);
                                    break;
                            }
                        }
                        settingsStr = JSON.toJSONString(outMap);
					}
					// The raw JSON text is kept whole under SAFE_SETTINGS as well as split into
					// keys below.
					SPUtils.put(context, "SAFE_SETTINGS", settingsStr);
					if("".equals(settingsStr)){
						return;
					}
					HashMap<String , Object> settings = (HashMap<String, Object>) Utils.fromJSon(settingsStr , false);
					// Only keys present in the parsed map are written, so absent keys keep their
					// old values.
					for (String key : MyProfile.RESET_INT_PARAMS) {
						if(settings.get(key) != null){
							// These two keys are stored as strings; every other key is cast to
							// int.
							if("TIME_UNLOCK_LIST".equals(key) || "ZIPPER_WARRING_TIME".equals(key)){
								SPUtils.put(context, key, (settings.get(key)) + "");
							}else{
								SPUtils.put(context, key, Utils.castToInt(settings.get(key)));
							}
						}
					}
				}
			}, context);
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}
	}

    /**
     * 注销用户
     * @param context
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void logout(Context context) {
        // A plain logout returns to the control screen.
        Intent intent = new Intent(context, ControlActivity.class);
		logout(context, intent);
    }

    /**
	 * 账号退出, 跳转之后的登录页
	 * @param context
	 */
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
	public void logoutToLogin(Context context) {
		// The web view is told to load its login page.
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("htmlName", "login");
		logout(context, intent);
	}

	/**
	 * The context must be an Activity, since it is cast and finished after the new screen starts.
	 */
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
	public void logout(Context context, Intent intent) {
        Activity activity = (Activity) context;
		SharedPreferences.Editor editor = SPUtils.getEditor(context);
        // Only the keys in the reset list are removed; other preferences, such as any not listed,
        // survive logout.
        for (String key: MyProfile.RESET_STRING_PARAMS) {
            SPUtils.remove(context, key, editor);
        }
        SPUtils.push(editor);
        // Clears the application's in-memory copies too, so they do not outlive the preferences.
        App.getAppInstance().clearParams();
		// NEW_TASK with CLEAR_TASK drops the whole back stack, so back cannot return to a
		// logged-in screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * 转到webview页面
	 * @param context
	 * @param htmlName
	 * @param address
	 * @param name
	 * @param spec
	 */
	public static void toWebView(Context context, String htmlName, String address, String name, String spec) {
		// Passes the current location, Wi-Fi and device details to the page in a serializable map,
		// plus the page name.
		final Intent intent = new Intent(context , WebViewActivity.class);

		SerializableMap myMap = new SerializableMap();
		App.NetWork netWork = App.getAppInstance().getNetWork();
		Map<String, String> map = new HashMap<>();
		App.Location location = App.getAppInstance().getLocation();
		// Without a location the location and locationName keys are simply left out.
		if (location != null) {
			map.put("location", location.getLatitude() + "," + location.getLongitude());
			map.put("locationName", location.getLocationName());
		}
		map.put("address", address);
		map.put("name", name);
		// When no network object exists, network and networkip are sent as empty strings;
		// networkip carries the BSSID.
		map.put("network", netWork == null ? "" : netWork.getSsid());
		map.put("networkip", netWork == null ? "" : netWork.getBSsid());
		map.put("spec", spec);
		myMap.setMap(map);
		Bundle bundle = new Bundle();
		bundle.putSerializable("map" , myMap);
		intent.putExtras(bundle);
		intent.putExtra("htmlName", htmlName);
		((Activity)context).startActivity(intent);
	}

    /**
     * 发送验证码
     * @param context
     * @param mobile
     * @param isRegister
     * @param callBack
     */
	public static void sendCode(Context context, String mobile, boolean isRegister, HttpRequestApi.CallBack callBack) {
        // The result is delivered only through the caller's callback.
        Map<String , Object> data = new HashMap<>();
        data.put("mobile", mobile);
        data.put("isRegister", isRegister);
        HttpRequestApi.doPostAsyn("/user.sendVerification", data, callBack, context);
    }

    /**
     * 更新用户信息
     * @param context
     * @param code 验证码
     * @param changeUser 用户信息
     * @param callBack 回调
     */
    public static void updateUser(Context context, String code, HashMap<String , Object> changeUser, HttpRequestApi.CallBack callBack) {
        // changeUser is sent as one JSON string, and code is included only when not null.
        Map<String , Object> data = new HashMap<>();
        data.put("changeUser", JSON.toJSONString(changeUser));
        if(code != null){
            data.put("code", code);
        }
        HttpRequestApi.doPostAsyn("/user.updateUser", data, false, callBack, context);
    }

	/**
	 * 选择通讯录
	 */
	public static void chooseContact(Context context, int requestCode){
		// Below Android M permissions are granted at install, so the check is treated as passed.
		int checkResult = PackageManager.PERMISSION_GRANTED;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			checkResult = context.checkSelfPermission(Manifest.permission.READ_CONTACTS);
		}
		// When denied, the picker is not opened here; the request uses code 101, not requestCode,
		// and the caller must call again after a grant.
		if(checkResult != PackageManager.PERMISSION_GRANTED){
			int REQUEST_CODE_CONTACT = 101;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				((Activity)context).requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CODE_CONTACT);
			}
		}else{
			//有了权限
			Uri uri = ContactsContract.Contacts.CONTENT_URI;
			// The pick result returns to the activity under requestCode and is read by
			// contactResult.
			Intent intent = new Intent(Intent.ACTION_PICK, uri);
			((Activity)context).startActivityForResult(intent, requestCode);
		}
	}
	/**
	 * 格式化电话号码
	 * @param str
	 * @return
	 */
	public static String formatPhoneNum(String str){
		// Deletes the literal "+86" and every non-digit: "+86 123-4567-8901" gives "12345678901",
		// but "8612345678901" keeps its 86 and has 13 digits.
		str = str.replaceAll("(\\+86)|[^0-9]", "");
		return str;
	}

	/**
	 * 选择通讯录的返回
	 * @param context
	 * @param data
	 * @param callBack
	 */
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
	public static void contactResult(final Context context, Intent data, final HttpRequestApi.CallBack callBack) {
        // Reads the picked contact, collects its 11-digit numbers and reports one name and phone
        // to the callback.
        String contactId;
        boolean hasPhoneNumber = false;
        String phoneNumber = null;
        String contactName;
        Uri result = data.getData();
        Cursor cursor = ((Activity)context).managedQuery(result, null, null, null, null);
        // Only the first row of the picked contact is read; an empty cursor delivers nothing.
        if (cursor.moveToFirst()) {
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            hasPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)).equalsIgnoreCase("1");
            contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            if (hasPhoneNumber) {
                // Phone rows are looked up by the contact's id.
                Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
                List<String> phoneNumbers = new ArrayList<String>();
                while (phones.moveToNext()) {
                    phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    phoneNumber = formatPhoneNum(phoneNumber);				//格式化
                    // Only numbers of exactly 11 digits after formatting are kept.
                    if(phoneNumber.length() == 11){
                        phoneNumbers.add(phoneNumber);						//加入号码
                    }
                }
                phones.close();
                // Non-null once any phone row was read, even if none had 11 digits; then both
                // branches below are skipped and the callback is never called.
                if(phoneNumber != null){
                    final Map<String , Object> resultMap = new HashMap<>();
                    // A single number is returned at once, with no prompt.
                    if(phoneNumbers.size() == 1){
                        resultMap.put("name", contactName);
                        resultMap.put("phone", phoneNumbers.get(0));
                        if(callBack != null){
                            callBack.onRequestComplete(resultMap);
                        }
                    }else if(phoneNumbers.size() > 1){
                        resultMap.put("name", contactName);
                        // With several numbers the user picks one in a prompt, and the callback
                        // runs with the chosen phone later.
                        TipViewGroup.showContactTip(context, contactName, phoneNumbers, new HttpRequestApi.CallBack() {
                            @Override
                            public void onRequestComplete(Object result) {
                                String phone = (String) result;
                                resultMap.put("phone", phone);
                                if(callBack != null){
                                    callBack.onRequestComplete(resultMap);
                                }
                            }
                        });
                    }
                }
            }
        }
	}
}
