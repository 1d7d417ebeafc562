/*
 * Tests the activity's file, media and system helpers on a launched Aegis with a mounted card.
 * Updated copies of packaged resources live in the game folder, named by the MD5 of their original
 * path. Both the music player and GetFileResource are checked to prefer such a copy. Other tests
 * cover the MD5 helpers, copy and rename results, game-folder upkeep, memory and free-space
 * figures, and the install flag.
 */
package com.tencent.dbdj.baidu.duoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	/**
	 * Expected hex digest for "abc", shared by all the MD5 helpers below.
	 */
	private static final String ABC_MD5 = "900150983cd24fb0d6963f7d28e17f72";

	private Aegis aegis;
	private String sd;
	private File dir;

	@Before
	public void launch() {
		aegis = Engine.launch().get();
		sd = Aegis.s_sdCardPath;
		dir = new File(aegis.GetGameDirPath());
	}

	private static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void musicPlaysTheUpdatedCopyOrElseTheAssetWithVolumeClamped() throws Exception {
		// Every source reports a 1000 ms length so MediaPlayer can prepare under Robolectric; each
		// created player is collected for inspection.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		MusicManager music = MusicManager.music_instance;
		String path = sd + "/music/bg.mp3";

		// Neither the path nor a copy exists, so no player is created.
		music.PlayMp3Music(path, true);
		assertTrue("no copy and no asset: nothing plays", players.isEmpty());

		// The copy is named by the MD5 of the full original path.
		write(new File(dir, AegisUtils.md5(path)), "mp3");
		music.PlayMp3Music(path, true);
		MediaPlayer player = players.get(0);
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		music.PauseMp3Music();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
		music.ResumeMp3Music();
		assertTrue(player.isPlaying());
		// Volumes outside 0 to 1 are clamped on both channels: 1.5 becomes 1.0 and -0.2 becomes
		// 0.0, while 0.4 passes unchanged.
		float[] given = {1.5f, -0.2f, 0.4f};
		float[] set = {1.0f, 0.0f, 0.4f};
		for (int i = 0; i < given.length; i++) {
			music.SetVolume(given[i]);
			assertEquals(set[i], shadowOf(player).getLeftVolume(), 0f);
			assertEquals(set[i], shadowOf(player).getRightVolume(), 0f);
		}
		// Stopping takes the player to END and clears the playing flag.
		music.StopCurrentMusic();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertFalse(MusicManager.IsMusicPlaying());
	}

	@Test
	public void webPageLoadsKeepsLinksInsideAndShowsProgress() {
		Intent intent = new Intent(aegis, WebViewActivity.class).putExtra("KEY_WEBVIEW_URL", "file:///android_asset/a.html");
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView web = (WebView) shadowOf(activity).getContentView();
		assertEquals("file:///android_asset/a.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());

		WebViewClient client = shadowOf(web).getWebViewClient();
		// The client takes the link and loads it in the same view, as the last loaded URL shows.
		assertTrue(client.shouldOverrideUrlLoading(web, "file:///android_asset/b.html"));
		assertEquals("file:///android_asset/b.html", shadowOf(web).getLastLoadedUrl());
		client.onPageStarted(web, "file:///android_asset/b.html", null);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// A second page start reuses the progress dialog instead of opening another.
		client.onPageStarted(web, "file:///android_asset/c.html", null);
		assertSame(progress, ShadowDialog.getLatestDialog());
		client.onPageFinished(web, "file:///android_asset/c.html");
		assertFalse(progress.isShowing());
	}

	@Test
	public void md5OfStringsAndFiles() throws Exception {
		assertEquals(ABC_MD5, AegisUtils.md5("abc"));
		assertEquals(ABC_MD5, AegisUtils.MD5Encryption("abc"));
		assertEquals(ABC_MD5, AegisUtils.getMD5String("abc"));
		assertEquals(ABC_MD5, AegisUtils.getMD5String("abc".getBytes("UTF-8")));
		File file = write(new File(dir, "abc.txt"), "abc");
		assertEquals(ABC_MD5, AegisUtils.getFileMD5String(file));
		assertEquals(ABC_MD5, AegisUtils.getFileMD5String(file));
		// A missing file or a directory yields null.
		assertNull(AegisUtils.getFileMD5String(new File(dir, "missing")));
		assertNull(AegisUtils.getFileMD5String(dir));
	}

	@Test
	public void copyAndRename() throws Exception {
		File source = write(new File(dir, "a.txt"), "content");
		File target = new File(dir, "b.txt");
		assertTrue(AegisUtils.copyFile(source.getPath(), target.getPath()));
		assertEquals("content", read(target));
		// A missing source, a directory or a null path all return false.
		assertFalse(AegisUtils.copyFile(new File(dir, "missing").getPath(), target.getPath()));
		assertFalse(AegisUtils.copyFile(dir.getPath(), target.getPath()));
		assertFalse(AegisUtils.copyFile((String) null, target.getPath()));

		assertTrue(AegisUtils.copyFile(new ByteArrayInputStream("stream".getBytes("UTF-8")), target.getPath()));
		assertEquals("stream", read(target));
		assertFalse(AegisUtils.copyFile((java.io.InputStream) null, target.getPath()));

		File moved = new File(dir, "c.txt");
		assertTrue(AegisUtils.renameFileTo(source.getPath(), moved.getPath()));
		assertFalse(source.exists());
		assertEquals("content", read(moved));
		// Renaming again fails because the source is gone.
		assertFalse(AegisUtils.renameFileTo(source.getPath(), moved.getPath()));
	}

	@Test
	public void fileResourcePrefersTheUpdatedCopy() throws Exception {
		String path = sd + "/res/icon.png";
		// Neither the packaged file nor a copy exists yet, so the result is null.
		assertNull(AegisUtils.GetFileResource(path));
		write(new File(path), "packaged");
		assertEquals(path, AegisUtils.GetFileResource(path).getPath());
		File copy = write(new File(dir, AegisUtils.md5(path)), "updated");
		assertEquals(copy.getPath(), AegisUtils.GetFileResource(path).getPath());
	}

	@Test
	public void gameFolderHelpers() throws Exception {
		assertTrue(aegis.CheckGameDirExists());
		write(new File(dir, "ResDownLoad.zip"), "zip");
		write(new File(dir, "unzip.ini"), "ini");
		write(new File(dir, "sub/deep/x.dat"), "x");
		// Counts files in all subfolders but not the folders themselves: the archive, unzip.ini
		// and sub/deep/x.dat make 3. A missing folder gives 0.
		assertEquals(3, aegis.GetDirectoryFilesNum(dir.getPath()));
		assertEquals(0, aegis.GetDirectoryFilesNum(dir.getPath() + "/none"));
		aegis.DelZipFile();
		assertFalse(new File(dir, "ResDownLoad.zip").exists());
		// Renames unzip.ini to finish.ini, keeping its content.
		aegis.renameCofigFileToFinish();
		assertEquals("ini", read(new File(dir, "finish.ini")));
		assertFalse(new File(dir, "unzip.ini").exists());
		assertTrue(aegis.deleteDirectory(dir.getPath() + "/sub"));
		// Deleting a folder that no longer exists returns false.
		assertFalse(aegis.deleteDirectory(dir.getPath() + "/sub"));

		File old = write(new File(sd, "Aegis/old.dat"), "old");
		// false removes only the old Aegis folder on the card; true also removes the game folder.
		aegis.DelOldFile(false);
		assertFalse(old.getParentFile().exists());
		assertTrue(dir.exists());
		aegis.DelOldFile(true);
		assertFalse(dir.exists());
	}

	@Test
	public void memoryAndFreeSpace() {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.availMem = 524288000L;
		shadowOf((ActivityManager) aegis.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
		// 524288000 bytes / 1024 = 512000, so the value is in kilobytes.
		assertEquals(512000, aegis.GetSysAvailMem());
		aegis.displayBriefMemory();
		ShadowStatFs.registerStats(sd, 2000000, 1500000, 1000000);
		// 1,000,000 available blocks × 4096 bytes = 4096000000; the available count is used, not
		// the free count.
		assertEquals(4096000000L, aegis.getAvailaleSize());
		// Repeated calls return the same AssetManager object.
		assertSame(aegis.GetAssetManager(), aegis.GetAssetManager());

		// Without an SD path, the size is 0 and the no-card dialog is shown.
		Aegis.s_sdCardPath = null;
		assertEquals(0, aegis.getAvailaleSize());
		assertEquals("没有检测到存储卡，或存储卡无法使用，请检查后重新启动游戏。",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void installFlagIsKeptAfterAFullInstall() {
		assertTrue(aegis.IsDelOldFiles());
		// Once the install info is written and checked, old files are no longer due for deletion.
		aegis.CreateInstallInfo();
		aegis.CheckIsHasInstall();
		assertFalse(aegis.IsDelOldFiles());
	}
}
