/*
 * Embeds up to ten WebViews over a host Activity and offers device and ad-SDK helpers as static
 * calls. init creates one shared RelativeLayout over the activity's content. The add, move, show,
 * hide, reload and remove calls then address WebViews by slot number in a shared ten-element
 * array, each doing its view work inside runOnUiThread. init must run before any add or remove,
 * because those use the layout it sets. Links followed inside a WebView go to forceOpenByBrowser,
 * which tries specific browsers before a generic view intent.
 */
package com.meltario.unity.meltarioUnityPlugin3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.File;

import net.gree.reward.sdk.GreeAdsReward;
import net.metaps.sdk.Factory;

public class meltarioUnityPlugin3Controller {
	/**
	 * Only init sets this, and only to true when debugMode is passed; nothing here resets it.
	 */
	public static boolean enableDebugLog = false;
	private static final int WC = LayoutParams.WRAP_CONTENT;
	private static final int FP = LayoutParams.FILL_PARENT;
	/**
	 * Every embedded WebView is a child of this container, which init creates.
	 */
	private static RelativeLayout mainLayout;

	/**
	 * Slots are indexed by webviewNumber, so valid numbers are 0 to 9, and null marks an empty
	 * slot.
	 */
	private static WebView[] webview = new WebView[10];

	// init
	public static void init(final Activity activity, final boolean debugMode) {
		// View creation must happen on the UI thread, so the work is handed to runOnUiThread
		// rather than done on the caller's thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				mainLayout = new RelativeLayout(activity);

				activity.addContentView(mainLayout, new RelativeLayout.LayoutParams(WC, WC));

				if (debugMode) {
					enableDebugLog = true;
					Log.d("webclapUnityPlugin3", "meltarioUnityPlugin3 Initialized");
				}
			}
		});
	}

	// addWebview
	public static void addWebview(final Activity activity,
								  final int webviewNumber,
								  final String loadUrl,
								  final int widthMargin,
								  final int heightMargin,
								  final int widthSize,
								  final int heightSize)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Reusing a slot first detaches and destroys the old WebView, so a second add with
				// the same number replaces the view rather than stacking a new one over it.
				if (webview[webviewNumber] != null) {
					mainLayout.removeView(webview[webviewNumber]);
					webview[webviewNumber].destroy();
					webview[webviewNumber] = null;
				}

				// Width and height are in pixels, and only the left and top margins are set,
				// placing the view from the container's top-left corner. For example, margins 20
				// and 100 with size 300 by 250 give a 300x250 box whose left edge is 20 px in and
				// whose top edge is 100 px down.
				RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(widthSize,heightSize);
				viewParams.setMargins(widthMargin, heightMargin, 0, 0);

				webview[webviewNumber] = new WebView(activity);
				webview[webviewNumber].getSettings().setJavaScriptEnabled(true);

				mainLayout.addView(webview[webviewNumber],viewParams);

				// Returning true cancels navigation inside the view, so links clicked in the page
				// open in an external browser and the view keeps its page.
				webview[webviewNumber].setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						forceOpenByBrowser(activity, url);
						return true;
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						// GONE removes the view from layout. showWebview sets VISIBLE, so it can
						// bring the view back.
						view.setVisibility(View.GONE);
					}
				});

				webview[webviewNumber].loadUrl(loadUrl);
			}
		});
	}

	// addWebviewTransparent
	public static void addWebviewTransparent(final Activity activity,
										  final int webviewNumber,
										  final String loadUrl,
										  final int widthMargin,
										  final int heightMargin,
										  final int widthSize,
										  final int heightSize)
	{
		// Same steps as addWebview, plus a transparent background so the app beneath shows through
		// transparent parts of the page.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (webview[webviewNumber] != null) {
					mainLayout.removeView(webview[webviewNumber]);
					webview[webviewNumber].destroy();
					webview[webviewNumber] = null;
				}

				RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(widthSize,heightSize);
				viewParams.setMargins(widthMargin, heightMargin, 0, 0);

				webview[webviewNumber] = new WebView(activity);
				webview[webviewNumber].getSettings().setJavaScriptEnabled(true);

				mainLayout.addView(webview[webviewNumber],viewParams);

				webview[webviewNumber].setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						forceOpenByBrowser(activity, url);
						return true;
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						view.setVisibility(View.GONE);
					}
				});

				webview[webviewNumber].setBackgroundColor(Color.TRANSPARENT);
				webview[webviewNumber].loadUrl(loadUrl);
			}
		});
	}

	// hideWebview
	public static void hideWebview(final Activity activity,
								   final int webviewNumber)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (webview[webviewNumber] != null) {
					// INVISIBLE keeps the view's layout space and loaded page, unlike
					// removeWebview, which destroys the view.
					webview[webviewNumber].setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	// showWebview
	public static void showWebview(final Activity activity,
								   final int webviewNumber)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (webview[webviewNumber] != null) {
					webview[webviewNumber].setVisibility(View.VISIBLE);
				}
			}
		});
	}

	// removeWebview
	public static void removeWebview(final Activity activity,
									 final int webviewNumber)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// An empty slot makes this a no-op, so removing the same number twice has no
				// further effect.
				if (webview[webviewNumber] != null) {
					mainLayout.removeView(webview[webviewNumber]);
					webview[webviewNumber].destroy();
					webview[webviewNumber] = null;
				}
			}
		});
	}

	// moveWebview
	public static void moveWebview(final Activity activity,
								   final int webviewNumber,
								   final int widthMargin,
								   final int heightMargin,
								   final int widthSize,
								   final int heightSize)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (webview[webviewNumber] != null) {

					// The layout params are replaced whole, using the same margin scheme as the
					// add methods; the page is not reloaded.
					RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(widthSize,heightSize);
					viewParams.setMargins(widthMargin,heightMargin,0,0);

					webview[webviewNumber].setLayoutParams(viewParams);
				}
			}
		});
	}

	// reloadWebview
	public static void reloadWebview(final Activity activity,
									 final int webviewNumber,
									 final String loadUrl)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (webview[webviewNumber] != null) {
					// Only an existing view is reused; an empty slot does nothing, so this never
					// creates a view.
					webview[webviewNumber].loadUrl(loadUrl);
				}
			}
		});
	}

	// sendPlaneTextIntent
	public static void sendPlaneTextIntent(final Activity activity, final String value) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try
				{
					// ACTION_SEND with type text/plain passes value as the shared text, and the
					// system chooses the receiving app. Any exception, such as no matching
					// activity, is caught and only logged.
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT,value);

					activity.startActivity(intent);
				}
				catch (Exception e) {
					Log.d("meltarioUnityPlugin","Error sendPlaneTextIntent");
				}
			}
		});
	}

	// GetDeviceID
	public static String GetDeviceID(Activity activity){
		// Unlike the view methods, this runs synchronously on the caller's thread and returns the
		// value directly.
		TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	// RootedDeviceCheck
	public static boolean IsRootedDevice() {
		// Each fixed location is checked for an su file. The first existing path returns true, and
		// false is returned only if none exists.
		String[] paths = {
				"/sbin/su",
				"/system/bin/su",
				"/system/xbin/su",
				"/data/local/xbin/su",
				"/data/local/bin/su",
				"/system/sd/xbin/su",
				"/system/bin/failsafe/su",
				"/data/local/su"
		};

		for (String path : paths) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	//------------------------------------------------------
	// 3rd Plugin Script
	//------------------------------------------------------
	// SDK metaps
	public static void initialize_metaps(Activity activity, String userId, String appId, String appKey, boolean test_mode){
		// test_mode only chooses 1 or 0 as the last argument to Factory.initialize; the second
		// argument is always null.
		if (test_mode) {
			Factory.initialize(activity, null, appId, 1);
		} else {
			Factory.initialize(activity, null, appId, 0);
		}
	}
	public static void launchOfferWall_metaps(Activity activity, String userId, String scenario){
		Factory.launchOfferWall(activity, userId, scenario);
	}

	/**
	 * There are three attempts in order: the stock browser component, then Chrome's main activity,
	 * then a plain ACTION_VIEW intent. Each fallback runs only when the previous startActivity
	 * throws, and an exception from the last attempt propagates to the caller.
	 */
	public static void forceOpenByBrowser(Activity context, String url) {
		try
		{
			// 標準ブラウザ チェック
			Intent intent = new Intent();
			intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
			intent.setData(Uri.parse(url));
			intent.setAction(Intent.ACTION_VIEW);

			context.startActivity(intent);
		}
		catch(Exception e) {

			try
			{
				// Google Chrome チェック
				Intent intent = new Intent();
				intent.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main");
				intent.setData(Uri.parse(url));
				intent.setAction(Intent.ACTION_VIEW);

				context.startActivity(intent);
			}
			catch (Exception e1) {

				// デフォルトブラウザで開く
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}

		}
	}

	// GREE Ad Rewards用スクリプト　-------
	public static void GreeAdsRewardInitialize(final Activity activity, final String siteId,
			final String siteKey, final boolean useSandbox) {
		// setAppInfo is posted to the UI thread like the view work, so it runs after any
		// earlier-posted tasks.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				GreeAdsReward.setAppInfo(siteId, siteKey, useSandbox);
			}
		});
	}

	public static void GreeAdsRewardSendAction(final Activity activity, final String campaignId,
			final String advertisement, final String callbackURL, final String identifier) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Because both GREE calls post to the UI thread in call order, initializing and
				// then sending from the same non-UI thread makes setAppInfo run before sendAction.
				GreeAdsReward.sendAction(activity, campaignId, advertisement, callbackURL, identifier);
			}
		});
	}
	// ---------------------------------------------------
}
