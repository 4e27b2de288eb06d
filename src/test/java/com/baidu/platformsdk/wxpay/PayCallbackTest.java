/*
 * Checks the payment callback activities under Robolectric. ProxyActivity refuses bad parameters
 * or a missing WeChat app, and otherwise hands on a pay request and finishes with the answer.
 * WXPayEntryActivity turns the WeChat code set through WXAPIFactory.setAnswer into a status
 * broadcast. AliPayActivity broadcasts a PayStatus read from its intent's is_success value.
 */
package com.baidu.platformsdk.wxpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.baidu.platformsdk.obf.PayStatus;
import com.baidu.platformsdk.pay.channel.ali.AliPayActivity;
import com.baidu.platformsdk.wxpay.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PayCallbackTest {
	/**
	 * A prepay json with every field the proxy needs; the one-field json used below lacks them and
	 * is refused.
	 */
	private static final String PREPAY = "{\"appid\":\"wx1\",\"partnerid\":\"p\",\"prepayid\":\"pp\","
			+ "\"package\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}";
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void resetAnswer() {
		// setAnswer is shared state, so each test's answer is reset to -2 and does not leak into
		// the next test.
		WXAPIFactory.setAnswer(-2);
	}

	/**
	 * Registering a package named com.tencent.mm is enough for the proxy to see WeChat as
	 * installed.
	 */
	private void installWeChat() {
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		shadowOf(app.getPackageManager()).installPackage(weChat);
	}

	private Intent finish(String params) {
		ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class,
				new Intent(app, ProxyActivity.class).putExtra("params", params)).setup().get();
		Intent toWeChat = shadowOf(app).getNextStartedActivity();
		// A refused request starts nothing, so the WeChat step runs only when the proxy has sent
		// the request on.
		if (toWeChat != null) {
			Robolectric.buildActivity(WXPayEntryActivity.class, toWeChat).setup();
			// Runs the main-thread work the entry activity posted, so the answer reaches the proxy
			// before it is checked.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(proxy.isFinishing());
		return shadowOf(proxy).getResultIntent();
	}

	@Test
	public void proxySendsPayReqAndFinishesWithWeChatsAnswer() {
		installWeChat();
		WXAPIFactory.setAnswer(0);
		assertEquals(0, finish(PREPAY).getIntExtra("resultCode", -1));
	}

	@Test
	public void proxyRefusesBadJsonAndMissingWeChat() {
		// WeChat is not installed here, yet the test requires the params error, code 1, to be
		// reported.
		Intent bad = finish("{\"appid\":\"wx1\"}");
		assertEquals(1, bad.getIntExtra("resultCode", -1));
		assertEquals(app.getString(R.string.bdp_plugin_wx_params_error), bad.getStringExtra("resultDes"));

		Intent missing = finish(PREPAY);
		assertEquals(2, missing.getIntExtra("resultCode", -1));
		assertEquals(app.getString(R.string.bdp_plugin_wx_not_support), missing.getStringExtra("resultDes"));
	}

	@Test
	public void wxPayEntryMapsWeChatCodes() {
		installWeChat();
		// Pairs of WeChat code and expected broadcast status: 0 gives 0, -2 gives 3, -3 to -5 give
		// 2, and -1 gives 1.
		int[][] cases = {{0, 0}, {-2, 3}, {-3, 2}, {-4, 2}, {-5, 2}, {-1, 1}};
		for (int[] c : cases) {
			WXAPIFactory.setAnswer(c[0]);
			WXAPIFactory.createWXAPI(app, null).sendReq(new PayReq());
			Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup();
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			// Broadcasts pile up across loop turns, so only the last one belongs to this case.
			Intent result = sent.get(sent.size() - 1);
			assertEquals(WXPayEntryActivity.WX_ACTION, result.getAction());
			assertEquals(c[1], result.getIntExtra(WXPayEntryActivity.RESULT_STATUS_KEY, -1));
		}
	}

	@Test
	public void aliPayBroadcastsItsStatus() {
		String[] returns = {"T", "F", "X"};
		PayStatus[] expected = {PayStatus.success, PayStatus.fail, PayStatus.cancel};
		for (int i = 0; i < returns.length; i++) {
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("bdpalipay://pay?is_success=" + returns[i]));
			assertEquals(expected[i], aliPay(view));
		}
		// An intent with no is_success data, sent straight to the activity, must give
		// PayStatus.submit.
		assertEquals(PayStatus.submit, aliPay(new Intent(app, AliPayActivity.class)));
	}

	private Object aliPay(Intent intent) {
		assertTrue(Robolectric.buildActivity(AliPayActivity.class, intent).setup().get().isFinishing());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent result = sent.get(sent.size() - 1);
		assertEquals(AliPayActivity.ALI_ACTION, result.getAction());
		return result.getSerializableExtra(AliPayActivity.RESULT_STATUS_KEY);
	}
}
