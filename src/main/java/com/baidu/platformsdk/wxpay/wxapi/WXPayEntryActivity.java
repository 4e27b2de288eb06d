/*
 * Receives WeChat's callback through IWXAPI.handleIntent and converts a pay response code into the
 * SDK's result code. It then broadcasts that code inside this app under WX_ACTION, where
 * ProxyActivity's receiver picks it up, and finishes. Requests, and responses that are not pay
 * responses, are ignored and leave the activity open.
 */
package com.baidu.platformsdk.wxpay.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.baidu.platformsdk.utils.ActivityUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	public final static String WX_ACTION = "com.baidu.bdgame.sdk.weixin.action";
	public final static String RESULT_STATUS_KEY = "RESULT_STATUS";

	private IWXAPI wxApi;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		ActivityUtils.requestOrientation(this);
		super.onCreate(savedInstanceState);

		wxApi = WXAPIFactory.createWXAPI(this, null);
		wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// Redelivered intents go through the same handler as the first one.
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp baseResp) {
		// type 5: WeChat pay response
		if (baseResp.getType() == 5) {
			Log.i(WXPayEntryActivity.class.getSimpleName(), baseResp.errCode
					+ ", " + baseResp.errStr);

			Intent intent = new Intent();
			// Setting the package keeps the broadcast inside this app, which matches
			// ProxyActivity's not-exported receiver.
			intent.setPackage(this.getPackageName());
			intent.setAction(WX_ACTION);
			intent.putExtra(RESULT_STATUS_KEY, toResultCode(baseResp.errCode));
			sendBroadcast(intent);
			finish();
		}
	}
	
	//将微信支付结果转换成SDK方结果
	private int toResultCode(int wxResultCode) {
		// 0 stays 0, and -2 becomes 3, the code ProxyActivity presets for cancel. -3, -4 and -5
		// become 2, and every other value becomes 1. For example, errCode -4 is reported as 2.
		switch (wxResultCode) {
		case 0:
			return 0;
		case -2:
			return 3;
		case -3:
		case -4:
		case -5:
			return 2;
		default:
			return 1;
		}
	}
}
