// Stand-in for the offer wall SDK's Factory class, which is outside code and not rebuilt here:
// it has only the members the plugin calls, and each one logs its name and the values it received.
package net.metaps.sdk;

import android.app.Activity;
import android.util.Log;

public class Factory {
	private static final String TAG = "Factory";

	public static void initialize(Activity activity, Object listener, String appId, int testMode) {
		Log.d(TAG, "initialize " + activity + " " + listener + " " + appId + " " + testMode);
	}

	public static void launchOfferWall(Activity activity, String userId, String scenario) {
		Log.d(TAG, "launchOfferWall " + activity + " " + userId + " " + scenario);
	}
}
