// Does the game engine's part: takes an Activity from Robolectric (the Android host) and calls the
// controller from the engine's own thread, as an engine script would, then prints what each call did.
// It asserts nothing and is not a test: run it with  mvn test -Dtest=EngineExample
package com.meltario.unity.meltarioUnityPlugin3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EngineExample {
	/**
	 * Names the visibility codes for printing; Map.of refuses duplicate keys, which the three View
	 * constants avoid, and any other code prints as null.
	 */
	private static final Map<Integer, String> VISIBILITY = Map.of(View.VISIBLE, "VISIBLE", View.INVISIBLE, "INVISIBLE", View.GONE, "GONE");
	private Activity activity;

	/**
	 * Runs one call as the engine would, then reports the overlay as it now stands, plus only the
	 * intents and log lines this call caused, since both are drained each time.
	 */
	private void engine(String call, Runnable script) throws InterruptedException {
		System.out.println("== " + call);
		// A fresh thread stands in for the engine's thread; join waits until the script ends, so
		// its direct effects are done before anything is read.
		Thread thread = new Thread(script);
		thread.start();
		thread.join();
		// Work the script posted to the UI thread waits in the paused main looper until idle runs
		// it; otherwise it would show only in the next report.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The overlay is the content view's last child; with no children, getChildAt(-1) gives
		// null, and the loop guard then prints no views.
		RelativeLayout overlay = (RelativeLayout) content.getChildAt(content.getChildCount() - 1);
		for (int i = 0; overlay != null && i < overlay.getChildCount(); i++) {
			WebView view = (WebView) overlay.getChildAt(i);
			RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) view.getLayoutParams();
			System.out.println("   overlay view " + i + ": " + shadowOf(view).getLastLoadedUrl() + " at " + place.leftMargin
					+ "," + place.topMargin + " size " + place.width + "x" + place.height + " visibility " + VISIBILITY.get(view.getVisibility()));
		}
		// getNextStartedActivity hands out each started intent once, then null, so this loop
		// empties the queue.
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
			System.out.println("   started " + intent + " text " + intent.getStringExtra(Intent.EXTRA_TEXT));
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			System.out.println("   log " + item.tag + ": " + item.msg);
		}
		ShadowLog.clear();
	}

	@Test
	public void run() throws InterruptedException {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// A fixed device id gives GetDeviceID something to return.
		shadowOf(telephony).setDeviceId("356938035643809");
		// Drops log lines from Activity setup, so the first report holds only init's.
		ShadowLog.clear();

		engine("init", () -> meltarioUnityPlugin3Controller.init(activity, true));
		// Calls run in order: slots 0 and 1 are filled before later calls move, hide, show, reload
		// or remove them.
		engine("addWebview 0", () -> meltarioUnityPlugin3Controller.addWebview(activity, 0, "https://example.com/news", 20, 100, 300, 250));
		engine("addWebviewTransparent 1", () -> meltarioUnityPlugin3Controller.addWebviewTransparent(activity, 1, "https://example.com/banner", 0, 400, 320, 50));
		engine("moveWebview 0", () -> meltarioUnityPlugin3Controller.moveWebview(activity, 0, 40, 120, 280, 200));
		engine("hideWebview 1", () -> meltarioUnityPlugin3Controller.hideWebview(activity, 1));
		engine("showWebview 1", () -> meltarioUnityPlugin3Controller.showWebview(activity, 1));
		engine("reloadWebview 0", () -> meltarioUnityPlugin3Controller.reloadWebview(activity, 0, "https://example.com/news?page=2"));
		engine("removeWebview 1", () -> meltarioUnityPlugin3Controller.removeWebview(activity, 1));
		engine("sendPlaneTextIntent", () -> meltarioUnityPlugin3Controller.sendPlaneTextIntent(activity, "I scored 1200!"));
		// A Runnable returns nothing, so the value is printed from the engine thread inside the
		// script.
		engine("GetDeviceID", () -> System.out.println("   returned " + meltarioUnityPlugin3Controller.GetDeviceID(activity)));
		engine("IsRootedDevice", () -> System.out.println("   returned " + meltarioUnityPlugin3Controller.IsRootedDevice()));
		engine("initialize_metaps", () -> meltarioUnityPlugin3Controller.initialize_metaps(activity, "user1", "app1", "key1", true));
		engine("launchOfferWall_metaps", () -> meltarioUnityPlugin3Controller.launchOfferWall_metaps(activity, "user1", "stage1"));
		engine("GreeAdsRewardInitialize", () -> meltarioUnityPlugin3Controller.GreeAdsRewardInitialize(activity, "site1", "siteKey1", true));
		engine("GreeAdsRewardSendAction", () -> meltarioUnityPlugin3Controller.GreeAdsRewardSendAction(activity, "campaign1", "ad1", "https://example.com/cb", "player1"));
	}
}
