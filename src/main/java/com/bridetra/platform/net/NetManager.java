/*
 * Runs HTTP uploads off the main thread and reports back on it. Each uploadRequest call starts a
 * new thread that writes a multipart/form-data body and reads the reply. It then posts
 * onNetResponse with an UploadResult, or onNetResponseErr through fail, using a Handler bound to
 * the main looper. One shared instance, reached through getHttpConnect, holds that handler as its
 * only state.
 */
package com.bridetra.platform.net;

import android.os.Handler;
import android.os.Looper;

import com.bridetra.platform.netresponse.UploadResult;
import com.bridetra.platform.util.MyLogger;
import com.bridetra.platform.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP requests on a background thread; the listener is called on the main thread.
 */
public class NetManager {
	private static final NetManager instance = new NetManager();
	private static final MyLogger logger = MyLogger.getLogger("NetManager");

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static NetManager getHttpConnect() {
		return instance;
	}

	/** Posts the json's fields and the file under fileKey as multipart/form-data. */
	public void uploadRequest(final String url, final int requestTag, final String json,
			final String fileKey, final File file, final INetListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					// The boundary only has to differ from the body's contents; the time in
					// milliseconds changes it on every request.
					String boundary = "----dk" + System.currentTimeMillis();
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					DataOutputStream out = new DataOutputStream(conn.getOutputStream());
					// Each top-level JSON field becomes one text part; jsonToMap throws on invalid
					// json, which lands in the catch and reports code -1.
					for (Map.Entry<String, String> field : Utils.jsonToMap(json).entrySet()) {
						out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
								+ field.getKey() + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes("UTF-8"));
					}
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileKey
							+ "\"; filename=\"" + file.getName()
							+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
					InputStream in = new FileInputStream(file);
					byte[] buf = new byte[8192];
					// Copies the file in 8 KB chunks; read returns -1 at end of file, which ends
					// the loop.
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
					}
					in.close();
					// The closing delimiter follows the file bytes after a line break and carries
					// a trailing --.
					out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
					out.close();
					final int code = conn.getResponseCode();
					// Any non-2xx status is an error: 404 gives 404 / 100 = 4, so the listener
					// gets onNetResponseErr with 404 and the text HTTP 404.
					if (code / 100 != 2) {
						fail(listener, requestTag, code, "HTTP " + code);
						return;
					}
					ByteArrayOutputStream reply = new ByteArrayOutputStream();
					InputStream body = conn.getInputStream();
					for (int n; (n = body.read(buf)) > 0;) {
						reply.write(buf, 0, n);
					}
					body.close();
					final UploadResult result = new UploadResult(reply.toString("UTF-8"));
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onNetResponse(requestTag, result, requestTag);
						}
					});
				} catch (Exception e) {
					logger.e("upload failed: " + e);
					fail(listener, requestTag, -1, String.valueOf(e));
				}
			}
		}.start();
	}

	private void fail(final INetListener listener, final int requestTag, final int resultCode,
			final String errorString) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onNetResponseErr(requestTag, resultCode, requestTag, errorString);
			}
		});
	}
}
