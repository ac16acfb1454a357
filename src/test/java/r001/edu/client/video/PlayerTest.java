/*
 * Plays real files from the stub server through MediaPlayActivity and FlashActivity. download()
 * copies a chapter onto the SD card. hostMedia() makes Robolectric's MediaPlayer recognise a
 * stream by its first bytes at the offset the player opens. play() starts the activity and lets
 * 2.2 s of device time pass. The tests then read the clock text, the seek bar, window flags,
 * dialogs and WebView URLs, and test Juan on its own by writing a wrapped file and reading it
 * back.
 */
package r001.edu.client.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.util.DataSource;

import r001.edu.AppHost;
import r001.edu.main.face.R;

/** The media player, the flash player and the rules they rest on: Juan's offsets, the file kinds. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	@Test
	public void playsDownloadedMp3Mp4AndWrappedFile() throws Exception {
		Application app = AppHost.device();
		hostMedia();
		// A plain mp3, a plain mp4 and a wrapped .yun1 whose media starts after the wrapper
		// blocks; all three must behave as the same 10 s clip.
		for (String path : new String[] { "course/2/201.mp3", "course/3/301.mp4", "course/2/202.yun1" }) {
			Activity player = play(app, download(path));
			TextView time = (TextView) player.findViewById(R.id.vedio_time_7518);
			View button = player.findViewById(R.id.vedio_button_play_7513);
			// play() advanced 2200 ms and playback starts 100 ms after showing, so 2.1 s have
			// played and the clock reads 00:02 of 00:10.
			assertEquals(path, "00:02/00:10", time.getText().toString());
			button.performClick(); // pause
			// While paused, 3 s of device time must leave the clock unchanged.
			AppHost.idleFor(3000);
			assertEquals(path, "00:02/00:10", time.getText().toString());
			button.performClick(); // play on
			AppHost.idleFor(3000);
			// After resuming, 3 more seconds: 2.1 + 3 = 5.1 s, shown as 00:05.
			assertEquals(path, "00:05/00:10", time.getText().toString());
		}
	}

	@Test
	public void flashPluginInstalledTooOldAndAbsent() throws Exception {
		Application app = AppHost.device();
		Intent intent = new Intent(app, FlashActivity.class).putExtra("address", download("course/4/401.swf").getPath());
		PackageInfo plugin = new PackageInfo();
		// A fake installed plugin package. With versionCode 111 the player loads; with 110, below,
		// it asks for an update.
		plugin.packageName = "com.adobe.flashplayer";
		plugin.versionCode = 111; // flash_code_4
		shadowOf(app.getPackageManager()).installPackage(plugin);
		Activity flash = AppHost.start(intent);
		WebView web = (WebView) flash.findViewById(R.id.flash_web_view_7488);
		// The last URL loaded into the WebView is the showcount() call made once the plugin was
		// accepted.
		assertEquals("javascript:showcount()", shadowOf(web).getLastLoadedUrl());
		flash.findViewById(R.id.flash_button_play_7495).performClick();
		// Pressing the play button while playing calls Pause() in the page.
		assertEquals("javascript:Pause()", shadowOf(web).getLastLoadedUrl());
		flash.findViewById(R.id.flash_button_stop_7494).performClick();
		AudioManager audio = (AudioManager) flash.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		shadowOf((TelephonyManager) flash.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// The volume is set after stop closes the player, so a ringing call must leave it at 7.
		assertEquals("a call after the player closed leaves the volume", 7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Reinstalls the same package with versionCode 110 for the update case.
		plugin.versionCode = 110;
		shadowOf(app.getPackageManager()).installPackage(plugin);
		flash = AppHost.start(intent);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(update).getMessage().toString().endsWith("是否现在就下载更新？"));
		// Accepting the update downloads the installer, and the button turns to 刷新 when the
		// download is done.
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Button install = (Button) flash.findViewById(R.id.flash_install_button_7498);
		assertTrue(AppHost.waitFor(10000, () -> install.getText().toString().equals("刷新")));
		File installer = new File(app.getCacheDir(), "flash_player_4.apk");
		// 40 * 1024 = 40,960 bytes, saved under the app's cache directory as flash_player_4.apk.
		assertEquals(40 * 1024, installer.length());
		// The saved file must not be writable by other users.
		assertFalse(Files.getPosixFilePermissions(installer.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
		Intent offer = shadowOf(app).getNextStartedActivity();
		assertEquals("file://" + installer.getPath(), offer.getDataString());
		assertEquals("application/vnd.android.package-archive", offer.getType());

		// With the plugin removed, the WebView is hidden and a download prompt shows instead.
		shadowOf(app.getPackageManager()).deletePackage(plugin.packageName);
		flash = AppHost.start(intent);
		assertEquals(View.GONE, flash.findViewById(R.id.flash_web_view_7488).getVisibility());
		assertEquals("缺少支持flash播放的插件，请下载安装后再播放……",
				((TextView) flash.findViewById(R.id.flash_install_text_7497)).getText().toString());
		Button download = (Button) flash.findViewById(R.id.flash_install_button_7498);
		assertEquals("下载安装", download.getText().toString());
		// 停止下载 tapped before the download task has begun
		AsyncTask.setDefaultExecutor(task -> { });
		// The executor set just above drops every task, so the second tap cancels a download that
		// never began and must still restore the label.
		download.performClick();
		assertEquals("停止下载", download.getText().toString());
		download.performClick();
		assertEquals("下载安装", download.getText().toString());
		// Restores the pool so later tests in this JVM run AsyncTasks again.
		AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** A course over 72 minutes: the bar and the clock follow a seek to 9/10 of it. */
	@Test
	public void longCourseSeeksAndShowsProgress() throws Exception {
		Application app = AppHost.device();
		hostMedia();
		// Replaces the 10 s length that hostMedia gave mp4 with 80 minutes, 4,800,000 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("media:mp4"), new ShadowMediaPlayer.MediaInfo(80 * 60000, 0));
		Activity player = play(app, download("course/3/301.mp4"));
		SeekBar bar = (SeekBar) player.findViewById(R.id.vedio_play_progress_7514);
		TextView time = (TextView) player.findViewById(R.id.vedio_time_7518);
		// Calls the listener as a user drag to 450, which the test takes as 9/10; 0.9 of 80
		// minutes is 72:00.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 450, true);
		// 600 ms of device time lets the posted seek and clock updates run.
		AppHost.idleFor(600);
		assertEquals("72:00/80:00", time.getText().toString());
		assertEquals(450, bar.getProgress());
		player.findViewById(R.id.vedio_button_play_7513).performClick(); // pause
		// Pausing must leave the bar where the seek put it.
		assertEquals(450, bar.getProgress());
	}

	/** A file gone from the card leaves the player still; a call after it closed finds no listener. */
	@Test
	public void playerWithoutItsFileAndAfterItCloses() throws Exception {
		Application app = AppHost.device();
		hostMedia();
		// EMULATE makes every player created from now on report calls made in a wrong state as a
		// device would, instead of throwing.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE));
		// The file does not exist, yet the player must still show its title and survive a press of
		// play.
		Activity gone = play(app, new File(AppHost.sdCard(), "tornenia/resource/gone.mp4"));
		gone.findViewById(R.id.vedio_button_play_7513).performClick();
		AppHost.idleFor(1000);
		// The title comes from the course extra, which play() sets to the file name.
		assertEquals("gone.mp4", ((TextView) gone.findViewById(R.id.vedio_title_7517)).getText().toString());

		File file = download("course/2/201.mp3");
		// Built by hand instead of through play() so the test keeps the controller and can destroy
		// the activity.
		ActivityController<MediaPlayActivity> player = Robolectric.buildActivity(MediaPlayActivity.class,
				new Intent(app, MediaPlayActivity.class).putExtra("address", file.getPath()).putExtra("course", file.getName()));
		player.setup();
		AppHost.idleFor(2200);
		TelephonyManager phone = (TelephonyManager) player.get().getSystemService(Context.TELEPHONY_SERVICE);
		player.destroy();
		// Ringing after destroy must reach no listener the player left behind; the test passes if
		// nothing throws.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
	}

	/** Juan.saveFile wraps with 31 copies of the first block; the player reads the original from 31 * 1241. */
	@Test
	public void juanOffsetsGiveBackTheOriginal() throws Exception {
		// 5000 random bytes from a fixed seed, so every run uses the same data.
		byte[] plain = new byte[5000];
		new Random(7).nextBytes(plain);
		File source = new File(AppHost.sdCard(), "plain.mp3"), wrapped = new File(AppHost.sdCard(), "w/wrapped.yun1");
		Files.write(source.toPath(), plain);
		Juan juan = new Juan();
		juan.setPath(source.getPath());
		juan.setSavePath(wrapped.getPath());
		// Depth 31 puts 31 blocks of 1241 bytes ahead of the data: 31 * 1241 = 38,471 bytes.
		juan.setDeep(31);
		juan.saveFile();
		// 5000 + 38,471 = 43,471 bytes in all.
		assertEquals(plain.length + 31 * 1241, wrapped.length());
		// The wrapped file's first block differs from the plain file's, so the file does not begin
		// with the original bytes.
		assertFalse(Arrays.equals(Arrays.copyOf(plain, 1241), Arrays.copyOf(Files.readAllBytes(wrapped.toPath()), 1241)));

		Juan reader = new Juan();
		reader.setPath(wrapped.getPath());
		reader.setDeep(31);
		// getDescriptor opens the wrapped file and sets start and length so a reader can skip the
		// wrapper.
		FileDescriptor fd = reader.getDescriptor();
		assertEquals(31 * 1241, reader.getStart());
		assertEquals(plain.length, reader.getLength());
		ByteBuffer back = ByteBuffer.allocate((int) reader.getLength());
		// A positional read of length bytes from start returns exactly the original.
		new FileInputStream(fd).getChannel().read(back, reader.getStart());
		assertArrayEquals(plain, back.array());
		reader.release();
	}

	/** .mp3 0, .mp4 1, .yun1 2, .yun2 3: odd kinds are video (screen kept on), 2 and up are wrapped. */
	@Test
	public void fileKindsDecideHowItPlays() throws Exception {
		Application app = AppHost.device();
		hostMedia();
		// .yun2 is kind 3, both wrapped and video, and it still plays to 00:02.
		MediaPlayActivity video = (MediaPlayActivity) play(app, download("course/1/103.yun2"));
		assertEquals("00:02/00:10", ((TextView) video.findViewById(R.id.vedio_time_7518)).getText().toString());
		// The video's window keeps the screen on; the mp3 below, kind 0, must not.
		assertTrue((video.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		Activity audio = play(app, download("course/2/201.mp3"));
		assertFalse((audio.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		int[] kinds = new int[5];
		String[] names = { "a.mp3", "a.mp4", "a.yun1", "a.yun2", "a.swf" };
		for (int i = 0; i < 5; i++) {
			// These paths do not exist, so getFlag decides from the name alone.
			kinds[i] = video.getFlag("/sdcard/tornenia/resource/" + names[i]);
		}
		// .swf is none of the player's kinds and gets -1.
		assertArrayEquals(new int[] { 0, 1, 2, 3, -1 }, kinds);
	}

	/** Starts the player on a file as the download manager does; it starts playing 100 ms after it shows. */
	static Activity play(Application app, File file) throws Exception {
		// The course extra carries the file name, which the player shows as its title.
		Activity a = AppHost.start(new Intent(app, MediaPlayActivity.class).putExtra("address", file.getPath())
				.putExtra("course", file.getName()));
		// 2200 ms is the 100 ms start delay plus about 2.1 s of playing, which the tests read as
		// 00:02.
		AppHost.idleFor(2200);
		return a;
	}

	/** A chapter file from the stub server, where the app keeps its downloads. */
	static File download(String path) throws IOException {
		// Only the last path part is kept, so course/2/201.mp3 becomes tornenia/resource/201.mp3.
		File file = new File(AppHost.sdCard(), "tornenia/resource/" + path.substring(path.lastIndexOf('/') + 1));
		file.getParentFile().mkdirs();
		// The downloads.example host is proxied to the stub server, as AppHost sets up.
		try (InputStream in = new URL("http://downloads.example/upload/" + path).openStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	/** The device's decoders: a 10 s clip wherever an mp3 frame or an mp4 box starts at the given offset. */
	static void hostMedia() {
		// Each descriptor the player opens is named by its bytes at the given offset, so a wrapped
		// file only plays if the app passes the offset past the wrapper.
		DataSource.setFileDescriptorTransform((fd, offset) -> "media:" + kind(fd, offset));
		for (String kind : new String[] { "mp3", "mp4" }) {
			// Both known kinds last 10,000 ms; a source named unknown or unreadable has no media
			// info.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("media:" + kind), new ShadowMediaPlayer.MediaInfo(10000, 0));
		}
	}

	static String kind(FileDescriptor fd, long offset) {
		// Eight bytes cover both checks: the mp3 sync in bytes 0 and 1, and the mp4 box type in
		// bytes 4 to 7.
		ByteBuffer head = ByteBuffer.allocate(8);
		try {
			// A positional read leaves the descriptor's own position unchanged, so the player's
			// later reads are not shifted.
			new FileInputStream(fd).getChannel().read(head, offset);
		} catch (IOException e) {
			return "unreadable";
		}
		byte[] h = head.array();
		// 0xFF followed by a byte with its top three bits set is an MPEG audio frame sync; "ftyp"
		// at bytes 4 to 7 is the ISO media file-type box.
		return h[0] == (byte) 0xFF && (h[1] & 0xE0) == 0xE0 ? "mp3"
				: new String(h, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp") ? "mp4" : "unknown";
	}
}
