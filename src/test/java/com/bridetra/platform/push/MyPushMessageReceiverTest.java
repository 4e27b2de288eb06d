/*
 * Robolectric tests that drive the app's push receiver with broadcasts whose "method" extra picks
 * the case. A bind saves the ids and sends set_tags, message JSON becomes a notification, and
 * clicks and arrivals add statistic records. A local HTTP server on a free port answers any path
 * ending in ".png" with one generated PNG and answers 404 otherwise. It counts every request, so
 * tests can tell whether an icon was fetched. push() delivers on the main looper, while message()
 * also sleeps in real time so that work off that thread can finish.
 */
package com.bridetra.platform.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.bridetra.platform.statistic.DKClickStatistic;
import com.bridetra.platform.util.SharePreferenceUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyPushMessageReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counts every request, 404s included; JUnit builds a new test object for each test, so each
	 * test starts at zero.
	 */
	private final AtomicInteger iconRequests = new AtomicInteger();
	private HttpServer server;
	private String base;

	@Before
	public void serveIcons() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] icon = png.toByteArray();
		// Port 0 lets the system pick a free port, so base is built afterwards from the port
		// actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			iconRequests.incrementAndGet();
			boolean found = exchange.getRequestURI().getPath().endsWith(".png");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? icon.length : -1);
			if (found) {
				exchange.getResponseBody().write(icon);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void push(Intent intent) {
		// setPackage limits the broadcast to this app's receivers, and the idle() after it runs
		// the queued onReceive before the test reads any result.
		app.sendBroadcast(intent.setAction(PushMessageReceiver.ACTION).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent bind(int code, String channel) {
		return new Intent().putExtra("method", "bind").putExtra("error_code", code)
				.putExtra("user_id", "u-" + channel).putExtra("channel_id", channel);
	}

	/**
	 * Walks the broadcast history newest first and returns the tags of the latest set_tags intent,
	 * or null when none was sent since the last clear.
	 */
	private List<String> lastTags() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if ("set_tags".equals(sent.get(i).getStringExtra("method"))) {
				return sent.get(i).getStringArrayListExtra("tags");
			}
		}
		return null;
	}

	@Test
	public void bindSavesIdsAndSetsTags() {
		SharePreferenceUtil prefs = SharePreferenceUtil.getInstance(app);
		prefs.saveString("mAppid", "777");
		push(bind(0, "c1"));
		assertEquals("c1", prefs.getString("push_channelid"));
		assertEquals("u-c1", prefs.getString("push_userid"));
		// The tags are the fixed "4.2.1" followed by the saved mAppid; with mAppid empty, as in
		// the next step, only "4.2.1" is left.
		assertEquals(Arrays.asList("4.2.1", "777"), lastTags());

		prefs.saveString("mAppid", "");
		push(bind(0, "c2"));
		assertEquals(Arrays.asList("4.2.1"), lastTags());

		// Cleared so that a null from lastTags proves the failed bind sent no set_tags, instead of
		// finding the one sent for c2.
		shadowOf(app).clearBroadcastIntents();
		push(bind(1, "c3"));
		assertEquals("c2", prefs.getString("push_channelid"));
		assertEquals(null, lastTags());
	}

	/** Pushes the message; waits for a notification, or with expectNone for the icon requests to end. */
	private List<Notification> message(String message, int requests, boolean expectNone) throws Exception {
		push(new Intent().putExtra("method", "message").putExtra("message", message));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Stops on the first notification or after 300 rounds. With expectNone it also waits until
		// at least the given number of icon requests has arrived and at least 10 rounds have
		// passed; for example, 0 requests ends after 10 rounds, about half a second of sleep.
		for (int i = 0; i < 300 && (!expectNone || iconRequests.get() < requests || i < 10)
				&& shadowOf(manager).getAllNotifications().isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		}
		return shadowOf(manager).getAllNotifications();
	}

	@Test
	public void messageWithIconBecomesNotification() throws Exception {
		List<Notification> shown = message("{\"title\":\"Sale\",\"content\":\"50% off\",\"url\":\"http://localhost/sale\","
				+ "\"iconurl\":\"" + base + "/icon.png\"}", 1, false);
		assertEquals(1, shown.size());
		Notification n = shown.get(0);
		assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("50% off", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("http://localhost/sale", shadowOf(n.contentIntent).getSavedIntent().getDataString());
	}

	@Test
	public void messageWithoutIconShowsNothing() throws Exception {
		// The empty message and the JSON without iconurl make no request at all; "/gone" does not
		// end in ".png", so it gets a 404 and no notification shows. The count of 1 proves that
		// only the third message fetched anything.
		assertTrue(message("", 0, true).isEmpty());
		assertTrue(message("{\"title\":\"Sale\"}", 0, true).isEmpty());
		assertTrue(message("{\"title\":\"Sale\",\"iconurl\":\"" + base + "/gone\"}", 1, true).isEmpty());
		assertEquals(1, iconRequests.get());
	}

	@Test
	public void clicksAndArrivalsAreCounted() {
		PushUtils.logStringCache = "";
		push(new Intent().putExtra("method", "notification_clicked").putExtra("title", "Sale"));
		assertTrue(PushUtils.logStringCache.matches("\\d\\d-\\d\\d-\\d\\d: 通知点击 title=\"Sale\".*"));
		List<String[]> records = DKClickStatistic.getInstance().getRecords();
		// The latest statistic record carries "33" for a click and, below, "32" for an arrival.
		assertEquals("33", records.get(records.size() - 1)[0]);

		push(new Intent().putExtra("method", "notification_arrived").putExtra("title", "Sale"));
		records = DKClickStatistic.getInstance().getRecords();
		assertEquals("32", records.get(records.size() - 1)[0]);
	}
}
