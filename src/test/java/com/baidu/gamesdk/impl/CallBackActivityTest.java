/*
 * Runs CallBackActivity's round trip under Robolectric. The game activity starts CallBackActivity,
 * which starts TempActivity for a result, and the returned result reaches the responser, which
 * records the last code and description. The tests cover the login, account-change and pay
 * answers, a start without a responser, and the float view page.
 */
package com.baidu.gamesdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.baidu.gamesdk.IResponse;
import com.baidu.platformsdk.PayOrderInfo;
import com.baidu.platformsdk.wxpay.R;
import com.bridetra.platform.ui.DKContainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CallBackActivityTest {
	private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Stays -1 unless the responser runs.
	 */
	private int code = -1;
	private String desc;
	private final IResponse<Void> responser = new IResponse<Void>() {
		@Override
		public void onResponse(int resultCode, String resultDesc, Void extraData) {
			code = resultCode;
			desc = resultDesc;
		}
	};

	/** Starts what the game started, runs TempActivity and hands its result back. */
	private CallBackActivity answer() {
		// Robolectric starts no activity by itself, so each started intent is read and that
		// activity is built by hand.
		Intent started = shadowOf(game).getNextStartedActivity();
		CallBackActivity callBack = Robolectric.buildActivity(CallBackActivity.class, started).setup().get();
		ShadowActivity.IntentForResult forTemp = shadowOf(callBack).getNextStartedActivityForResult();
		TempActivity temp = Robolectric.buildActivity(TempActivity.class, forTemp.intent).setup().get();
		assertTrue(temp.isFinishing());
		// Hands TempActivity's result code and intent back to CallBackActivity as the system
		// would; this lets it answer the responser and finish.
		shadowOf(callBack).receiveResult(forTemp.intent, shadowOf(temp).getResultCode(), shadowOf(temp).getResultIntent());
		assertTrue(callBack.isFinishing());
		return callBack;
	}

	@Test
	public void loginChangeAccountAndPayGetTheServiceAnswer() {
		CallBackActivity.Login(game, null, responser);
		answer();
		assertEquals(1, code);
		assertEquals("not signed in", desc);

		CallBackActivity.changeAccount(game, null, responser);
		answer();
		// Only the description is asserted here; code may still hold the value the login set.
		assertEquals("not signed in", desc);

		CallBackActivity.pay(game, new PayOrderInfo("o1", "gold", 600), responser);
		answer();
		assertEquals(1, code);
		assertEquals("unpaid", desc);
	}

	@Test
	public void withoutResponserFinishesAtOnce() {
		CallBackActivity callBack = Robolectric.buildActivity(CallBackActivity.class,
				new Intent(game, CallBackActivity.class).putExtra(CallBackActivity.INTENT_KEY_PARAMS, "login")).setup().get();
		assertTrue(callBack.isFinishing());
		// A null here shows it finished without asking TempActivity for anything.
		assertNull(shadowOf(callBack).getNextStartedActivityForResult());
	}

	@Test
	public void showFloatViewOpensThePage() {
		CallBackActivity.showFloatView(game, 0, "http://localhost/float", null, responser);
		Intent started = shadowOf(game).getNextStartedActivity();
		CallBackActivity callBack = Robolectric.buildActivity(CallBackActivity.class, started).setup().get();
		ShadowActivity.IntentForResult forTemp = shadowOf(callBack).getNextStartedActivityForResult();
		TempActivity temp = Robolectric.buildActivity(TempActivity.class, forTemp.intent).setup().get();
		// For the float view, TempActivity also starts the container, which the test then builds
		// to inspect.
		Intent container = shadowOf(temp).getNextStartedActivity();
		assertEquals(DKContainerActivity.class.getName(), container.getComponent().getClassName());
		shadowOf(callBack).receiveResult(forTemp.intent, shadowOf(temp).getResultCode(), shadowOf(temp).getResultIntent());
		assertEquals(0, code);

		DKContainerActivity page = Robolectric.buildActivity(DKContainerActivity.class, container).setup().get();
		// The test expects the web view to be the first child of dk_viewcontainer; its shadow
		// keeps the last url passed to loadUrl.
		WebView web = (WebView) ((RelativeLayout) page.findViewById(R.id.dk_viewcontainer)).getChildAt(0);
		assertEquals("http://localhost/float", shadowOf(web).getLastLoadedUrl());
	}
}
