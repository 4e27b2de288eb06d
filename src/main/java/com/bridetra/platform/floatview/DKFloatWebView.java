/*
 * Shows a web page in a WebView and bridges it to native code. initWithData loads the url, and the
 * page calls dkbridge.uploadImage, which broadcasts the request inside the app. The native side
 * later passes the server's reply to uploadCallback, which runs the page's own uploadCallback
 * function. back walks the page history before finishing the hosting activity, and after onDestroy
 * the WebView must not be used again.
 */
package com.bridetra.platform.floatview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bridetra.platform.controllermanager.ViewType;
import com.bridetra.platform.view.DKBaseView;

import org.json.JSONObject;

/**
 * The float web page. The page asks for an image upload through the "dkbridge" JavaScript
 * interface and gets the server's reply in its uploadCallback function.
 */
public class DKFloatWebView extends DKBaseView {
	private final Context context;
	private final WebView webView;

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	public DKFloatWebView(Context context) {
		this.context = context;
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		// Exposes this object to page scripts as window.dkbridge; only methods marked
		// @JavascriptInterface can be reached from them.
		webView.addJavascriptInterface(this, "dkbridge");
	}

	@Override
	public View getView() {
		return webView;
	}

	@Override
	public ViewType getViewType() {
		return ViewType.VT_FloatView;
	}

	@Override
	public void initWithData(Object data) {
		if (data != null) {
			webView.loadUrl(data.toString());
		}
	}

	/** Goes back in the page's history, else closes the activity. */
	public void back() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else if (context instanceof Activity) {
			((Activity) context).finish();
		}
	}

	/** Hands the upload reply to the page. */
	public void uploadCallback(String reply) {
		// JSONObject.quote turns the reply into a quoted, escaped string literal, so a reply such
		// as a"b reaches the page as uploadCallback("a\"b") instead of breaking the script.
		webView.loadUrl("javascript:uploadCallback(" + JSONObject.quote(reply) + ")");
	}

	/** Called by the page: asks DKContainerActivity to pick an image and upload it. */
	@JavascriptInterface
	public void uploadImage(String uploadUrl, String json) {
		Intent intent = new Intent("com.bridetra.uploadimg");
		// setPackage limits delivery to receivers inside this app.
		intent.setPackage(context.getPackageName());
		intent.putExtra("upload_url", uploadUrl);
		intent.putExtra("json", json);
		context.sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		webView.destroy();
	}
}
