/*
 * Performs one requested SDK action (float view, pay, or login) inside a short-lived activity,
 * then returns resultCode and resultDes as result extras and finishes at once.
 */
package com.baidu.gamesdk.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.platformsdk.PayOrderInfo;
import com.baidu.platformsdk.PlatformService;
import com.bridetra.platform.controllermanager.ViewType;
import com.bridetra.platform.ui.DKContainerActivity;

/**
 * Runs the action that CallBackActivity asks for in "params" and hands back resultCode and
 * resultDes.
 */
public class TempActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String action = intent.getStringExtra("params");
		// Starts at 1 for failure; only a branch that succeeds sets 0, so unknown actions and
		// failed pay or login all report 1.
		int resultCode = 1;
		String resultDes;
		if ("float_view".equals(action)) {
			Intent view = new Intent(this, DKContainerActivity.class);
			view.putExtra("sdk_view_id", ViewType.VT_FloatView.getValue());
			view.putExtra("dk_operate_url", intent.getStringExtra("url"));
			startActivity(view);
			resultCode = 0;
			resultDes = "float view shown";
		} else if ("pay".equals(action)) {
			// The order arrives as a Parcelable extra and is rebuilt through PayOrderInfo's
			// CREATOR.
			PayOrderInfo info = intent.getParcelableExtra("PayOrderInfo");
			if (PlatformService.pay(info)) {
				resultCode = 0;
			}
			resultDes = resultCode == 0 ? "paid" : "unpaid";
		} else if ("login".equals(action) || "change_account".equals(action)) {
			if (PlatformService.login()) {
				resultCode = 0;
			}
			resultDes = resultCode == 0 ? "signed in" : "not signed in";
		} else {
			resultDes = "unknown action";
		}
		Intent data = new Intent();
		data.putExtra("resultCode", resultCode);
		data.putExtra("resultDes", resultDes);
		// RESULT_OK is set in every case; callers must read resultCode to tell success from
		// failure.
		setResult(RESULT_OK, data);
		// Finishing here returns the result right away; the float view started above runs in its
		// own activity.
		finish();
	}
}
