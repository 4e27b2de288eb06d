/*
 * Hands game-SDK login, account-change, payment and float-view requests from a caller's activity
 * to TempActivity in the com.baidu.platformsdk.wxpay package, then returns the outcome to the
 * caller's handler. Each static entry point stores the handler in a static field and starts this
 * activity with an action name under INTENT_KEY_PARAMS. onCreate takes that handler, wraps it with
 * this activity in a Callback, and forwards the action and its extras with startActivityForResult.
 * onActivityResult passes the returned code and description to the handler, and the Callback then
 * finishes this activity. A static entry point must run before this activity is created, or it
 * closes at once.
 */
package com.baidu.gamesdk.impl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import com.baidu.gamesdk.IResponse;
import com.baidu.platformsdk.PayOrderInfo;

public class CallBackActivity extends Activity {
	/**
	 * Each static launcher sets this and onCreate clears it, so one handler serves one launch. A
	 * second launcher call made before onCreate replaces the earlier handler.
	 */
	private static IResponse<Void> responser;
	private Callback callback;
	public final static String INTENT_KEY_PARAMS = "intent_key_params";

	/**
	 * Sent as "isAidlStart" only with float_view requests.
	 */
	public static boolean IS_AIDL_START = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// With no stored handler there is nobody to report to, so the activity closes straight
		// away.
		if (responser == null) {
			finish();
		} else {
			callback = Callback.wrap(this, responser);
			// Clearing the field once it is wrapped stops a later launch from reusing this
			// handler.
			responser = null;
			String action = null;
			if (getIntent() != null) {
				action = getIntent().getStringExtra(INTENT_KEY_PARAMS);
			}
			// A missing, empty or unknown action makes no request, and the activity stays open.
			if (!TextUtils.isEmpty(action)) {
				if (action.equals("pay")) {
					PayOrderInfo info = getIntent().getParcelableExtra(
							"PayOrderInfo");
					startPay(info, action);
				} else if (action.equals("login")) {
					startLogin(action);
				} else if (action.equals("float_view")) {
					int downOnOff = getIntent().getIntExtra("downOnOff", 0);
					String url = getIntent().getStringExtra("url");
					String buildH5 = getIntent().getStringExtra("buildH5");
					startShowFloatView(action, downOnOff, url, buildH5);
				}else if (action.equals("change_account")) {
					startChangeAccount(action);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			// A result without "resultCode" is reported as 1. When no data intent comes back,
			// nothing is reported and this activity is not finished here.
			int resultCode_inner = data.getIntExtra("resultCode", 1);
			String resultDes = data.getStringExtra("resultDes");
			callback.onCallback(resultCode_inner, resultDes);
		}
	}

	private void startShowFloatView(String action, int downOnOff, String url,
			String buildH5) {
		Log.i("CallBackActivity", "startShowFloatView ");
		Intent intent = new Intent();
		ComponentName componentName = new ComponentName(
				"com.baidu.platformsdk.wxpay", "com.baidu.gamesdk.impl.TempActivity");
		intent.setComponent(componentName);
		intent.putExtra("isAidlStart", CallBackActivity.IS_AIDL_START);//是否aidl启动
		intent.putExtra("params", action);
		intent.putExtra("downOnOff", downOnOff);
		intent.putExtra("url", url);
		intent.putExtra("buildH5", buildH5);
		startActivityForResult(intent, 0);
	}

	/**
	 * onCreate reads "downOnOff" with a default of 0 and passes the url and buildH5 strings on
	 * unchanged.
	 */
	public static void showFloatView(Activity activity, int downOnOff,
			String url, String buildH5, IResponse<Void> responser) {
		Log.i("CallBackActivity", "showFloatView ");
		Intent intent = new Intent(activity, CallBackActivity.class);
		intent.putExtra(INTENT_KEY_PARAMS, "float_view");
		intent.putExtra("downOnOff", downOnOff);
		intent.putExtra("url", url);
		intent.putExtra("buildH5", buildH5);
		CallBackActivity.responser = responser;
		activity.startActivity(intent);
	}

	private void startPay(PayOrderInfo info, String action) {
		Log.i("CallBackActivity", "startPay ");
		Intent intent = new Intent();
		ComponentName componentName = new ComponentName(
				"com.baidu.platformsdk.wxpay", "com.baidu.gamesdk.impl.TempActivity");

		intent.setComponent(componentName);
		intent.putExtra("params",action);
		intent.putExtra("PayOrderInfo", info);
		startActivityForResult(intent, 0);
	}

	private void startLogin(String action) {
		Log.i("CallBackActivity", "startLogin ");
		Intent intent = new Intent();
		ComponentName componentName = new ComponentName(
				"com.baidu.platformsdk.wxpay", "com.baidu.gamesdk.impl.TempActivity");

		intent.setComponent(componentName);
		intent.putExtra("params", action);

		startActivityForResult(intent, 0);
	}
	
	private void startChangeAccount(String action){
		Log.i("CallBackActivity", "change_account ");
		Intent intent = new Intent();
		ComponentName componentName = new ComponentName(
				"com.baidu.platformsdk.wxpay", "com.baidu.gamesdk.impl.TempActivity");
		intent.setComponent(componentName);
		intent.putExtra("params", action);
		
		startActivityForResult(intent, 0);
	}

	/**
	 * Only the action name is put in the intent; the info argument is not forwarded.
	 */
	public static void Login(Activity activity, String info,
			IResponse<Void> responser) {
		Intent intent = new Intent(activity, CallBackActivity.class);
		intent.putExtra(INTENT_KEY_PARAMS, "login");
		CallBackActivity.responser = responser;
		activity.startActivity(intent);
	}

	public static void changeAccount(Activity activity, String info,
			IResponse<Void> responser) {
		Intent intent = new Intent(activity, CallBackActivity.class);
		intent.putExtra(INTENT_KEY_PARAMS, "change_account");
		CallBackActivity.responser = responser;
		activity.startActivity(intent);
	}

	public static void pay(final Activity activity, PayOrderInfo info,
			IResponse<Void> responser) {
		Intent intent = new Intent(activity, CallBackActivity.class);
		intent.putExtra(INTENT_KEY_PARAMS, "pay");
		intent.putExtra("PayOrderInfo", info);
		CallBackActivity.responser = responser;
		activity.startActivity(intent);
	}

	/**
	 * Ties the caller's handler to this activity so that a single call both reports the result and
	 * closes the screen.
	 */
	static class Callback {
		private Activity activity;
		private IResponse<Void> responser;

		private Callback() {

		}

		/**
		 * The handler always gets null as its data. The activity is finished only if it is not
		 * already finishing, so a repeated call does not finish it twice.
		 */
		public void onCallback(int resultCode, String resultDes) {
			responser.onResponse(resultCode, resultDes, null);
			if ((activity != null) && (!activity.isFinishing())) {
				activity.finish();
			}
		}

		public static Callback wrap(Activity activity,
				IResponse<Void> responser) {
			Callback callback = new Callback();
			callback.activity = activity;
			callback.responser = responser;
			return callback;
		}
	}

}
