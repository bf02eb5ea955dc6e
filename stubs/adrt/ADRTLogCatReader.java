// Stand-in for the IDE's hook that forwards the app's log to that IDE. No registry serves it and
// that IDE is not here, so the hook does nothing and the app's log stays in logcat.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {
	
	public static void onContext(Context context, String ideName) {
	}
}
