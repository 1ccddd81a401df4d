// Stand-in for the reward ad SDK's GreeAdsReward class, which is outside code and not rebuilt here:
// it has only the members the plugin calls, and each one logs its name and the values it received.
package net.gree.reward.sdk;

import android.app.Activity;
import android.util.Log;

public class GreeAdsReward {
	private static final String TAG = "GreeAdsReward";

	public static void setAppInfo(String siteId, String siteKey, boolean useSandbox) {
		Log.d(TAG, "setAppInfo " + siteId + " " + siteKey + " " + useSandbox);
	}

	public static void sendAction(Activity activity, String campaignId, String advertisement,
			String callbackURL, String identifier) {
		Log.d(TAG, "sendAction " + activity + " " + campaignId + " " + advertisement + " "
				+ callbackURL + " " + identifier);
	}
}
