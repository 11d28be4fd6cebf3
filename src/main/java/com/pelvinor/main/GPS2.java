/*
 * Shows the requested place in a WebView that loads the Google Maps website. The query comes from
 * the "data" extra with its colons turned into commas, or from lat and lng when data is absent.
 * Page progress drives the app's loading indicator. Media and document links go to
 * UiHelper.openUrl, and links with other non-http schemes are opened by an external app. SSL
 * errors ask the user whether to continue.
 */
package com.pelvinor.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvinor.R;
import com.pelvinor.base.Application;
import com.pelvinor.base.BaseFragmentActivity;
import com.pelvinor.utility.UiHelper;

public class GPS2 extends BaseFragmentActivity {

	private final String tag = "GPS";

	private String label = "", data = "", lat = "", lng = "";

	private WebView webView = null;

	private final float closeZoom = 18, wideZoom = 4;

	/**
	 * Set to this activity in onCreate and cleared in onDestroy.
	 */
	private static GPS2 current = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		current = this;

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		this.setContentView(R.layout.gps2);

		Intent intent = getIntent();
		data = intent.getStringExtra("data");
		lat = intent.getStringExtra("lat");
		lng = intent.getStringExtra("lng");

		// Copies a lone "lat:lng" pair into lat and lng, but because data stays non-null the URL
		// below is still built from data.
		if (data != null && data.contains(":") && data.split(":").length == 2 && lat == null && lng == null) {
			lat = data.split(":")[0];
			lng = data.split(":")[1];
		}

		webView = (WebView) findViewById(R.id.gps_wv);
		webView.setWebViewClient(new PageClient());
		webView.setWebChromeClient(new ProgressChromeClient());

		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		// Pages loaded from file URLs may not read other files or cross-origin content, while file
		// and content URLs themselves may still be loaded.
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setAllowContentAccess(true);
		webSettings.setAllowFileAccess(true);

		if (data == null) {
			webView.loadUrl("https://maps.google.com/?z=18&t=m&q=" + lat + "," + lng);
		} else {
			// For example, data "52.1:4.3|Town" loads q=52.1,4.3%7CTown, because ',' and ' ' are
			// passed to Uri.encode as characters to leave unescaped.
			webView.loadUrl("https://maps.google.com/?z=18&t=m&q=" + Uri.encode(data.replaceAll(":", ","), ", "));
		}

	}

	@Override
	public void onDestroy() {
		// Clears the static reference only if no newer instance has already replaced it.
		if (current == this) {
			current = null;
		}
		super.onDestroy();
	}

	public class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);

			// The loading indicator stays on below 100 percent and is turned off when the page
			// finishes.
			if (newProgress < 100) {
				UiHelper.toggleLoading(GPS2.this, true);
			} else {
				UiHelper.toggleLoading(GPS2.this, false);
			}
		}
	}

	public class PageClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Only the end of the URL is checked, so a query string after the extension falls
			// through to the later branches.
			if (url.endsWith(".pdf") || url.endsWith(".ppt") || url.endsWith(".jpg") || url.endsWith(".jpeg")
					|| url.endsWith(".gif") || url.endsWith(".png") || url.endsWith(".mp4") || url.endsWith(".mp3")) {

				UiHelper.openUrl(GPS2.this, url);

			} else if (url.contains("://") && !url.startsWith("http://") && !url.startsWith("https://")) {
				// other schemes go to whichever app handles them
				try {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);

					// The intent is started from Application.currentActivity, and only when one is
					// set; a failing parse or launch is ignored.
					if (Application.currentActivity != null) {
						Application.currentActivity.startActivity(intent);
					}
				} catch (Exception e) {
				}

			} else {
				view.loadUrl(url);
			}

			// Returning true after loadUrl keeps http and https navigation inside this WebView.
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

			// The load waits on the handler until the user chooses continue or cancel.
			AlertDialog.Builder builder = new AlertDialog.Builder(GPS2.this);
			builder.setMessage("SSL Cert Invalid");
			builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					handler.proceed();
				}
			});
			builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
				}
			});
			final AlertDialog dialog = builder.create();
			dialog.show();
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}

}
