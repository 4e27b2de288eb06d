/*
 * Starts a WeChat payment from a JSON order passed in the "params" extra. The outcome goes back to
 * the caller through setResult, using the "resultCode" and "resultDes" extras that
 * CallBackActivity reads. A cancel result of 3 is set first, so leaving early still returns a
 * result. Once sendReq succeeds, the activity waits for WXPayEntryActivity's WX_ACTION broadcast,
 * and that code becomes the final result. Codes used here are 1 for bad parameters, 2 when WeChat
 * is missing or the request fails, and 3 for cancel.
 */
package com.baidu.platformsdk.wxpay;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.baidu.platformsdk.obf.ResUtils;
import com.baidu.platformsdk.wxpay.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class ProxyActivity extends Activity {

	private IWXAPI wxApi;
	private BroadcastReceiver resultReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(ResUtils.getLayoutId(this,"bdp_proxy_layout"));

		// If the user backs out before any broadcast arrives, the caller still receives this
		// cancel result.
		putResult(3, ResUtils.getStringId(this, "bdp_plugin_wx_cancel"));

		wxApi = WXAPIFactory.createWXAPI(getApplicationContext(),null);

		Intent intent = getIntent();
		if (intent == null) {
			finishWithResult(1, ResUtils.getStringId(this, "bdp_plugin_wx_params_error"));
			return;
		} else {
			PayReq payReq = parsePayReq(intent.getStringExtra("params"));
			Log.i("GameService","ProxyActivity:"+intent);
			if (payReq != null) {
				doPay(payReq);
			} else {
				finishWithResult(1, ResUtils.getStringId(this, "bdp_plugin_wx_params_error"));
			}
		}
	}

	/**
	 * All seven keys are required. A missing key, or text that is not a JSON object, throws, so
	 * the method returns null and onCreate reports code 1. For example, an order without "sign"
	 * ends as code 1.
	 */
	private PayReq parsePayReq(String jsonStr) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			PayReq request = new PayReq();
			request.appId = json.getString("appid");
			request.partnerId = json.getString("partnerid");
			request.prepayId = json.getString("prepayid");
			request.packageValue = json.getString("package");
			request.nonceStr = json.getString("noncestr");
			request.timeStamp = json.getString("timestamp");
			request.sign = json.getString("sign");
			return request;
		} catch (Exception e) {
			return null;
		}
	}

	private void doPay(PayReq req) {
		Log.i("GameService","ProxyActivity : doPay ");
		if (!isWxAppReady()) {
			finishWithResult(2, ResUtils.getStringId(this, "bdp_plugin_wx_not_support"));
			return;
		}

		// The app id is taken from the order itself, and it is registered before the request is
		// sent.
		wxApi.registerApp(req.appId);
		boolean flag = wxApi.sendReq(req);

		Log.i("GameService", "sendReq flag : " + flag);
		if (flag) {
			// The receiver is registered only after WeChat accepts the request. Failure paths
			// never register one, so onDestroy has nothing to remove.
			registerResultReceiver();
		} else {
			finishWithResult(2, ResUtils.getStringId(this, "bdp_plugin_wx_fail"));
		}
	}

	private void registerResultReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WXPayEntryActivity.WX_ACTION);
		BroadcastReceiver receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The receiver unregisters itself and clears the field on the first broadcast, so
				// onDestroy does not unregister it a second time.
				unregisterReceiver(this);
				resultReceiver = null;
				Log.i("receivePayResult", "weixinpay payResultCode ");
				int payResultCode = intent.getIntExtra(WXPayEntryActivity.RESULT_STATUS_KEY,1);
				// Passing -1 gives no description, so putResult leaves out "resultDes".
				finishWithResult(payResultCode, -1);
			}
		};
		resultReceiver = receiver;
		// From API 33 on, a runtime receiver must declare whether it is exported.
		// RECEIVER_NOT_EXPORTED stops other apps from sending to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		if (resultReceiver != null) {
			unregisterReceiver(resultReceiver);
		}
		super.onDestroy();
	}

	/**
	 * When it returns false, it also shows a toast.
	 */
	private boolean isWxAppReady() {
		if (wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI()) {
			return true;
		} else {
			Toast.makeText(this, ResUtils.getStringId(this, "bdp_plugin_wx_not_support"),
					Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	private void finishWithResult(int resultCode, int resultDescResId) {
		putResult(resultCode, resultDescResId);
		finish();
	}
	
	/**
	 * Only a positive resource id adds "resultDes". The result is always RESULT_OK, so the outcome
	 * travels in "resultCode", and a later call overwrites an earlier one.
	 */
	private void putResult(int resultCode, int resultDescResId) {
		Log.i(ProxyActivity.class.getSimpleName(),
				resultCode + ", " + (resultDescResId > 0?getString(resultDescResId): ""));
		Intent intent = new Intent();
		intent.putExtra("resultCode", resultCode);
		if (resultDescResId > 0) {
			intent.putExtra("resultDes", getString(resultDescResId));
		}
		setResult(RESULT_OK, intent);
	}
}
