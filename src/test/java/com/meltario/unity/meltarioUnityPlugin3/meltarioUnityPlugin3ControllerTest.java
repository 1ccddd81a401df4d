/*
 * Checks the controller's static calls against a Robolectric Activity on which setUp has already
 * run init. Views are placed by slot number: a helper adds one at a fixed place and returns the
 * overlay's newest child, and failLoad drives a load error through the view's WebViewClient.
 * Outcomes are read back from shadows, such as last loaded URL, layout params, visibility, started
 * intents and log lines by tag. Where a call must hop to the UI thread, a second thread calls the
 * controller as the engine would.
 */
package com.meltario.unity.meltarioUnityPlugin3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class meltarioUnityPlugin3ControllerTest {
	private static final String URL = "https://example.com/page";
	private Activity activity;
	private RelativeLayout overlay;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The flag is static and so outlives each fresh Activity; clearing it first means only
		// init's own argument can set it true.
		meltarioUnityPlugin3Controller.enableDebugLog = false;
		meltarioUnityPlugin3Controller.init(activity, true);
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Every test reads its views from this overlay, taken as the content view's last child.
		overlay = (RelativeLayout) content.getChildAt(content.getChildCount() - 1);
	}

	/**
	 * Every view added here lands at left 20, top 100, size 300 by 250; the newest overlay child
	 * is returned, on the premise that a slot's new view is appended last.
	 */
	private WebView addWebview(int slot, String url) {
		meltarioUnityPlugin3Controller.addWebview(activity, slot, url, 20, 100, 300, 250);
		return (WebView) overlay.getChildAt(overlay.getChildCount() - 1);
	}

	/**
	 * Robolectric's WebView never fetches pages, so the failure a real view would report is
	 * delivered by hand through the client the controller installed.
	 */
	private static void failLoad(WebView view) {
		shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "lookup failed", URL);
	}

	/** A load that fails after its slot was reused or emptied hides only its own view. */
	private void assertLateLoadErrorHidesOnlyItsOwnView(WebView old, WebView next, int slot) {
		// The old view fails while the next one holds the slot, then the next fails only after the
		// slot is emptied, so one pair of views covers both the reused and the emptied case.
		failLoad(old);
		assertEquals(View.VISIBLE, next.getVisibility());
		meltarioUnityPlugin3Controller.removeWebview(activity, slot);
		failLoad(next);
		assertEquals(View.GONE, next.getVisibility());
	}

	private static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(java.util.stream.Collectors.toList());
	}

	@Test
	public void initAddsOverlayAndLogsInDebugMode() {
		assertNotNull(overlay);
		assertTrue(meltarioUnityPlugin3Controller.enableDebugLog);
		// In debug mode init writes exactly one line, under the webclapUnityPlugin3 tag.
		assertEquals(List.of("meltarioUnityPlugin3 Initialized"), logs("webclapUnityPlugin3"));

		meltarioUnityPlugin3Controller.enableDebugLog = false;
		meltarioUnityPlugin3Controller.init(activity, false);
		assertFalse(meltarioUnityPlugin3Controller.enableDebugLog);
		// ShadowLog was not cleared, so a count still at 1 shows that the second, non-debug init
		// logged nothing.
		assertEquals(1, logs("webclapUnityPlugin3").size());
	}

	@Test
	public void addWebviewPlacesLoadedViewInOverlay() {
		WebView view = addWebview(3, URL);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		assertEquals(List.of(20, 100, 300, 250), List.of(params.leftMargin, params.topMargin, params.width, params.height));
		assertTrue(view.getSettings().getJavaScriptEnabled());
		assertEquals(URL, shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void reusedSlotDropsItsOldView() {
		WebView old = addWebview(3, URL);
		WebView view = addWebview(3, "https://example.com/other");

		assertNull(old.getParent());
		assertEquals(1, overlay.getChildCount());
		assertEquals(overlay, view.getParent());
	}

	@Test
	public void followedLinkGoesToBrowserAndLoadErrorHidesView() {
		WebView view = addWebview(3, URL);
		WebViewClient client = shadowOf(view).getWebViewClient();

		// Returning true keeps the WebView from following the link itself: the link opens through
		// an ACTION_VIEW intent instead, and the view's last loaded URL stays the page it was
		// given.
		assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/link"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/link", intent.getDataString());
		assertEquals(URL, shadowOf(view).getLastLoadedUrl());

		failLoad(view);
		// A load error hides with GONE, unlike hideWebview, which uses INVISIBLE.
		assertEquals(View.GONE, view.getVisibility());

		assertLateLoadErrorHidesOnlyItsOwnView(view, addWebview(3, URL), 3);
	}

	/** A real WebView starts with a white background; Robolectric's shadow starts at 0, which is transparent. */
	@Implements(WebView.class)
	public static class WhiteWebView extends ShadowWebView {
		/**
		 * Config swaps this shadow in for the test below; with the stock shadow's start at 0, a
		 * view whose background was never set would already read TRANSPARENT, so the check could
		 * not fail.
		 */
		public WhiteWebView() {
			setBackgroundColor(Color.WHITE);
		}
	}

	@Test
	@Config(shadows = WhiteWebView.class)
	public void transparentWebviewHasTransparentBackground() {
		meltarioUnityPlugin3Controller.addWebviewTransparent(activity, 4, URL, 20, 100, 300, 250);
		WebView view = (WebView) overlay.getChildAt(0);

		assertEquals(Color.TRANSPARENT, shadowOf(view).getBackgroundColor());
		assertTrue(view.getSettings().getJavaScriptEnabled());
		assertEquals(URL, shadowOf(view).getLastLoadedUrl());
		assertEquals(100, ((RelativeLayout.LayoutParams) view.getLayoutParams()).topMargin);

		// A second add to slot 4 replaces the first view, so index 0 now holds the new one, which
		// the helper checks against the old.
		meltarioUnityPlugin3Controller.addWebviewTransparent(activity, 4, URL, 20, 100, 300, 250);
		assertLateLoadErrorHidesOnlyItsOwnView(view, (WebView) overlay.getChildAt(0), 4);
	}

	@Test
	public void hideAndShowSetVisibility() {
		WebView view = addWebview(5, URL);

		meltarioUnityPlugin3Controller.hideWebview(activity, 5);
		assertEquals(View.INVISIBLE, view.getVisibility());
		meltarioUnityPlugin3Controller.showWebview(activity, 5);
		assertEquals(View.VISIBLE, view.getVisibility());
	}

	@Test
	public void removeEmptiesSlotAndEmptySlotIsLeftAlone() {
		WebView view = addWebview(6, URL);
		// Hidden before removal, so a later show on the empty slot would turn the detached view
		// VISIBLE if it reached it.
		meltarioUnityPlugin3Controller.hideWebview(activity, 6);

		meltarioUnityPlugin3Controller.removeWebview(activity, 6);
		assertNull(view.getParent());
		assertEquals(0, overlay.getChildCount());

		// On an emptied slot, show, move and reload do nothing: no throw, no new child, no change
		// to the removed view.
		meltarioUnityPlugin3Controller.showWebview(activity, 6);
		meltarioUnityPlugin3Controller.moveWebview(activity, 6, 1, 2, 3, 4);
		meltarioUnityPlugin3Controller.reloadWebview(activity, 6, URL);
		assertEquals(View.INVISIBLE, view.getVisibility());
		assertEquals(0, overlay.getChildCount());
	}

	@Test
	public void moveSetsNewMarginsAndSize() {
		WebView view = addWebview(7, URL);

		meltarioUnityPlugin3Controller.moveWebview(activity, 7, 5, 6, 70, 80);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		assertEquals(List.of(5, 6, 70, 80), List.of(params.leftMargin, params.topMargin, params.width, params.height));
	}

	@Test
	public void reloadLoadsNewUrl() {
		WebView view = addWebview(8, URL);

		meltarioUnityPlugin3Controller.reloadWebview(activity, 8, "https://example.com/new");
		assertEquals("https://example.com/new", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void shareStartsSendIntentAndLogsWhenNothingTakesIt() {
		meltarioUnityPlugin3Controller.sendPlaneTextIntent(activity, "hello");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		assertEquals("hello", intent.getStringExtra(Intent.EXTRA_TEXT));

		// With activity checking on, startActivity throws ActivityNotFoundException when no
		// installed activity takes the intent; the controller is expected to log one error line
		// under meltarioUnityPlugin and start nothing, rather than throw.
		shadowOf(activity.getApplication()).checkActivities(true);
		meltarioUnityPlugin3Controller.sendPlaneTextIntent(activity, "hello");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(List.of("Error sendPlaneTextIntent"), logs("meltarioUnityPlugin"));
	}

	@Test
	public void deviceIdComesFromTelephony() {
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("356938035643809");

		assertEquals("356938035643809", meltarioUnityPlugin3Controller.GetDeviceID(activity));
	}

	@Test
	public void noSuFileMeansNotRooted() {
		// No listed su path exists on the build machines, and none may be created outside the build folder.
		assertFalse(meltarioUnityPlugin3Controller.IsRootedDevice());
	}

	@Test
	public void browserFallsBackFromStockToSecondToAnyViewer() {
		meltarioUnityPlugin3Controller.forceOpenByBrowser(activity, URL);
		// While checking is off, Robolectric records any started intent, so the first choice, the
		// stock browser package, is what starts.
		assertEquals("com.android.browser", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

		// Each installed app takes https links, as browsers and viewers do.
		shadowOf(activity.getApplication()).checkActivities(true);
		ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		// The second named browser component; once installed with an https filter it is the one
		// started, since the stock browser is absent.
		ComponentName second = new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main");
		packages.addActivityIfNotPresent(second);
		packages.addIntentFilterForActivity(second, filter);
		meltarioUnityPlugin3Controller.forceOpenByBrowser(activity, URL);
		assertEquals(second, shadowOf(activity).getNextStartedActivity().getComponent());

		packages.removeActivity(second);
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
		packages.addActivityIfNotPresent(viewer);
		packages.addIntentFilterForActivity(viewer, filter);
		// With neither browser installed, the fallback is an intent without a component that
		// carries the URL as data, which the viewer's https filter takes.
		meltarioUnityPlugin3Controller.forceOpenByBrowser(activity, URL);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNull(intent.getComponent());
		assertEquals(URL, intent.getDataString());

		packages.removeActivity(viewer);
		// With nothing installed, the ActivityNotFoundException reaches the caller, unlike
		// sendPlaneTextIntent, which logs instead.
		assertThrows(ActivityNotFoundException.class, () -> meltarioUnityPlugin3Controller.forceOpenByBrowser(activity, URL));
	}

	@Test
	public void offerWallSdkGetsActivityAppIdTestModeUserAndScenario() {
		meltarioUnityPlugin3Controller.initialize_metaps(activity, "user1", "app1", "key1", true);
		meltarioUnityPlugin3Controller.initialize_metaps(activity, "user1", "app1", "key1", false);
		meltarioUnityPlugin3Controller.launchOfferWall_metaps(activity, "user1", "scenario1");

		// Traced through Factory's logged lines: test mode true becomes 1 and false 0, the
		// listener goes in as null, and initialize gets neither the user id nor the key, while the
		// offer wall gets user and scenario.
		assertEquals(List.of("initialize " + activity + " null app1 1", "initialize " + activity + " null app1 0",
				"launchOfferWall " + activity + " user1 scenario1"), logs("Factory"));
	}

	@Test
	public void rewardSdkGetsValuesOnUiThread() throws InterruptedException {
		Thread engine = new Thread(() -> {
			meltarioUnityPlugin3Controller.GreeAdsRewardInitialize(activity, "site1", "key1", true);
			meltarioUnityPlugin3Controller.GreeAdsRewardSendAction(activity, "campaign1", "ad1", "https://example.com/cb", "id1");
		});
		engine.start();
		engine.join();
		// Nothing is logged after join, so both calls were posted to the main looper rather than
		// run on the calling thread.
		assertTrue(logs("GreeAdsReward").isEmpty());

		shadowOf(Looper.getMainLooper()).idle();
		// After idle both run in posting order; setAppInfo receives no Activity, while sendAction
		// receives the caller's.
		assertEquals(List.of("setAppInfo site1 key1 true",
				"sendAction " + activity + " campaign1 ad1 https://example.com/cb id1"), logs("GreeAdsReward"));
	}
}
