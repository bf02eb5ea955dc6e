/*
 * Robolectric tests that start FullscreenviewActivity with three extras ("path" for the image to
 * open, "data" for a bracketed, quoted list of file paths, and "value" for a mode), then check
 * what the screen does. The checks cover the shown bitmap, which button row is visible, the share
 * and send intents, the saved copy with its scanner broadcast, dialogs and toasts. Helpers write
 * real JPEGs into a hidden statuses folder and build the activity through setup(). Within a test
 * each image has its own width, so the width of the shown bitmap tells which entry is on screen.
 * Swipes are sent as a down and up pair on the image view.
 */
package wsp.status.saver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FullscreenviewActivityTest {
	
	/**
	 * Every image path a test passes to the activity lies in this folder under the emulated
	 * external storage root.
	 */
	private final File statuses = new File(Environment.getExternalStorageDirectory(), ".Statuses");
	
	/** Writes a JPEG of the given size; the tests tell the images apart by their widths. */
	private String image(String name, int width, int height) throws Exception {
		// The folder is absent in fresh storage, so it is made before the first file. On later
		// calls mkdirs finds it there and does nothing.
		statuses.mkdirs();
		File file = new File(statuses, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The blank bitmap's content never matters, only its size, which survives the JPEG
			// encode at quality 90.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getPath();
	}
	
	private FullscreenviewActivity open(String path, String data, String value) {
		// These are the three extras the activity reads. The mode strings the tests use are "yes",
		// "no" and "kept".
		Intent intent = new Intent().putExtra("path", path).putExtra("data", data).putExtra("value", value);
		// setup() drives the activity through create, start and resume, so its views are filled
		// before any assertion runs.
		return Robolectric.buildActivity(FullscreenviewActivity.class, intent).setup().get();
	}
	
	private static int shownWidth(FullscreenviewActivity activity) {
		// The cast assumes the activity puts a BitmapDrawable in the view. Width 30, 40 or 50 maps
		// back to a, b or c.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageview1)).getDrawable()).getBitmap().getWidth();
	}
	
	private static void swipe(View view, float x1, float y1, float x2, float y2) {
		// Both events carry the same timestamp and no ACTION_MOVE is sent, so only the distance
		// from the down point to the up point matters. For example, (400,100) to (100,100) is a
		// move of 300 to the left.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x2, y2, 0));
	}
	
	private static Intent chosen(FullscreenviewActivity activity) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each started
		// intent can be read only once.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The real intent sits inside the chooser under EXTRA_INTENT.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
	}
	
	/** FileProvider keeps the roots it has read in a static map, and each test has its own storage. */
	@Before
	public void forgetTheRootsOfTheLastTest() {
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}
	
	/** The receiving app gets a content address that reads back the file's own bytes. */
	private static void assertReadableContent(FullscreenviewActivity activity, String path, Uri stream) throws Exception {
		// A content scheme means the file went out through FileProvider rather than as a file
		// address.
		assertEquals("content", stream.getScheme());
		// The stream is read back through the ContentResolver, which proves that the provider maps
		// the address to the same file.
		assertArrayEquals(Files.readAllBytes(new File(path).toPath()), activity.getContentResolver().openInputStream(stream).readAllBytes());
	}
	
	@Test
	public void openShowsThePathSampledWithTheSaveRowAndLoadsTheBanner() throws Exception {
		// 3000x1000 is large enough that the activity must scale it down before showing it.
		String large = image("large.jpg", 3000, 1000);
		// Because "large" is the second entry of the list, the start index is 1.
		FullscreenviewActivity activity = open(large, "[\"" + image("a.jpg", 30, 10) + "\",\"" + large + "\"]", "yes");
		
		Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageview1)).getDrawable()).getBitmap();
		// The image was sampled by 4: 3000/4 gives 750 and 1000/4 gives 250.
		assertEquals(750, shown.getWidth());
		assertEquals(250, shown.getHeight());
		// In mode "yes" the save row shows and the done row stays hidden.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.save_linear).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.done_linear).getVisibility());
		assertTrue(activity.findViewById(R.id.adview1) instanceof AdView);
		assertFalse(ShadowLog.getLogsForTag("AdView").isEmpty());
		int[] buttons = {R.id.previous_img, R.id.share_img, R.id.done_img, R.id.save_img, R.id.send_img, R.id.next_img};
		// The "next" arrow is looked up by its name in the app's package, not through a generated
		// constant.
		int[] art = {R.drawable.arrow, R.drawable.share_icon, R.drawable.done, R.drawable.download, R.drawable.whatsapp, activity.getResources().getIdentifier("next", "drawable", "wsp.status.saver")};
		for (int i = 0; i < buttons.length; i++) {
			assertEquals(art[i], shadowOf(((ImageView) activity.findViewById(buttons[i])).getDrawable()).getCreatedFromResId());
		}
		
		// Only a path in the list moves the start: the next image after "large" wraps to "a".
		activity.findViewById(R.id.next_img).performClick();
		// Moving forward from index 1, the last entry, wraps to index 0, a.jpg, whose width is 30.
		assertEquals(30, shownWidth(activity));
	}
	
	@Test
	public void browseStepsThroughTheJpgEntriesWithButtonsAndSwipesAndWraps() throws Exception {
		String a = image("a.jpg", 30, 10);
		// The list holds a video at index 1 between a and b. Browsing must skip it because only
		// .jpg entries count.
		String data = "[\"" + a + "\",\"" + statuses + "/v.mp4\",\"" + image("b.jpg", 40, 10) + "\",\"" + image("c.jpg", 50, 10) + "\"]";
		FullscreenviewActivity activity = open(a, data, "yes");
		View picture = activity.findViewById(R.id.imageview1);
		
		// Going back from a, the first entry, wraps to c (width 50). Next from c wraps forward to
		// a (30). A leftward swipe of 300 acts as next and skips v.mp4 to reach b (40). A
		// rightward swipe acts as previous and returns to a.
		activity.findViewById(R.id.previous_img).performClick();
		assertEquals(50, shownWidth(activity));
		activity.findViewById(R.id.next_img).performClick();
		assertEquals(30, shownWidth(activity));
		swipe(picture, 400, 100, 100, 100);
		assertEquals(40, shownWidth(activity));
		swipe(picture, 100, 100, 400, 100);
		assertEquals(30, shownWidth(activity));
	}
	
	@Test
	public void shareOffersTheCurrentImageInAChooser() throws Exception {
		String a = image("a.jpg", 30, 10);
		FullscreenviewActivity activity = open(a, "[\"" + a + "\"]", "yes");
		
		activity.findViewById(R.id.share_img).performClick();
		
		Intent send = chosen(activity);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertReadableContent(activity, a, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
	}
	
	@Test
	public void saveCopiesTheImageIntoANewFolderAndAsksTheScanner() throws Exception {
		String a = image("a.jpg", 30, 10);
		FullscreenviewActivity activity = open(a, "[\"" + a + "\"]", "yes");
		// The copy's name is the source name with "image-" in front.
		File saved = new File(Environment.getExternalStorageDirectory(), "Wasap Status/image-a.jpg");
		// The target folder is absent before the tap, so the save must create it.
		assertFalse(saved.getParentFile().exists());
		
		activity.findViewById(R.id.save_img).performClick();
		
		assertArrayEquals(Files.readAllBytes(new File(a).toPath()), Files.readAllBytes(saved.toPath()));
		// The first broadcast asks the media scanner to index the copy by its file address.
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
		assertEquals(Uri.fromFile(saved), scan.getData());
		assertEquals("Image saved to gallery", ShadowToast.getTextOfLatestToast());
		
		// A status that is gone by the time Save is tapped is not reported as saved.
		new File(a).delete();
		activity.findViewById(R.id.save_img).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.io.FileNotFoundException"));
	}
	
	@Test
	public void doneShowsTheSavedLocation() throws Exception {
		String a = image("a.jpg", 30, 10);
		// In mode "no" the done button is the one tested.
		FullscreenviewActivity activity = open(a, "[\"" + a + "\"]", "no");
		
		activity.findViewById(R.id.done_img).performClick();
		
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved Image Location", shadowOf(dialog).getTitle().toString());
		// The dialog shows the bare file name, without the "image-" prefix that the save step
		// adds.
		assertEquals("/Internal Storage/Wasap Status/a.jpg", shadowOf(dialog).getMessage().toString());
	}
	
	@Test
	public void sendOffersTheCurrentImageToTheMessagingAppOnly() throws Exception {
		String a = image("a.jpg", 30, 10);
		FullscreenviewActivity activity = open(a, "[\"" + a + "\"]", "yes");
		
		activity.findViewById(R.id.send_img).performClick();
		
		Intent send = chosen(activity);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals("com.whatsapp", send.getPackage());
		assertReadableContent(activity, a, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
	}
	
	@Test
	public void swipeDownClosesTheScreen() throws Exception {
		String a = image("a.jpg", 30, 10);
		FullscreenviewActivity activity = open(a, "[\"" + a + "\"]", "yes");
		
		// A downward move of 300 pixels finishes the activity.
		swipe(activity.findViewById(R.id.imageview1), 100, 100, 100, 400);
		
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void swipeUpFollowsTheMode() throws Exception {
		String a = image("a.jpg", 30, 10);
		FullscreenviewActivity keep = open(a, "[\"" + a + "\"]", "yes");
		// In mode "yes" an upward swipe saves the image, just as the save button does, and opens
		// no dialog.
		swipe(keep.findViewById(R.id.imageview1), 100, 400, 100, 100);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Wasap Status/image-a.jpg").exists());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		
		// Mode "kept" swaps the rows, and an upward swipe then shows the location dialog instead
		// of saving.
		FullscreenviewActivity kept = open(a, "[\"" + a + "\"]", "kept");
		assertEquals(View.GONE, kept.findViewById(R.id.save_linear).getVisibility());
		assertEquals(View.VISIBLE, kept.findViewById(R.id.done_linear).getVisibility());
		swipe(kept.findViewById(R.id.imageview1), 100, 400, 100, 100);
		assertEquals("Saved Image Location", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
	
	@Test
	public void aPathNotInTheListStartsAtTheFirstEntry() throws Exception {
		String data = "[\"" + image("a.jpg", 30, 10) + "\",\"" + image("b.jpg", 40, 10) + "\"]";
		// "large" is not in the list, so the start is index 0 (a). Next then shows b, width 40.
		FullscreenviewActivity activity = open(image("large.jpg", 3000, 1000), data, "yes");
		
		activity.findViewById(R.id.next_img).performClick();
		
		assertEquals(40, shownWidth(activity));
	}
	
	@Test
	public void aMoveOf250PixelsOrLessFiresNothing() throws Exception {
		String a = image("a.jpg", 30, 10);
		FullscreenviewActivity activity = open(a, "[\"" + a + "\",\"" + image("b.jpg", 40, 10) + "\"]", "yes");
		View picture = activity.findViewById(R.id.imageview1);
		
		// Each move is exactly 250 pixels on both axes (300 to 50), so a swipe must be larger than
		// 250 to fire anything.
		swipe(picture, 300, 300, 50, 50);
		swipe(picture, 50, 50, 300, 300);
		
		assertEquals(30, shownWidth(activity));
		assertFalse(activity.isFinishing());
		// No toast at all shows that neither a save nor an error ran.
		assertNull(ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void aFailingButtonToastsItsErrorAndTheScreenStays() throws Exception {
		String a = image("a.jpg", 30, 10);
		// The list holds no .jpg, so next finds no entry. The IndexOutOfBoundsException is caught
		// and toasted, and the activity keeps running.
		FullscreenviewActivity activity = open(a, "[\"" + statuses + "/v.mp4\"]", "yes");
		
		activity.findViewById(R.id.next_img).performClick();
		
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.lang.IndexOutOfBoundsException"));
		assertFalse(activity.isFinishing());
	}
}
