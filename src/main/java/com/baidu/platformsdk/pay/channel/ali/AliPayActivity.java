/*
 * Receives the return from an Alipay flow and turns it into a PayStatus. The status is broadcast
 * inside this app under ALI_ACTION, and the activity then finishes. Each creation and each
 * redelivered intent sends exactly one broadcast.
 */
package com.baidu.platformsdk.pay.channel.ali;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.baidu.platformsdk.obf.PayStatus;

/**
 * Ali pay callback activity
 **/
public class AliPayActivity extends Activity {
	public final static String ALI_ACTION = "com.baidu.bdgame.sdk.ali.action";
	public final static String RESULT_STATUS_KEY = "RESULT_STATUS";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleIntent(this.getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if ((intent != null)
				&& (Intent.ACTION_VIEW.equals(intent.getAction()))) {
			Uri uri = intent.getData();
			String isSuccess = null;
			if (uri != null) {
				isSuccess = uri.getQueryParameter("is_success");
			}
			// "T" maps to success and "F" to fail. Any other value, including a missing uri or
			// parameter, maps to cancel. Intents that are not VIEW intents report submit.
			if ("T".equals(isSuccess)) {
				sendResult(PayStatus.success);
			} else if ("F".equals(isSuccess)) {
				sendResult(PayStatus.fail);
			} else {
				sendResult(PayStatus.cancel);
			}
		} else {
			sendResult(PayStatus.submit);
		}
	}

	private void sendResult(PayStatus resultStatus) {
		Intent intent = new Intent();
		// Setting the package limits delivery to receivers in this app.
		intent.setPackage(this.getPackageName());
		intent.setAction(ALI_ACTION);
		intent.putExtra(RESULT_STATUS_KEY, resultStatus);
		sendBroadcast(intent);
		AliPayActivity.this.finish();
	}
}
