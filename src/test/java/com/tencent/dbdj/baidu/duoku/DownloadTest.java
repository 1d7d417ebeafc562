/*
 * Tests the resource download path against a local HTTP server. The server serves a fixed
 * 8192-byte archive in two halves and holds the second half until the gate latch opens, so a test
 * can catch a transfer midway. It logs each Range header. DownloadService reports progress by
 * posting its DownloadHandler to a main-looper handler whose states the tests collect, and
 * Engine.await idles the looper until the worker thread gets there. Partial archives and the
 * d.cofig total are written straight into the game folder to set up resume cases, and StatFs
 * figures are faked to drive the free-space check.
 */
package com.tencent.dbdj.baidu.duoku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * Filled with i*31 per byte, so any misplaced or missing range shows up as a byte mismatch.
	 */
	private final byte[] data = new byte[8192];
	/**
	 * Synchronized because the server's pooled threads add to it while the test thread reads it.
	 */
	private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
	private final List<Integer> states = new ArrayList<>();
	private HttpServer server;
	/**
	 * Starts open; a test replaces it with a count of 1 to hold responses midway.
	 */
	private CountDownLatch gate = new CountDownLatch(0);
	private int status = 200;
	private ActivityController<Aegis> controller;
	private Aegis aegis;
	private DownLoadApp app;
	private File dir;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 31);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The gate is read once per request, so replacing the field later affects only new
			// requests. The Wi-Fi test relies on this to hold two requests on different latches.
			CountDownLatch wait = gate;
			String range = exchange.getRequestHeaders().getFirst("Range");
			ranges.add(String.valueOf(range));
			// Keeps every digit in the header, so "bytes=100-" gives 100; no header means the full
			// body from 0.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			if (range != null) {
				exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			}
			// Any non-200 status is sent with no body. Otherwise the status is 206 with a Range
			// and 200 without, and the length is what remains from the offset.
			exchange.sendResponseHeaders(status != 200 ? status : range == null ? 200 : 206, status != 200 ? -1 : data.length - from);
			OutputStream out = exchange.getResponseBody();
			// For a request from 100, the first write covers bytes 100 to 4145 and the held second
			// write covers 4146 to 8191.
			int half = from + (data.length - from) / 2;
			try {
				out.write(data, from, half - from);
				out.flush();
				Thread.sleep(200);
				// Waits at most 10 s, so a latch that is never released still ends the response.
				wait.await(10, TimeUnit.SECONDS);
				out.write(data, half, data.length - half);
			} catch (Exception e) {
				// the client went away
			}
			exchange.close();
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();

		controller = Engine.launch();
		aegis = controller.get();
		app = (DownLoadApp) aegis.getApplication();
		app.setUrl(url());
		dir = new File(aegis.GetGameDirPath());
		// Enough room by default: 1000 free blocks.
		space(1000);
	}

	@After
	public void tearDown() {
		gate.countDown();
		server.stop(0);
	}

	private String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private void space(int blocks) {
		// ShadowStatFs counts 4096-byte blocks here, so free bytes are blocks × 4096. Only the
		// free and available counts vary.
		ShadowStatFs.registerStats(Aegis.s_sdCardPath, 1000, blocks, blocks);
	}

	private DownloadService service() {
		// Builds the service directly and takes it from its binder, then routes its progress
		// messages into states on the main looper.
		DownloadService service = ((DownloadService.ServiceBinder) Robolectric.buildService(DownloadService.class)
				.create().get().onBind(new Intent())).getService();
		service.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Each message carries the handler itself, so the state is read when the message
				// is handled, not when it was sent.
				states.add(((DownloadHandler) msg.obj).getState());
			}
		});
		return service;
	}

	private void file(String name, byte[] content) throws Exception {
		Files.write(new File(dir, name).toPath(), content);
	}

	private void config(long total) throws Exception {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "d.cofig")))) {
			// d.cofig holds the expected total as one big-endian long; without it the handler asks
			// for no Range, as shownProgress shows.
			out.writeLong(total);
		}
	}

	private DownloadHandler handler() {
		// Each call makes a fresh handler, which reads the config and the partial archive as they
		// are at that moment.
		return new DownloadHandler(DownloadHandler.NET_STATE_GPRS, url(), dir.getPath());
	}

	private byte[] zip() throws Exception {
		return Files.readAllBytes(new File(dir, "ResDownLoad.zip").toPath());
	}

	@Test
	public void serviceDownloadsTheArchiveAndReportsProgressThenCompletion() throws Exception {
		DownloadService service = service();
		service.sendDownloadHandler();
		// The first reported state is STATE_DEFAULT. On completion the archive matches byte for
		// byte, unzip.ini is written, d.cofig is removed and the service drops its handler.
		Engine.await(() -> states.contains(DownloadHandler.STATE_COMPLETE));
		assertEquals(DownloadHandler.STATE_DEFAULT, (int) states.get(0));
		assertArrayEquals(data, zip());
		assertTrue(new File(dir, "unzip.ini").exists());
		assertFalse(new File(dir, "d.cofig").exists());
		// One request with no Range header, logged as "null".
		assertEquals(Collections.singletonList("null"), ranges);
		assertNull(service.getDownloadHandler());
	}

	@Test
	public void partialArchiveResumesWithRange() throws Exception {
		// Total 8192 with 100 bytes on disk: the single request asks for bytes=100-, and both
		// pieces join into the full archive.
		config(data.length);
		file("ResDownLoad.zip", Arrays.copyOf(data, 100));
		DownloadService service = service();
		service.sendDownloadHandler();
		Engine.await(() -> states.contains(DownloadHandler.STATE_COMPLETE));
		assertEquals(Collections.singletonList("bytes=100-"), ranges);
		assertArrayEquals(data, zip());
	}

	@Test
	public void failuresAreReportedAndFreeSpaceMustBeThreeTimesTheSize() throws Exception {
		DownloadService service = service();
		// A 404 ends in STATE_ERROR and clears the handler, so the next send starts a new one.
		status = 404;
		service.sendDownloadHandler();
		Engine.await(() -> states.contains(DownloadHandler.STATE_ERROR));
		assertNull(service.getDownloadHandler());

		status = 200;
		// 5 blocks is 20480 bytes, under three times 8192 = 24576. So the download stops with
		// STATE_MEM_NOT_ENOUGH before any archive is written.
		space(5);
		service.sendDownloadHandler();
		Engine.await(() -> states.contains(DownloadHandler.STATE_MEM_NOT_ENOUGH));
		assertNull(service.getDownloadHandler());
		assertFalse(new File(dir, "ResDownLoad.zip").exists());

		// 6 blocks is exactly 24576 bytes, and equality is enough to proceed.
		space(6);
		service.sendDownloadHandler();
		Engine.await(() -> states.contains(DownloadHandler.STATE_COMPLETE));
		assertArrayEquals(data, zip());
	}

	private void network(int type, boolean up) {
		// Sets the given network's state and broadcasts CONNECTIVITY_ACTION, then idles the looper
		// so the receiver has run before this returns.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
				up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, up,
				up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void networkChangePausesTheDownloadAndResumesItWhenANetworkIsBack() throws Exception {
		// Holds the response after its first half, so the network can drop mid-transfer.
		gate = new CountDownLatch(1);
		DownloadService service = service();
		service.sendDownloadHandler();
		Engine.await(() -> states.contains(DownloadHandler.STATE_DEFAULT));
		DownloadHandler handler = service.getDownloadHandler();

		network(ConnectivityManager.TYPE_MOBILE, false);
		// The broadcast marks the handler at once, while its request is still open.
		assertEquals(DownloadHandler.STATE_NET_CHANGE, handler.getState());
		gate.countDown();
		// After the held half arrives, the state stays NET_CHANGE and part of the archive is on
		// disk. This state is never posted to the service's handler.
		Thread.sleep(300);
		assertEquals(DownloadHandler.STATE_NET_CHANGE, handler.getState());
		int saved = zip().length;
		assertTrue(saved > 0 && saved < data.length);
		assertFalse(states.contains(DownloadHandler.STATE_NET_CHANGE));
		// A second loss broadcast starts no request, because no network is up.
		network(ConnectivityManager.TYPE_MOBILE, false);
		assertEquals("no network, no resume", 1, ranges.size());

		network(ConnectivityManager.TYPE_WIFI, true);
		Engine.await(() -> states.contains(DownloadHandler.STATE_COMPLETE));
		// Wi-Fi coming back resumes from exactly the number of bytes already saved.
		assertEquals(Arrays.asList("null", "bytes=" + saved + "-"), ranges);
		assertArrayEquals(data, zip());
	}

	@Test
	public void wifiOnlyDeviceResumesOnANewReadWhileTheOldOneIsStillBlocked() throws Exception {
		CountDownLatch first = gate = new CountDownLatch(1);
		DownloadService service = service();
		service.sendDownloadHandler();
		Engine.await(() -> states.contains(DownloadHandler.STATE_DEFAULT));
		DownloadHandler handler = service.getDownloadHandler();
		// No mobile network at all, so Wi-Fi is the only one that can come back.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		network(ConnectivityManager.TYPE_WIFI, false);
		assertEquals(DownloadHandler.STATE_NET_CHANGE, handler.getState());
		int saved = zip().length;

		// A new gate for the resumed request only; the first request keeps waiting on its own
		// latch.
		gate = new CountDownLatch(1);
		network(ConnectivityManager.TYPE_WIFI, true);
		// Waits until the resumed request has written past the saved size, then lets the old
		// request finish; the archive must still equal data at the end.
		Engine.await(() -> service.getDownloadHandler() != null && service.getDownloadHandler().getDownloadSize() > saved);
		first.countDown();
		Thread.sleep(300);
		gate.countDown();
		Engine.await(() -> states.contains(DownloadHandler.STATE_COMPLETE));
		assertArrayEquals(data, zip());
	}

	@Test
	public void shownProgressRunsThreeTimesFasterThenAtHalfRate() throws Exception {
		DownloadHandler handler = handler();
		// Without d.cofig there is no total, so no Range header is built and onReceive reports
		// false.
		assertNull("no total known, no Range", handler.getHeaders());
		assertFalse(handler.onReceive());

		config(1000);
		file("ResDownLoad.zip", new byte[100]);
		handler = handler();
		// 100 of 1000 bytes is shown as 300, three times the real amount, giving 30%.
		assertEquals(300, handler.getCurrentLength());
		assertEquals(30, handler.getPercent());
		assertEquals("bytes=100-", handler.getHeaders()[0].getValue());
		file("ResDownLoad.zip", new byte[600]);
		handler = handler();
		// 600 of 1000 is shown as 800: past the threefold stretch, the display closes the rest at
		// half rate, 600 + 400 / 2.
		assertEquals(800, handler.getCurrentLength());
		assertEquals(80, handler.getPercent());
	}

	@Test
	public void changedTotalDiscardsThePartialArchive() throws Exception {
		config(1000);
		file("ResDownLoad.zip", new byte[100]);
		DownloadHandler handler = handler();
		// A server total equal to the stored one keeps the 100 bytes already saved.
		handler.onRange(1000);
		assertEquals(100, handler.getLength());
		assertTrue(new File(dir, "ResDownLoad.zip").exists());
		// A different total deletes the partial archive and resets the length to 0. It also stores
		// the new total, since a fresh handler reads 2000.
		handler.onRange(2000);
		assertEquals(0, handler.getLength());
		assertFalse(new File(dir, "ResDownLoad.zip").exists());
		assertEquals(2000, handler().getTotalLength());
	}

	@Test
	public void notificationsShowProgressThenCompletionOrError() throws Exception {
		config(1000);
		file("ResDownLoad.zip", new byte[100]);
		DownloadHandler handler = handler();
		NotiryManager notiry = app.getNotiryManager();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		notiry.sendDownloadNotify(handler);
		// While the download runs, the notification carries FLAG_NO_CLEAR and a custom content
		// view.
		Notification shown = shadowOf(nm).getNotification(1114112);
		assertEquals(Notification.FLAG_NO_CLEAR, shown.flags & Notification.FLAG_NO_CLEAR);
		assertNotNull(shown.contentView);

		// The completion message goes through the callback handler as the service would send it;
		// afterwards the notification has only FLAG_AUTO_CANCEL.
		handler.setState(DownloadHandler.STATE_COMPLETE);
		Message msg = notiry.getDownloadHandlerCallBack().obtainMessage();
		msg.obj = handler;
		msg.sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		shown = shadowOf(nm).getNotification(1114112);
		assertEquals(Notification.FLAG_AUTO_CANCEL, shown.flags);
		assertEquals("游戏资源下载完成", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		notiry.sendDownloadErrorNotify();
		assertEquals("游戏资源下载失败", shadowOf(nm).getNotification(1114112).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Progress, completion and error all use the same notification id, so each replaces the
		// last and a single cancel removes it.
		notiry.cancelDownloadNotify();
		assertNull(shadowOf(nm).getNotification(1114112));
	}

	@Test
	public void packageUrlFollowsScreenHeight() {
		// Under the default test screen the 480x320 package is chosen. Rebuilt activities on
		// larger screens pick 800x480 and then 1024x960, and the last also sets the version type.
		aegis.SetDownloadResUrl();
		assertEquals("http://res.example/zip/res_480_320_8.zip", app.getUrl());
		RuntimeEnvironment.setQualifiers("w960dp-h540dp");
		Robolectric.buildActivity(Aegis.class).setup();
		assertEquals("http://res.example/zip/res_800_480_8.zip", app.getUrl());
		RuntimeEnvironment.setQualifiers("w1280dp-h720dp");
		Robolectric.buildActivity(Aegis.class).setup();
		assertEquals("http://res.example/zip/res_1024_960_8.zip", app.getUrl());
		assertEquals(Aegis.VERSION_1024_960, Aegis.m_nVerisonType);
	}

	private String text(int id) {
		return ((TextView) aegis.findViewById(id)).getText().toString();
	}

	@Test
	public void appDownloadsThenInitialisesTheGameWithRetry() throws Exception {
		file("old.dat", new byte[1]);
		// Tells Robolectric which binder to hand back, so bindService reaches a real service
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				Robolectric.buildService(DownloadService.class).create().get().onBind(new Intent()));
		gate = new CountDownLatch(1);
		app.bindService();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull("download screen", aegis.findViewById(R.id.pb_download));
		gate.countDown();
		// Polls for up to 10 s (500 × 20 ms) until unzip.ini appears.
		for (int i = 0; i < 500 && !new File(dir, "unzip.ini").exists(); i++) {
			Thread.sleep(20);
		}
		String sd = Aegis.s_sdCardPath;
		// With no SD path, game setup fails and shows its error dialog.
		Aegis.s_sdCardPath = null;
		Engine.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("初始化游戏失败，请检查SD 卡是否可以正常使用。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		TextView shown = aegis.findViewById(R.id.textView1);
		// Pausing and resuming rebuilds the init screen, so the TextView is a new object with the
		// same message.
		controller.pause().resume();
		assertNotSame("resuming shows the init screen anew", shown, aegis.findViewById(R.id.textView1));
		assertEquals("正在初始化游戏环境，请不要退出游戏。", text(R.id.textView1));
		Aegis.s_sdCardPath = sd;
		// With the path restored, the positive button retries. Setup then writes INSTALL/INFO = 1,
		// returns to the splash, and removes old.dat while keeping the game folder.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Engine.await(() -> aegis.getSharedPreferences("INSTALL", Context.MODE_PRIVATE).getInt("INFO", 0) == 1);
		assertNull("the splash again", aegis.findViewById(R.id.pb_download));
		assertFalse(aegis.IsDelOldFiles());
		assertFalse(new File(dir, "old.dat").exists());
		assertTrue(dir.isDirectory());
	}
}
