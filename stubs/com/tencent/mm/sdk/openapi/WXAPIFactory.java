package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Stand-in for the WeChat SDK (a billing service that can't be had here). WeChat counts as
 * installed when the package com.tencent.mm is; sendReq then answers as the WeChat app does, by
 * starting this app's wxapi.WXPayEntryActivity with the response, which is "cancelled" (-2, unpaid)
 * unless a test's own call to setAnswer gives another code.
 */
public final class WXAPIFactory {
	private static int answer = -2;

	private WXAPIFactory() {
	}

	public static void setAnswer(int errCode) {
		answer = errCode;
	}

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra("_wxapi_type")) {
					return false;
				}
				BaseResp resp = new BaseResp(intent.getIntExtra("_wxapi_type", 0));
				resp.errCode = intent.getIntExtra("_wxapi_errcode", -1);
				resp.errStr = intent.getStringExtra("_wxapi_errstr");
				handler.onResp(resp);
				return true;
			}

			@Override
			public boolean registerApp(String id) {
				return isWXAppInstalled();
			}

			@Override
			public boolean sendReq(BaseReq req) {
				if (!isWXAppInstalled()) {
					return false;
				}
				Intent intent = new Intent();
				intent.setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("_wxapi_type", req.getType());
				intent.putExtra("_wxapi_errcode", answer);
				intent.putExtra("_wxapi_errstr", answer == 0 ? "" : "errcode " + answer);
				context.startActivity(intent);
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			@Override
			public boolean isWXAppSupportAPI() {
				return isWXAppInstalled();
			}
		};
	}
}
