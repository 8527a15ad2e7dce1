/*
 * Splash screen that waits one second and then routes on the stored session ID. With no ID it
 * opens DeviceControlActivity. Otherwise, when the app has no network object or an enabled one, it
 * posts the ID and client info to /user.getSession. A reply without errorCode goes to User.login,
 * and any other reply to logoutToLogin. A disabled network or a send that throws opens
 * ControlActivity instead; both jump methods finish the splash.
 */
package com.obdenor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import api.HttpRequestApi;

import application.App;

import com.alibaba.fastjson.JSON;
import com.zuipro.obdenor.R;

import common.SPUtils;
import common.SystemUtil;

import java.util.HashMap;
import java.util.Map;

import model.User;

public class SplashActivity extends BaseActivity {
	private User userModel;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		userModel = new User(this);
		
		final Context context = this;
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@SuppressLint("NewApi")				
			public void run() {
				String sessionId = (String) SPUtils.get(context, "ID", "");
				// With no stored session ID, the add-device screen (DeviceControlActivity) opens.
				if("".equals(sessionId)){
					jumpDeviceControlActivity();
				}else{
					// A null network object is treated as available, so the session check is still
					// tried.
					if(null == App.getAppInstance().getNetWork() || App.getAppInstance().getNetWork().isEnabled()){
						Map<String, Object> params = new HashMap<String,Object>();
						params.put("sid", sessionId);
						// Client info travels as a JSON string under clientInfo.
						String clientInfo = JSON.toJSONString(SystemUtil.getClientInfo(context));
						params.put("clientInfo", clientInfo);
						try{
							HttpRequestApi.doPostAsyn("/user.getSession", params, new HttpRequestApi.CallBack() {
										@Override
										public void onRequestComplete(Object result) {
											HashMap<String, Object> response = (HashMap<String, Object>) result;
											// A null response counts as a failed session, like one
											// carrying errorCode.
											if(null != response && null == response.get("errorCode")){
												userModel.login(response);
											}else{
												userModel.logoutToLogin(context);
											}
										}
									},
									context);
						} catch(Exception e){
							Log.d("SplashActivity", String.valueOf(e.getMessage()));
							// A request that cannot be sent goes on as with no network.
							jumpControlActivity();
						}
					}else{
						jumpControlActivity();
					}
				}
			}
		}, 1000);
	}


	private void jumpDeviceControlActivity() {
		Intent intent = new Intent(this, DeviceControlActivity.class);
		startActivity(intent);
		// Finishing removes the splash from the back stack so Back does not return to it.
		finish();
	}


	private void jumpControlActivity() {
		Intent intent = new Intent(this, ControlActivity.class);
		// Empty strings are sent when no device name or address is stored.
		intent.putExtra("deviceName", (String) SPUtils.get(this, "BLUETOOTH_NAME", ""));
		intent.putExtra("deviceAddress", (String) SPUtils.get(this, "BLUETOOTH_ADDRESS", ""));
		startActivity(intent);
		finish();
	}
	
}
