/*
 * Robolectric tests for DKContainerActivity opened as the float view on a first page, with its
 * WebView taken as the first child of dk_viewcontainer. They cover the back key walking the
 * WebView history before finishing, and a close broadcast finishing the page and announcing
 * ACTION_H5_CLOSE. They also cover image upload: the "dkbridge" JavaScript object's uploadImage
 * opens a two-item chooser, and a gallery pick is posted to a local server. Its "/upload" records
 * the body and replies with JSON, while "/broken" answers 500.
 */
package com.bridetra.platform.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.baidu.platformsdk.wxpay.R;
import com.bridetra.platform.controllermanager.ViewType;
import com.bridetra.platform.floatview.DKFloatWebView;
import com.bridetra.platform.util.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DKContainerActivityTest {
	private HttpServer server;
	/**
	 * Volatile because the server thread writes it and the test thread reads it.
	 */
	private volatile String uploaded = "";
	private DKContainerActivity page;
	private WebView web;

	@Before
	public void open() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/upload", exchange -> {
			// ISO-8859-1 maps each byte to one char, so the binary image bytes cannot break the
			// text checks on the form parts.
			uploaded = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			byte[] reply = "{\"url\":\"http://localhost/img.png\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.createContext("/broken", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.start();
		// Done before setup() so the activity starts with external storage reported as mounted and
		// Utils.UPLOAD_DIR in place.
		new File(Utils.UPLOAD_DIR).mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DKContainerActivity.class)
				.putExtra("sdk_view_id", ViewType.VT_FloatView.getValue())
				.putExtra("dk_operate_url", "http://localhost/page1");
		page = Robolectric.buildActivity(DKContainerActivity.class, intent).setup().get();
		web = (WebView) ((RelativeLayout) page.findViewById(R.id.dk_viewcontainer)).getChildAt(0);
	}

	@After
	public void close() {
		server.stop(0);
	}

	@Test
	public void backGoesBackInThePageElseFinishes() {
		// With two entries the WebView can go back, so the first back key calls goBack once and
		// keeps the activity open; the second back key then finishes it.
		shadowOf(web).pushEntryToHistory("http://localhost/page1");
		shadowOf(web).pushEntryToHistory("http://localhost/page2");
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(page.isFinishing());
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(page.isFinishing());
	}

	@Test
	public void closeBroadcastFinishes() {
		// The broadcast is delivered only by the idle() below; the activity then finishes, and its
		// own last broadcast is ACTION_H5_CLOSE.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.bridetra.close"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.isFinishing());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("com.bridetra.ACTION_H5_CLOSE", sent.get(sent.size() - 1).getAction());
	}

	/** The page asks for an upload; the gallery's image is picked and goes to the server. */
	private void uploadPicked(String path) throws Exception {
		int port = server.getAddress().getPort();
		DKFloatWebView bridge = (DKFloatWebView) shadowOf(web).getJavascriptInterface("dkbridge");
		// The second argument is a JSON object of form fields; its uid arrives as a multipart
		// part, as the upload test checks.
		bridge.uploadImage("http://127.0.0.1:" + port + path, "{\"uid\":\"42\"}");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Two choices: item 1 starts ACTION_PICK for the gallery and item 0 starts the camera, as
		// cameraIsOffered shows.
		assertEquals(2, chooser.getListView().getAdapter().getCount());
		shadowOf(chooser).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

		// A real PNG in the cache dir serves as the gallery's choice and is returned by file URI
		// with RESULT_OK.
		File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		try (OutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		// The upload finishes off the main thread, so this polls up to 300 times 50 ms until
		// either a toast (failure) or a javascript: URL (the reply) appears.
		for (int i = 0; i < 300 && ShadowToast.shownToastCount() == 0
				&& !shadowOf(web).getLastLoadedUrl().startsWith("javascript:"); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void pickedImageIsUploadedAndTheReplyReachesThePage() throws Exception {
		uploadPicked("/upload");
		assertTrue(uploaded.contains("name=\"uid\"\r\n\r\n42"));
		// The file part is named Filedata with filename tmp.jpg, even though the picked file is
		// picked.png.
		assertTrue(uploaded.contains("name=\"Filedata\"; filename=\"tmp.jpg\""));
		// The server's JSON reply reaches the page through a javascript:uploadCallback( call that
		// carries its url.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:uploadCallback("));
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("img.png"));
	}

	@Test
	public void failedUploadToasts() throws Exception {
		uploadPicked("/broken");
		assertEquals("图片上传失败！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraIsOffered() {
		// The com.bridetra.uploadimg broadcast opens the same chooser, and its item 0 starts a
		// camera capture.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.bridetra.uploadimg"));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(page).getNextStartedActivityForResult().intent.getAction());
	}
}
