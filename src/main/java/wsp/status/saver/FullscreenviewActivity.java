/*
 * Shows one image full screen, taken from the "path" extra, and lets the user step through the
 * .jpg paths in the JSON "data" extra with arrow icons or swipes. onCreate runs initialize to wire
 * views and listeners, then initializeLogic builds maplist and sets pos to the starting image's
 * index. Every click listener and the touch handler read or move the shared currentPath and pos.
 * The "value" extra picks the bottom bar: "yes" keeps the save bar, which copies the image out and
 * asks the media scanner to index the copy; any other value keeps the done bar, which only shows a
 * location dialog.
 */
package wsp.status.saver;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;

public class FullscreenviewActivity extends Activity {
	
	
	private String currentPath = "";
	/**
	 * Index into maplist, stored as a double and cast to int on each use; stays 0 if the starting
	 * path is not in the list.
	 */
	private double pos = 0;
	/**
	 * x1/y1 are set on ACTION_DOWN and x2/y2 on ACTION_UP; their differences decide the swipe
	 * direction.
	 */
	private double x1 = 0;
	private double x2 = 0;
	private double y1 = 0;
	private double y2 = 0;
	
	/**
	 * Holds only the .jpg entries of getMaplist, in their original order; previous and next wrap
	 * around this list.
	 */
	private ArrayList<String> maplist = new ArrayList<>();
	private ArrayList<String> getMaplist = new ArrayList<>();
	private String savedPath = "";
	
	private LinearLayout save_linear;
	private ImageView imageview1;
	private AdView adview1;
	private LinearLayout done_linear;
	private ImageView previous_img;
	private ImageView share_img;
	private ImageView done_img;
	private ImageView save_img;
	private ImageView send_img;
	private ImageView next_img;
	
	private AlertDialog.Builder dialogBuilder;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.fullscreenview);
		initialize(_savedInstanceState);
		initializeLogic();
		adview1 = (AdView) findViewById(R.id.adview1);
		AdRequest request = new AdRequest.Builder().build();
		adview1.loadAd(request);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// Reloads the image and list once the permission request with code 1000 returns.
		if (requestCode == 1000) {
			initializeLogic();
		}
	}
	
	private void initialize(Bundle _savedInstanceState) {
		
		save_linear = (LinearLayout) findViewById(R.id.save_linear);
		imageview1 = (ImageView) findViewById(R.id.imageview1);
		done_linear = (LinearLayout) findViewById(R.id.done_linear);
		previous_img = (ImageView) findViewById(R.id.previous_img);
		share_img = (ImageView) findViewById(R.id.share_img);
		done_img = (ImageView) findViewById(R.id.done_img);
		save_img = (ImageView) findViewById(R.id.save_img);
		send_img = (ImageView) findViewById(R.id.send_img);
		next_img = (ImageView) findViewById(R.id.next_img);
		dialogBuilder = new AlertDialog.Builder(this);
		
		previous_img.setOnClickListener(new PreviousClickListener());
		next_img.setOnClickListener(new NextClickListener());
		share_img.setOnClickListener(new ShareClickListener());
		done_img.setOnClickListener(new DoneClickListener());
		save_img.setOnClickListener(new SaveClickListener());
		send_img.setOnClickListener(new SendToWhatsAppClickListener());
	}
	
	private void initializeLogic() {
		currentPath = getIntent().getStringExtra("path");
		imageview1.setImageBitmap(FileUtil.decodeSampleBitmapFromPath(currentPath, 1024, 1024));
		// ImageListTypeToken carries the generic ArrayList<String> type at runtime, so Gson parses
		// the "data" extra as a JSON array of strings.
		getMaplist = new Gson().fromJson(getIntent().getStringExtra("data"), new ImageListTypeToken().getType());
		for(int i = 0;
		i < getMaplist.size();
		i++){
			// endsWith is case-sensitive, so a path ending in ".JPG" is left out.
			if (getMaplist.get(i).endsWith(".jpg")) {
				maplist.add(getMaplist.get(i));
			}
		}
		for(int i = 0;
		i < maplist.size();
		i++){
			// The match uses exact string equality, and break keeps the first index that matches.
			if (maplist.get(i).equals(getIntent().getStringExtra("path"))) {
				pos = i;
				break;
			}
		}
		if (getIntent().getStringExtra("value").equals("yes")) {
			done_linear.setVisibility(View.GONE);
		}
		else {
			save_linear.setVisibility(View.GONE);
		}
		
		_setGestureTouch(imageview1);
	}
	
	class ImageListTypeToken extends TypeToken<ArrayList<String>> {
	}
	
	/**
	 * Sends a media-scanner broadcast with the file URI of path so the gallery picks up the copied
	 * file.
	 */
	private static void refreshGallery(String path, Context context) {
		Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File file = new File(path);
		i.setData(Uri.fromFile(file));
		context.sendBroadcast(i);
	}
	
	
	private void _setGestureTouch(final View _v) {
		_v.setOnTouchListener(new View.OnTouchListener() {
			
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					y1 = event.getY();
					x1 = event.getX();
					break;
				}
				case MotionEvent.ACTION_UP: {
					y2 = event.getY();
					x2 = event.getX();
					// The threshold is 250 in view touch coordinates. A drag from y=100 down to
					// y=400 gives y1-y2 = -300, so the activity finishes. The checks are separate
					// ifs, so a diagonal swipe can fire both a vertical and a horizontal action.
					final int MIN_DISTANCE = 250;
					if (y1 - y2 < -MIN_DISTANCE) {
						finish();
					}
					if (y2 - y1 < -MIN_DISTANCE) {
						if (getIntent().getStringExtra("value").equals("yes")) {
							// The unused icon is hidden before the click, so only the action that
							// fired stays visible.
							done_img.setVisibility(View.GONE);
							save_img.performClick();
						}
						else {
							save_img.setVisibility(View.GONE);
							done_img.performClick();
						}
					}
					if (x1 - x2 < -MIN_DISTANCE) {
						// A drag from x=100 to x=400 gives x1-x2 = -300, so a rightward swipe
						// shows the previous image and a leftward swipe shows the next.
						previous_img.performClick();
					}
					if (x2 - x1 < -MIN_DISTANCE) {
						next_img.performClick();
					}
					break;
				}
				default: {
				}
			}
			// Returning true consumes every event, which keeps the ACTION_UP that follows an
			// ACTION_DOWN coming to this listener.
			return true;
		}
	});
}

@Deprecated
public void showMessage(String _s) {
	Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
}

class PreviousClickListener implements View.OnClickListener {
	
	
	@Override
	public void onClick(View _view) {
		try {
			// Wraps backward: with three images, pos 0 becomes 2. With an empty list, pos becomes
			// -1, get throws, and the catch shows the exception text.
			if (pos == 0) {
				pos = maplist.size() - 1;
			}
			else {
				pos--;
			}
			currentPath = maplist.get((int)pos);
			imageview1.setImageBitmap(FileUtil.decodeSampleBitmapFromPath(currentPath, 1024, 1024));
		}
		catch(Exception e) {
			showMessage(e.toString());
		}
	}
}

class NextClickListener implements View.OnClickListener {
	
	
	@Override
	public void onClick(View _view) {
		try {
			// Wraps forward: with three images, pos 2 becomes 0. With an empty list, pos 0 is not
			// equal to -1, so it becomes 1, get throws, and the catch reports it.
			if (pos == maplist.size() - 1) {
				pos = 0;
			}
			else {
				pos++;
			}
			currentPath = maplist.get((int)pos);
			imageview1.setImageBitmap(FileUtil.decodeSampleBitmapFromPath(currentPath, 1024, 1024));
		}
		catch(Exception e) {
			showMessage(e.toString());
		}
	}
}

class ShareClickListener implements View.OnClickListener {
	
	
	@Override
	public void onClick(View _view) {
		try {
			// getUriForFile throws if currentPath is not under a path that the provider with this
			// authority serves; the catch turns that into a toast.
			Uri bmpUri = FileProvider.getUriForFile(FullscreenviewActivity.this, "wsp.status.saver.provider", new File(currentPath));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
			startActivity(Intent.createChooser(shareIntent, "Image Share"));
		}
		catch(Exception e) {
			showMessage(e.toString());
		}
	}
}

class DoneClickListener implements View.OnClickListener {
	
	
	@Override
	public void onClick(View _view) {
		dialogBuilder.setTitle("Saved Image Location");
		// The text is built only from a fixed folder string plus the last path segment of
		// currentPath; nothing is checked on disk.
		dialogBuilder.setMessage("/Internal Storage/" + "Wasap Status/" + Uri.parse(currentPath).getLastPathSegment());
		dialogBuilder.setPositiveButton("GOT IT", new DoneDialogOkListener());
		dialogBuilder.create().show();
	}
	
	/**
	 * The button handler is empty; the dialog closes on its own when the button is pressed.
	 */
	class DoneDialogOkListener implements DialogInterface.OnClickListener {
		
		
		@Override
		public void onClick(DialogInterface _dialog, int _which) {
			
		}
	}
}

class SaveClickListener implements View.OnClickListener {
	
	
	@Override
	public void onClick(View _view) {
		try {
			// The target is the external storage dir, then the folder string, then "image-" plus
			// the source file name, so ".../abc.jpg" becomes ".../image-abc.jpg" in that folder.
			savedPath = FileUtil.getExternalStorageDir().concat("/Wasap Status/").concat("image-".concat(Uri.parse(currentPath).getLastPathSegment()));
			FileUtil.copyFile(currentPath,savedPath);
			refreshGallery(savedPath,FullscreenviewActivity.this);
			showMessage("Image saved to gallery");
		}
		catch(Exception e) {
			showMessage(e.toString());
		}
	}
}

class SendToWhatsAppClickListener implements View.OnClickListener {
	
	
	@Override
	public void onClick(View _view) {
		try {
			Uri bmpUri = FileProvider.getUriForFile(FullscreenviewActivity.this, "wsp.status.saver.provider", new File(currentPath));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			// setPackage limits delivery to that one package, and the read-URI flag lets it open
			// the content URI; a missing app surfaces as an exception caught below.
			shareIntent.setPackage("com.whatsapp");
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
			startActivity(Intent.createChooser(shareIntent, "Send image"));
		}
		catch(Exception e) {
			showMessage(e.toString());
		}
	}
}
}
