/*
 * Robolectric tests for VideoplayerActivity, driven by the same "path", "data" and "value" extras
 * as the image screen. Playback starts in two ways: when the storage permissions are already
 * granted it is set up at open, and otherwise only after onRequestPermissionsResult answers
 * request code 1000. Videos are small text files, because the shadow VideoView only records the
 * URI it is given and never decodes it. Swipes go to the gesture layer, not to the VideoView.
 */
package wsp.status.saver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoplayerActivityTest {
	
	/**
	 * Every video path a test passes lives in this folder under the emulated external storage
	 * root.
	 */
	private final File statuses = new File(Environment.getExternalStorageDirectory(), ".Statuses");
	
	private String video(String name) throws Exception {
		statuses.mkdirs();
		File file = new File(statuses, name);
		// The bytes are unique per file name, so a byte comparison can tell which file was copied
		// or shared.
		Files.write(file.toPath(), ("frames of " + name).getBytes());
		return file.getPath();
	}
	
	private VideoplayerActivity open(String path, String data, String value) {
		Intent intent = new Intent().putExtra("path", path).putExtra("data", data).putExtra("value", value);
		return Robolectric.buildActivity(VideoplayerActivity.class, intent).setup().get();
	}
	
	private VideoplayerActivity openGranted(String path, String data, String value) {
		// Granting before the activity is built means it finds both permissions at creation and
		// sets up the player at once.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return open(path, data, value);
	}
	
	private static VideoView vidview(VideoplayerActivity activity) {
		return activity.findViewById(R.id.vidview);
	}
	
	private static void swipe(View view, float x1, float y1, float x2, float y2) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x2, y2, 0));
	}
	
	/** FileProvider keeps the roots it has read in a static map, and each test has its own storage. */
	@Before
	public void forgetTheRootsOfTheLastTest() {
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}
	
	/** The receiving app gets a content address that reads back the file's own bytes. */
	private static void assertReadableContent(VideoplayerActivity activity, String path, Uri stream) throws Exception {
		assertEquals("content", stream.getScheme());
		assertArrayEquals(Files.readAllBytes(new File(path).toPath()), activity.getContentResolver().openInputStream(stream).readAllBytes());
	}
	
	@Test
	public void openAsksForStorageThenPlaysThePathWithControlsAndLoopsWhenPrepared() throws Exception {
		String a = video("a.mp4");
		VideoplayerActivity activity = open(a, "[\"" + a + "\"]", "yes");
		// Opening without grants leaves a pending permission request that the test can inspect and
		// answer.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1000, request.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		assertFalse(ShadowLog.getLogsForTag("AdView").isEmpty());
		
		// Grant results of 0 equal PackageManager.PERMISSION_GRANTED for both permissions.
		activity.onRequestPermissionsResult(1000, request.requestedPermissions, new int[] {0, 0});
		
		VideoView vidview = vidview(activity);
		// The activity hands the raw path string to the VideoView as its URI.
		assertEquals(a, shadowOf(vidview).getVideoURIString());
		// A non-null private controller field proves that setMediaController was called.
		assertNotNull(ReflectionHelpers.getField(vidview, "mMediaController"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.save_linear).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.done_linear).getVisibility());
		// The test fires the prepared listener by hand with a fresh player and checks that the
		// listener turns on looping and starts the view.
		MediaPlayer player = new MediaPlayer();
		shadowOf(vidview).getOnPreparedListener().onPrepared(player);
		assertTrue(player.isLooping());
		assertTrue(vidview.isPlaying());
	}
	
	@Test
	public void browseStepsThroughTheMp4EntriesWithButtonsAndSwipesWrapsAndStarts() throws Exception {
		String a = video("a.mp4");
		String b = video("b.mp4");
		String c = video("c.mp4");
		// A .jpg sits at index 1, and browsing must skip it because only .mp4 entries count.
		VideoplayerActivity activity = openGranted(a, "[\"" + a + "\",\"" + statuses + "/p.jpg\",\"" + b + "\",\"" + c + "\"]", "yes");
		VideoView vidview = vidview(activity);
		View gestures = activity.findViewById(R.id.gesture_linear);
		
		// Going back from a wraps to c, and next wraps back to a. Each change also starts
		// playback. A leftward swipe of 300 moves next to b, past p.jpg, and a rightward swipe
		// moves back to a.
		activity.findViewById(R.id.previous_img).performClick();
		assertEquals(c, shadowOf(vidview).getVideoURIString());
		assertTrue(vidview.isPlaying());
		activity.findViewById(R.id.next_img).performClick();
		assertEquals(a, shadowOf(vidview).getVideoURIString());
		swipe(gestures, 400, 100, 100, 100);
		assertEquals(b, shadowOf(vidview).getVideoURIString());
		swipe(gestures, 100, 100, 400, 100);
		assertEquals(a, shadowOf(vidview).getVideoURIString());
		
		// With no .mp4 in the list the buttons and swipes leave the opened video playing.
		VideoplayerActivity alone = openGranted(a, "[\"" + statuses + "/p.jpg\"]", "yes");
		alone.findViewById(R.id.previous_img).performClick();
		alone.findViewById(R.id.next_img).performClick();
		swipe(alone.findViewById(R.id.gesture_linear), 400, 100, 100, 100);
		assertEquals(a, shadowOf(vidview(alone)).getVideoURIString());
	}
	
	@Test
	public void shareSendsTheCurrentVideo() throws Exception {
		String a = video("a.mp4");
		VideoplayerActivity activity = openGranted(a, "[\"" + a + "\"]", "yes");
		
		activity.findViewById(R.id.share_img).performClick();
		
		// Unlike the image screen, the send intent is started directly, not wrapped in a chooser.
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("video/mp4", send.getType());
		assertReadableContent(activity, a, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
	}
	
	@Test
	public void saveCopiesTheVideoIntoANewFolderAndAsksTheScanner() throws Exception {
		String a = video("a.mp4");
		VideoplayerActivity activity = openGranted(a, "[\"" + a + "\"]", "yes");
		// The copy is named "video-" plus the source name.
		File saved = new File(Environment.getExternalStorageDirectory(), "Wasap Status/video-a.mp4");
		assertFalse(saved.getParentFile().exists());
		
		activity.findViewById(R.id.save_img).performClick();
		
		assertArrayEquals(Files.readAllBytes(new File(a).toPath()), Files.readAllBytes(saved.toPath()));
		assertEquals("Video saved to gallery", ShadowToast.getTextOfLatestToast());
		// The first broadcast asks the media scanner to index the copy.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved), scan.getData());
		// The copy is removed so that the upward swipe in mode "yes" can be shown to save it
		// again.
		saved.delete();
		swipe(activity.findViewById(R.id.gesture_linear), 100, 400, 100, 100);
		assertTrue(saved.exists());
		
		// A status that is gone by the time Save is tapped is not reported as saved.
		new File(a).delete();
		activity.findViewById(R.id.save_img).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.io.FileNotFoundException"));
	}
	
	@Test
	public void doneShowsTheSavedLocationAndSwipeUpDoesTheSame() throws Exception {
		String a = video("a.mp4");
		// Mode "kept" hides the save row.
		VideoplayerActivity activity = openGranted(a, "[\"" + a + "\"]", "kept");
		assertEquals(View.GONE, activity.findViewById(R.id.save_linear).getVisibility());
		
		activity.findViewById(R.id.done_img).performClick();
		
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved Video Location", shadowOf(dialog).getTitle().toString());
		assertEquals("/Internal Storage/Wasap Status/a.mp4", shadowOf(dialog).getMessage().toString());
		swipe(activity.findViewById(R.id.gesture_linear), 100, 400, 100, 100);
		// A new dialog instance proves that the upward swipe built its own location dialog and did
		// not just leave the first one.
		assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Saved Video Location", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
	
	@Test
	public void sendSendsTheCurrentVideoToTheMessagingAppOnly() throws Exception {
		String a = video("a.mp4");
		VideoplayerActivity activity = openGranted(a, "[\"" + a + "\"]", "yes");
		
		activity.findViewById(R.id.send_img).performClick();
		
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("video/mp4", send.getType());
		// Setting the package limits the send to that one app.
		assertEquals("com.whatsapp", send.getPackage());
		assertReadableContent(activity, a, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
	}
	
	@Test
	public void swipeDownClosesThePlayer() throws Exception {
		String a = video("a.mp4");
		VideoplayerActivity activity = openGranted(a, "[\"" + a + "\"]", "yes");
		
		// A downward move of 300 on the gesture layer closes the player.
		swipe(activity.findViewById(R.id.gesture_linear), 100, 100, 100, 400);
		
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void nothingIsSetUpBeforeTheAnswerToRequest1000() throws Exception {
		String a = video("a.mp4");
		VideoplayerActivity activity = open(a, "[\"" + a + "\"]", "yes");
		// Without grants, the VideoView has no URI until the permission answer arrives.
		assertNull(shadowOf(vidview(activity)).getVideoURIString());
		
		// An answer for any other request code is ignored, so neither the URI nor the listeners
		// get set.
		activity.onRequestPermissionsResult(999, new String[0], new int[0]);
		
		assertNull(shadowOf(vidview(activity)).getVideoURIString());
		assertNull(shadowOf(vidview(activity)).getOnPreparedListener());
	}
	
	@Test
	public void aPlaybackErrorToastsAndLeavesTheRestToVideoView() throws Exception {
		String a = video("a.mp4");
		VideoplayerActivity activity = openGranted(a, "[\"" + a + "\"]", "yes");
		
		// Returning false tells VideoView that the error was not handled, so VideoView's own error
		// handling still runs after the toast.
		assertFalse(shadowOf(vidview(activity)).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
		
		assertEquals("Oops An Error Occured While Playing Video!!", ShadowToast.getTextOfLatestToast());
	}
}
