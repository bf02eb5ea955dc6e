// Stand-in for the ads SDK's banner view: it inflates from a layout and takes its request, and
// shows no ad, because no ad service is reached here.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void loadAd(AdRequest request) {
		Log.i("AdView", "loadAd: no ad service here, the banner stays empty");
	}
}
