/*
 * Robolectric tests for the download receivers and the Aria classes behind them. Downloads start
 * through DownloadWapper.startDown and fetch from a local HTTP server, which also receives every
 * analytics event as the query string of an "/analytics" request. The tests wait for these events
 * and check entity states, notifications and the installer intent. AriaManager.APP and
 * DownloadEntity.STORE are static, so serve() resets them before each test. deliver() imitates
 * manifest dispatch for receivers that are not registered at runtime.
 */
package com.bridetra.sdk.download.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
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

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.AriaManager;
import com.arialyy.aria.core.download.DownloadEntity;
import com.arialyy.aria.core.download.DownloadTask;
import com.arialyy.aria.util.CheckUtil;
import com.baidu.platformsdk.wxpay.R;
import com.bridetra.sdk.download.DownloadWapper;
import com.bridetra.sdk.download.utils.DownloadAnalyticsRequest;
import com.bridetra.sdk.download.utils.Notifier;
import com.sun.net.httpserver.HttpServer;

import at.spardat.xma.xdelta.JarDelta;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadReceiversTest {
	/**
	 * A zip from the target folder serves as the valid APK and as the old version in the patch
	 * test; the path is relative to the working directory.
	 */
	private static final File APK = new File("target/resources.ap_");
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private final List<String> fetched = new CopyOnWriteArrayList<String>();
	private HttpServer server;
	private String base;
	private byte[] patch;

	@Before
	public void serve() throws Exception {
		// Static state survives from one test to the next, so the application context and the
		// stored entities are reset here.
		AriaManager.APP = null;
		DownloadEntity.STORE.clear();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/analytics")) {
				events.add(exchange.getRequestURI().getQuery());
			}
			fetched.add(path);
			byte[] body = path.equals("/good.apk") ? Files.readAllBytes(APK.toPath())
					: path.equals("/patch") ? patch : path.equals("/bad.apk") ? "no apk".getBytes() : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		DownloadAnalyticsRequest.ANALYTICS_URL = base + "/analytics";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Polls up to 300 times with 50 ms sleeps, idling the main looper each round, and fails the
	 * test if done is still false at the end.
	 */
	private void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private boolean sent(String action, String pkg) {
		for (String e : events) {
			// The trailing & keeps a package from matching a longer one: "com.game.ok" does not
			// match an event for "com.game.okay".
			if (e.startsWith("action=" + action + "&package=" + pkg + "&")) {
				return true;
			}
		}
		return false;
	}

	/** Delivers the broadcast as Android does: to each receiver whose manifest filter matches it. */
	private void deliver(Intent intent) throws Exception {
		// queryBroadcastReceivers matches the manifest filters; each receiver is built with its
		// no-arg constructor and run on the test thread, and the idle() after the loop runs
		// whatever they posted.
		for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, intent);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private DownloadEntity download(String pkg, String url, String md5, String orignalUrl) {
		String path = new File(app.getCacheDir(), pkg + ".apk").getPath();
		DownloadWapper.startDown(app, pkg, path, null, "g1", pkg, base + url, 2, md5, orignalUrl);
		// Looked up by package name in DownloadEntity.STORE; the result is null if nothing was
		// stored under that name.
		return Aria.download(app).getEntity(pkg);
	}

	private DownloadEntity entity(String pkg, int state, boolean manualPause) {
		DownloadEntity entity = new DownloadEntity();
		entity.setPackageName(pkg);
		entity.setFileName(pkg);
		entity.setDownloadUrl(base + "/good.apk");
		entity.setDownloadPath(new File(app.getCacheDir(), pkg + ".apk").getPath());
		entity.setState(state);
		entity.setManualPause(manualPause);
		entity.update();
		return entity;
	}

	private void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private Intent installer() {
		// Consumes the next started activity and returns it only when it is an ACTION_VIEW;
		// otherwise it returns null.
		Intent started = shadowOf(app).getNextStartedActivity();
		return started != null && Intent.ACTION_VIEW.equals(started.getAction()) ? started : null;
	}

	@Test
	public void downloadedApkIsCheckedAndInstalled() throws Exception {
		// The MD5 of the APK file itself is passed, so the check passes and the install begins.
		download("com.game.ok", "/good.apk", CheckUtil.getMD5(APK.getPath()), null);
		await(() -> sent("begininstall", "com.game.ok"));
		assertTrue(sent("begindownload", "com.game.ok") && sent("finishdownload", "com.game.ok"));
		assertEquals("application/vnd.android.package-archive", installer().getType());
	}

	@Test
	public void badDownloadsAreMarkedFailed() throws Exception {
		// A wrong MD5 ends in state 7 and a faildownload event, after "/good.apk" has been fetched
		// twice.
		DownloadEntity wrongMd5 = download("com.game.md5", "/good.apk", "0123", null);
		await(() -> wrongMd5.getState() == 7 && sent("faildownload", "com.game.md5"));
		assertEquals(2, Collections.frequency(fetched, "/good.apk"));

		// With no MD5 given, a body that is not an APK still ends in state 7.
		DownloadEntity invalid = download("com.game.bad", "/bad.apk", null, null);
		await(() -> invalid.getState() == 7 && sent("faildownload", "com.game.bad"));

		// Both objects share one package. moved is saved again after copy, then only copy gets a
		// different path, and the state broadcast carries copy. The expected result is a
		// failinstall event with code 204 and size 0B, and no installer.
		DownloadEntity moved = entity("com.game.moved", 9, false);
		DownloadEntity copy = entity("com.game.moved", 9, false);
		moved.update();
		copy.setDownloadPath("/elsewhere.apk");
		app.sendBroadcast(new Intent(DownloadTask.ACTION_STATE).putExtra("state", 6).putExtra("entity", copy));
		await(() -> events.contains("action=failinstall&package=com.game.moved&code=204&size=0B"));
		assertNull(installer());
	}

	@Test
	public void patchIsMergedWithTheInstalledApk() throws Exception {
		File newer = new File(app.getCacheDir(), "newer.apk");
		// newer holds every entry of the APK plus assets/extra.txt; the JarDelta between the two
		// becomes the body served at "/patch".
		try (ZipFile old = new ZipFile(APK); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(newer))) {
			for (ZipEntry e : Collections.list(old.entries())) {
				out.putNextEntry(new ZipEntry(e.getName()));
				out.write(old.getInputStream(e).readAllBytes());
			}
			out.putNextEntry(new ZipEntry("assets/extra.txt"));
			out.write("v2".getBytes());
		}
		ByteArrayOutputStream delta = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(delta)) {
			new JarDelta().computeDelta(new ZipFile(APK), new ZipFile(newer), out);
		}
		patch = delta.toByteArray();
		// Registers an installed package whose sourceDir is the APK, so the merge has an old
		// version to apply the patch to.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.game.patch";
		installed.applicationInfo = new ApplicationInfo();
		installed.applicationInfo.packageName = installed.packageName;
		installed.applicationInfo.sourceDir = APK.getAbsolutePath();
		shadowOf(app.getPackageManager()).installPackage(installed);

		download("com.game.patch", "/patch", null, base + "/full.apk");
		await(() -> sent("begininstall", "com.game.patch"));
		// The installer's data URI points at the merged file, which must contain the entry that
		// only newer had.
		try (ZipFile merged = new ZipFile(installer().getData().getPath())) {
			assertNotNull(merged.getEntry("assets/extra.txt"));
		}

		DownloadEntity broken = download("com.game.patch", "/bad.apk", null, base + "/full.apk");
		await(() -> broken.getState() == 7 && sent("faildownload", "com.game.patch"));
	}

	@Test
	public void stateEventsAreSentAndNotified() throws Exception {
		// A 404 gives a faildownload event with code 102 and size 0B, and a notification under
		// Notifier.ID_FAILED.
		download("com.game.404", "/missing", null, null);
		await(() -> events.contains("action=faildownload&package=com.game.404&code=102&size=0B"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(Notifier.ID_FAILED));

		DownloadEntity paused = entity("com.game.pause", 2, false);
		// pause() and cancel() on the target, followed by a state 8 broadcast with size 100 and
		// progress 10, must together yield pause, cancel and continue events.
		Aria.download(app).load(paused).pause();
		paused.setFileSize(100);
		paused.setCurrentProgress(10);
		Aria.download(app).load(paused).cancel();
		app.sendBroadcast(new Intent(DownloadTask.ACTION_STATE).putExtra("state", 8).putExtra("entity", paused));
		await(() -> sent("pausedownload", "com.game.pause") && sent("canceldownload", "com.game.pause")
				&& sent("continuedownload", "com.game.pause"));
	}

	@Test
	public void installReceiverTracksTheEntity() throws Exception {
		DownloadEntity entity = entity("com.game.inst", 9, false);
		deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.game.inst")));
		// AriaManager.APP was reset in serve() and nothing in this test has set it yet; this first
		// install broadcast leaves the entity at state 9.
		assertEquals(9, entity.getState());

		// Called only to set AriaManager.APP. The same delivery then marks the entity installed,
		// moves it to state 5, posts a notification keyed by the package name's hashCode and sends
		// finishinstall.
		Aria.download(app);
		deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.game.inst")));
		assertTrue(entity.isInstalled());
		assertEquals(5, entity.getState());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification("com.game.inst".hashCode()));
		await(() -> sent("finishinstall", "com.game.inst"));

		// Removing the package clears the installed flag and moves the entity to state 8.
		deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.game.inst")));
		assertFalse(entity.isInstalled());
		assertEquals(8, entity.getState());
	}

	@Test
	public void networkChangesResumeAndPauseDownloads() throws Exception {
		// Entities in states 7 and 6 are resumed, while the third is also 6 but manually paused
		// and stays that way. On wifi the first connectivity delivery sends no events and moves
		// nothing to state 2; only the second delivery starts the first two.
		entity("com.game.failed", 7, false);
		entity("com.game.stopped", 6, false);
		entity("com.game.user", 6, true);
		setNetwork(ConnectivityManager.TYPE_WIFI);
		deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(events.isEmpty());
		assertTrue(Aria.download(app).getEntityByState(2).isEmpty());
		deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(() -> sent("begindownload", "com.game.failed") && sent("begindownload", "com.game.stopped"));
		assertEquals(6, Aria.download(app).getEntity("com.game.user").getState());

		DownloadEntity.STORE.clear();
		DownloadEntity running = entity("com.game.run", 2, false);
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		// On a mobile network a running download (state 2) is paused to 6 and a dialog is shown;
		// its right button resumes the download to 2.
		deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(6, running.getState());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.dialog_button_right).performClick();
		assertEquals(2, running.getState());

		DownloadEntity waiting = entity("com.game.wait", 1, false);
		setNetwork(-1);
		// With no network, a waiting download (state 1) goes to 6 and a check-network toast is
		// shown.
		deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(app.getString(R.string.dk_dl_label_check_network), ShadowToast.getTextOfLatestToast());
		assertEquals(6, waiting.getState());
	}
}
