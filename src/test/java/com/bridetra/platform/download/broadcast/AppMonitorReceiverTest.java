/*
 * Exercises the manifest-registered receivers that react to media, network and package broadcasts,
 * using Robolectric's shadow services and the app's download database. send delivers an intent the
 * way Android would, and await polls until background work has finished. Small helpers save
 * download records, install packages, set the active network and read what was broadcast or
 * queued. Each test then checks toasts, resubmitted downloads, the installed-apps table, the
 * AppCache lists, sent broadcasts, DownloadManager requests and notifications.
 */
package com.bridetra.platform.download.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.baidu.platformsdk.wxpay.R;
import com.bridetra.platform.db.AppDao;
import com.bridetra.platform.db.DbManager;
import com.bridetra.platform.download.mode.DownloadAppInfo;
import com.bridetra.platform.download.mode.InstalledAppInfo;
import com.bridetra.platform.download.utils.AppCache;
import com.bridetra.platform.download.utils.AppManager;
import com.bridetra.platform.download.utils.AppUtil;
import com.bridetra.platform.download.utils.BroadcaseSender;
import com.bridetra.platform.download.utils.PackageHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppMonitorReceiverTest {
	private static final int DONE = DownloadManager.STATUS_SUCCESSFUL;
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppDao dao = DbManager.getAppDbHandler();
	private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

	/** Delivers the broadcast as Android does: to each receiver whose manifest filter matches it. */
	private void send(Intent intent) throws Exception {
		// Finds receivers through the manifest's intent filters and creates a fresh instance of
		// each by class name, as Android does for manifest receivers.
		for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, intent);
		}
		// Runs the work the receivers posted to the main thread before the test checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 300 times at 50 ms, about 15 seconds, running main-thread work on each turn
		// so that results posted from background threads arrive. The final assert fails the test
		// on timeout.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private List<String> sentActions() {
		List<String> actions = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			actions.add(i.getAction());
		}
		return actions;
	}

	/** The urls of the download records that DownloadManager has queued under their saved ids. */
	private List<String> queuedUrls() {
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		List<String> urls = new ArrayList<String>();
		for (DownloadAppInfo d : dao.getDownloads()) {
			// Records with no request under their id are left out, so a url appears only once
			// DownloadManager really holds it.
			if (shadowOf(dm).getRequest(d.getDownloadId()) != null) {
				urls.add(shadowOf(shadowOf(dm).getRequest(d.getDownloadId())).getUri().toString());
			}
		}
		return urls;
	}

	private DownloadAppInfo record(long id, String pkg, String dest, int status) {
		DownloadAppInfo d = new DownloadAppInfo(id, pkg, "Game", "1.0", 2, "http://localhost/" + pkg + ".apk", "g" + id, dest, status);
		dao.saveDownload(d);
		return d;
	}

	private void install(String pkg, boolean system) {
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.versionCode = 1;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		// FLAG_SYSTEM marks a system app, which the receivers must not record.
		p.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(app.getPackageManager()).installPackage(p);
	}

	private void setNetwork(int type, boolean connected) {
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void mediaUnmountedToasts() throws Exception {
		send(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
		assertEquals(app.getString(R.string.dk_sdcard_unmounted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void networkResubmitsDownloadsAndQueuesClientUpdate() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build UPDATE_URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/update", exchange -> {
			// The update reply: version code 99 and the client url that the test later expects to
			// find queued.
			byte[] reply = "{\"versionCode\":99,\"versionName\":\"9.9\",\"url\":\"http://localhost/client.apk\"}".getBytes();
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		AppUtil.UPDATE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/update";
		try {
			// A failed record under id 999 that was never enqueued, so it can only appear in
			// DownloadManager again under a new id.
			record(999, "com.game.half", null, DownloadManager.STATUS_FAILED);
			setNetwork(ConnectivityManager.TYPE_WIFI, true);
			send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			// Both the failed game and the client update must end up queued in DownloadManager.
			await(() -> queuedUrls().contains("http://localhost/com.game.half.apk")
					&& queuedUrls().contains("http://localhost/client.apk"));
			// Every record now carries its new DownloadManager id; none keeps the old 999.
			for (DownloadAppInfo d : dao.getDownloads()) {
				assertNotEquals(999, d.getDownloadId());
			}
		} finally {
			// Stops the server even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void networkChangesToast() throws Exception {
		// No active network must produce the network-unavailable toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(app.getString(R.string.dk_alert_network_inavailble), ShadowToast.getTextOfLatestToast());

		// Wi-Fi comes first, so the next broadcast is a change from Wi-Fi to mobile data.
		setNetwork(ConnectivityManager.TYPE_WIFI, true);
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		setNetwork(ConnectivityManager.TYPE_MOBILE, true);
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(app.getString(R.string.dk_network_changed_to_mobile), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void packageAddedRecordsTheAppAndDropsItsDownload() throws Exception {
		install("com.game.a", false);
		record(7, "com.game.a", null, DONE);
		send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.game.a")));
		// Package work runs in the background, so ACTION_PACKAGE_ADDED is awaited as the sign that
		// it finished before the rest is checked.
		await(() -> sentActions().contains(BroadcaseSender.ACTION_PACKAGE_ADDED));
		assertTrue(sentActions().contains(BroadcaseSender.ACTION_PACKAGE_PRE));
		assertEquals("com.game.a", dao.getInstalled().get(0).packageName);
		// Installing the game removes its finished download from the table and from AppCache.
		assertTrue(dao.getDownloads().isEmpty());
		assertEquals(1, AppCache.getInstance().installs.size());
		assertTrue(AppCache.getInstance().downloads.isEmpty());
	}

	@Test
	public void ownAndSystemPackagesGetNoRecord() throws Exception {
		install("com.android.sys", true);
		for (String pkg : new String[] {"com.android.sys", app.getPackageName()}) {
			// Cleared on each turn so that await waits for this package's broadcast, not the
			// previous one's.
			shadowOf(app).clearBroadcastIntents();
			send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
			await(() -> sentActions().contains(BroadcaseSender.ACTION_PACKAGE_ADDED));
		}
		// Neither the system package nor this app's own package gets an installed record.
		assertTrue(dao.getInstalled().isEmpty());
	}

	@Test
	public void packageRemovedDropsRecordsAndMissingDownloads() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		dm.remove(dm.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/x")))); // ids start above 0
		// Its destination file does not exist, unlike c.apk, which is created below.
		long id = dm.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/b.apk")).setDestinationUri(Uri.parse("file:///gone/b.apk")));
		shadowOf(shadowOf(dm).getRequest(id)).setStatus(DONE);
		dao.addInstalled(new InstalledAppInfo("com.game.b", "B", "1.0", 1));
		record(id, "com.game.b", "file:///gone/b.apk", DONE);
		File kept = new File(app.getFilesDir(), "c.apk");
		kept.createNewFile();
		record(id + 1, "com.game.c", Uri.fromFile(kept).toString(), DONE);
		// Loads both records into AppCache so the test can see one of them dropped.
		AppCache.getInstance().refreshDownload(app);
		// A notification under b's download id, which the removal must cancel.
		nm.notify((int) id, new Notification());

		send(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.game.b")));
		await(() -> sentActions().contains(BroadcaseSender.ACTION_PACKAGE_REMOVED));
		assertTrue(dao.getInstalled().isEmpty());
		assertTrue(sentActions().contains(AppManager.ACTION_APP_REMOVED));
		assertTrue(sentActions().contains(PackageHelper.ACTION_PACKAGE_STATUS_CHANGED));
		// b's DownloadManager request is removed.
		assertEquals(0, shadowOf(dm).getRequestCount());
		// Only c's record, whose file exists, survives.
		assertEquals(1, dao.getDownloads().size());
		assertEquals("com.game.c", AppCache.getInstance().downloads.get(0).getPackageName());
		assertEquals(1, AppCache.getInstance().downloads.size());
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void packageRemovedForAnUpdateKeepsTheRecord() throws Exception {
		dao.addInstalled(new InstalledAppInfo("com.game.b", "B", "1.0", 1));
		// EXTRA_REPLACING marks the removal as part of an update, which must keep the installed
		// record and send no ACTION_APP_REMOVED.
		send(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.game.b")).putExtra(Intent.EXTRA_REPLACING, true));
		await(() -> sentActions().contains(BroadcaseSender.ACTION_PACKAGE_REMOVED));
		assertEquals(1, dao.getInstalled().size());
		assertFalse(sentActions().contains(AppManager.ACTION_APP_REMOVED));
	}
}
