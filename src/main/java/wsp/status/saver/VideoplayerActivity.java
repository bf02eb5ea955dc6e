/*
 * Plays one video from a list of file paths handed in by the launching Intent, and lets the user
 * step through, share, send or save the .mp4 entries. onCreate binds views and click handlers in
 * initialize, then runs initializeLogic once storage permissions are held, or when the request for
 * code 1000 comes back. initializeLogic reads the "path", "data" and "value" extras, keeps only
 * .mp4 paths in maplist and sets pos to the current entry. pos and videoPath are shared state: the
 * previous/next handlers change them, and the share, send, save and done handlers read videoPath.
 * Swipes on gesture_linear reuse the buttons through performClick.
 */
package wsp.status.saver;

import adrt.ADRTLogCatReader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;

public class VideoplayerActivity extends Activity {
	
	private LinearLayout save_linear;
	private LinearLayout done_linear;
	private LinearLayout gesture_linear;
	private VideoView vidview;
	private ImageView previous_img;
	private ImageView share_img;
	private ImageView save_img;
	private ImageView done_img;
	private ImageView send_img;
	private ImageView next_img;
	private AlertDialog.Builder dialogBuilder;
	
	private String videoPath = "";
	
	/**
	 * Index into maplist of the video now shown; it is cast to int before each lookup.
	 */
	private double pos = 0;
	/**
	 * Touch-down (x1, y1) and touch-up (x2, y2) coordinates of the last gesture, compared on
	 * release to detect swipes.
	 */
	private double x1 = 0;
	private double x2 = 0;
	private double y1 = 0;
	private double y2 = 0;
	
	/**
	 * Only the .mp4 entries from getMaplist, in their original order; previous/next wrap around
	 * this list.
	 */
	private ArrayList<String> maplist = new ArrayList<String>();
	private ArrayList<String> getMaplist = new ArrayList<String>();
	private String saved_path;
	
	MediaController mediaControls;
	private AdView adview1;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		ADRTLogCatReader.onContext(this,"com.aide.ui");
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.videoplayer);
		initialize(_savedInstanceState);
		// Before API 23 permissions are granted at install, so the logic runs at once; otherwise
		// it waits until both storage permissions are granted or the request result arrives.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
		}
		else {
			initializeLogic();
		}
	}
	else {
		initializeLogic();
	}
	// The banner ad loads on every path through onCreate, whether or not initializeLogic has run
	// yet.
	adview1 = (AdView)findViewById(R.id.adview1);
	AdRequest adRequest = new AdRequest.Builder().build();
	adview1.loadAd(adRequest);
}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)  {
	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	if (requestCode == 1000) {
		initializeLogic();
	}
}

private void initialize(Bundle _savedInstanceState) {
	save_linear = (LinearLayout) findViewById(R.id.save_linear);
	done_linear = (LinearLayout) findViewById(R.id.done_linear);
	gesture_linear = (LinearLayout) findViewById(R.id.gesture_linear);
	vidview = (VideoView) findViewById(R.id.vidview);
	previous_img = (ImageView) findViewById(R.id.previous_img);
	share_img = (ImageView) findViewById(R.id.share_img);
	save_img = (ImageView) findViewById(R.id.save_img);
	done_img = (ImageView) findViewById(R.id.done_img);
	send_img = (ImageView) findViewById(R.id.send_img);
	next_img = (ImageView) findViewById(R.id.next_img);
	dialogBuilder = new AlertDialog.Builder(this);
	previous_img.setOnClickListener(new PreviousClickListener());
	next_img.setOnClickListener(new NextClickListener());
	share_img.setOnClickListener(new ShareClickListener());
	save_img.setOnClickListener(new SaveClickListener());
	done_img.setOnClickListener(new DoneClickListener());
	send_img.setOnClickListener(new SendClickListener());
}

private void initializeLogic() {
	mediaControls = new MediaController(this);
	mediaControls.setAnchorView(vidview);
	vidview.setMediaController(mediaControls);
	videoPath = getIntent().getStringExtra("path");
	vidview.setVideoURI(Uri.parse(videoPath));
	// The "data" extra is a JSON array of path strings, parsed into a list of strings.
	getMaplist = new Gson().fromJson(getIntent().getStringExtra("data"), new TypeToken<ArrayList<String>>(){}.getType());
	for(int i=0;i<getMaplist.size();i++)
	{
		if(getMaplist.get(i).endsWith(".mp4"))
		{
			maplist.add(getMaplist.get(i));
		}
	}
	// If "path" is not among the .mp4 entries, pos stays 0 and previous/next start from the first
	// entry.
	for(int i=0;i<maplist.size();i++)
	{
		if(maplist.get(i).equals(getIntent().getStringExtra("path")))
		{
			pos = i;
			break;
		}
	}
	// Only one of the save and done controls stays visible: "yes" keeps save, any other value
	// keeps done.
	if(getIntent().getStringExtra("value").equals("yes"))
	{
		done_linear.setVisibility(View.GONE);
		
	}else {
		save_linear.setVisibility(View.GONE);
		
	}
	vidview.setOnPreparedListener(new PreparedListener());
	vidview.setOnCompletionListener(new CompletionListener());
	vidview.setOnErrorListener(new ErrorListener());
	_setGestureTouch(gesture_linear);
}

private static void refreshGallery(String _filepath,Context cont) {
	Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	Uri fileContentUri = Uri.fromFile(new File(_filepath));
	mediaScannerIntent.setData(fileContentUri);
	cont.sendBroadcast(mediaScannerIntent);
}

private void _setGestureTouch (final View _view) {
	  _view.setOnTouchListener(new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	      switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	        {
	          y1 = event.getY();
		          x1 = event.getX();
	          
	          break;
	        }
	        case MotionEvent.ACTION_UP:{
	          y2 = event.getY();
		          x2 = event.getX();
		          // y1 - y2 < -250 means the finger ended more than 250 px lower, e.g. down at 100
		          // and up at 400 gives -300, so the screen closes.
		          if(y1 - y2 < -250){
			  		//SwipeDown
			  		finish();
		          }
		          // Each of the four checks is a separate if, so a diagonal drag past 250 px on
		          // both axes fires two actions.
		          if(y2 - y1 < -250){
			  		//SwipeUp
			  		if(getIntent().getStringExtra("value").equals("yes")){
			  			// Swipe up hides the other button and clicks the one matching "value",
			  			// mirroring the layout choice in initializeLogic.
			  			done_img.setVisibility(View.GONE);
			  			save_img.performClick();
			  			
			  		}else {
			  			save_img.setVisibility(View.GONE);
			  			done_img.performClick();
			  			
			  		}
		          }
		          
		          if( x1 - x2 < -250){
			  		//SwipeRight
			  		previous_img.performClick();
		          }
		          if( x2 - x1 < -250){
			  		//SwipeLeft
			  		next_img.performClick();
		          }
		        
	          break;
	        }
	        case MotionEvent.ACTION_MOVE:
	        {
	          
	          break;
	        }
	      }
	      // Returning true claims the whole gesture, so the up event reaches this listener after
	      // the down event.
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
		// With no .mp4 in the list there is nothing to step to.
		if (maplist.isEmpty()) {
			return;
		}
		// Stepping back from the first entry wraps to the last: with three videos, pos 0 becomes
		// 2.
		if (pos == 0) {
			pos = maplist.size() - 1;
		}
		else {
			pos--;
		}
		videoPath = maplist.get((int)pos);
		// Setting a new URI prepares the player again, and PreparedListener then turns looping on
		// for the new video.
		vidview.setVideoURI(Uri.parse(videoPath));
		vidview.start();
	}
}

class NextClickListener implements View.OnClickListener {
	@Override
	public void onClick(View _view) {
		if (maplist.isEmpty()) {
			return;
		}
		// Stepping past the last entry wraps to the first: with three videos, pos 2 becomes 0.
		if (pos == maplist.size() - 1) {
			pos = 0;
		}
		else {
			pos++;
		}
		videoPath = maplist.get((int)pos);
		vidview.setVideoURI(Uri.parse(videoPath));
		vidview.start();
		
	}
}

class ShareClickListener implements View.OnClickListener {
	@Override
	public void onClick(View _view) {
			try 
			{
				// FileProvider only builds a content URI when the authority matches a provider
				// declared for the app and the file lies under its configured paths; otherwise it
				// throws, and the message is shown as a toast.
				Uri uri = FileProvider.getUriForFile(VideoplayerActivity.this, "wsp.status.saver.provider", new File(videoPath));
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("video/mp4");
				i.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(i);
			} 
			catch (Exception e) 
			{
				showMessage(e.toString());
			}
			
	}
}

class SaveClickListener implements View.OnClickListener {
	@Override
	public void onClick(View _view) {
			try 
			{
				// The target name is "video-" plus the source file name, e.g. ".../abc.mp4" is
				// saved as "video-abc.mp4" in that folder under external storage.
				saved_path = FileUtil.getExternalStorageDir().concat("/Wasap Status/").concat("video-".concat(Uri.parse(videoPath).getLastPathSegment()));
				FileUtil.copyFile(videoPath, saved_path);
				showMessage("Video saved to gallery");
				// The scan broadcast runs only after copyFile returns without throwing, so the
				// gallery learns of the new file.
				refreshGallery(saved_path,VideoplayerActivity.this);
			} 
			catch (Exception e) 
			{
				showMessage(e.toString());
			}
	}
}

class DoneClickListener implements View.OnClickListener {
	@Override
	public void onClick(View _view) {
			// The shared builder is filled again on each click, so the message always names the
			// current videoPath.
			dialogBuilder.setTitle("Saved Video Location");
			dialogBuilder.setMessage("/Internal Storage/" + "Wasap Status/" + Uri.parse(videoPath).getLastPathSegment());
			// The button's listener does nothing; pressing it just dismisses the dialog.
			dialogBuilder.setPositiveButton("GOT IT", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface _dialog, int _which) {
						
					}
				});
				dialogBuilder.create().show();
	}
}

class SendClickListener implements View.OnClickListener {
	@Override
	public void onClick(View _view) {
			try 
			{
				Uri uri = FileProvider.getUriForFile(VideoplayerActivity.this, "wsp.status.saver.provider", new File(videoPath));
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("video/mp4");
				// Unlike share, send targets one package and grants it read access to the content
				// URI.
				i.setPackage("com.whatsapp");
				i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				i.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(i);
			} 
			catch (Exception e) 
			{
				showMessage(e.toString());
			}
	}
}

class PreparedListener implements MediaPlayer.OnPreparedListener {
	@Override
	public void onPrepared(MediaPlayer _mediaPlayer) {
		// Looping keeps the video replaying until the user moves to another one.
		_mediaPlayer.setLooping(true);
		vidview.start();
	}
}

class CompletionListener implements MediaPlayer.OnCompletionListener {
	@Override
	public void onCompletion(MediaPlayer _mediaPlayer) {
	}
}

class ErrorListener implements MediaPlayer.OnErrorListener {
	@Override
	public boolean onError(MediaPlayer _mediaPlayer, int _what, int _extra) {
		showMessage("Oops An Error Occured While Playing Video!!");
		// Returning false leaves VideoView to report the error to the user as well, after this
		// toast.
		return false;
	}
}
}
