/*
 * Shows pages of an HTML archive bundled in the app's assets inside a WebView. The start page is
 * chosen in this order: a navigation extra, then saved WebView state, then a string resource.
 * PageClient routes every navigation through handleUrl, which hands special schemes to other apps.
 * When handleExternally is set, it also hands off URLs the WebView should not open. PageClient
 * keeps currentUrl and loading current for the refresh item and the offline dialog. ChromeClient
 * matches web geolocation prompts against runtime location permissions, holding the callback in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it.
 */
package com.evvelia.diamond.yope;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * WebView Activity
 */
public class Htmlarchive_1586958895_d2920ef895 extends AndromoActivity {
	/**
	 * Requested together under request code 1. onRequestPermissionsResult allows geolocation only
	 * if every entry comes back granted.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	private static AndromoActivity.AdHelper helper = new AndromoActivity.AdHelper();

	/**
	 * -1 means not yet found. onCreate sets it to this class's position in activity_000_classes,
	 * or leaves it at -1 if the class is not listed.
	 */
	int activityIndex = -1;

    WebView webView;
    /**
     * Last URL other than about:blank whose load started. The refresh item reloads it, and
     * showOfflineDialog reacts only to errors for it. about:blank never overwrites it, so it
     * survives the blank page shown after an error.
     */
    private String currentUrl;
	/**
	 * True between onResume and onPause. The offline dialog is shown only while this is true.
	 */
	private boolean resumed;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks for null.
     */
    MenuItem refreshItem;
	private int lastIndex = -1;
	/**
	 * When true, handleUrl sends any URL that UriChecks.opensInWebView rejects to an outside app.
	 * When false, sms and smsto links go through openInExternalApp, and other URLs fall through to
	 * the about:blank and default handling.
	 */
	private boolean handleExternally = true;
	/**
	 * Set in onPageStarted and cleared in onPageFinished. It lets onCreateOptionsMenu expand the
	 * refresh item if the menu is built in the middle of a load.
	 */
	private boolean loading = false;
	/**
	 * Read once in onCreate. geolocationEnabled also decides every geolocation prompt in
	 * ChromeClient.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Set together with pendingGeoOrigin while a permission request is outstanding. Both are
	 * cleared together once the result arrives.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	private static boolean isArchivePage(String url) {
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		if (!"file".equals(uri.getScheme()) || path == null) return false;
		for (String segment : path.split("/")) {
			if ("..".equals(segment)) return false;
		}
		return path.startsWith("/android_asset/Htmlarchive_1586958895_d2920ef895");
	}

	/**
	 * Finds a public no-argument WebView method by name through reflection and calls it. It does
	 * nothing when webView is null, and the three reflection exceptions are caught and dropped.
	 */
	private void callWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				java.lang.reflect.Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	public final String[] getActivityClassNames() {
		// The same list that onCreate searches to find activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Htmlarchive_1586958895_d2920ef895_activity_title);
	}

	@Override
	protected final boolean isAdEnabled() {
		return helper.isEnabled(this, "none");
	}

	@Override
	protected final void setActivityContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);
	}

	/**
	 * Applies the loading state to the refresh item.
	 */
	protected final void updateRefreshItem() {
		// Expands the refresh item's action view while a page loads; onPageFinished collapses it
		// again.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String url = "";

		if (activityIndex == -1) {
			// Determine the current screen index

			String[] classes = getResources().getStringArray(R.array.activity_000_classes);
			// Matches when the fully qualified class name equals the package name, a dot and an
			// array entry. The first matching position becomes activityIndex.
			String thisClass = getClass().getName();
			String thisClassPrefix = getPackageName() + ".";
			for (int i = 0, len = classes.length; i < len; i++) {
				if (thisClass.equals(thisClassPrefix + classes[i])) {
					activityIndex = i;
					break;
				}
			}
		}
		
		// Setup widgets
		setToolbarTitle(R.string.Htmlarchive_1586958895_d2920ef895_activity_title);

		// Must exist before onResume, onPause and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// From API 21: allows mixed content in compatibility mode and lets this WebView accept
		// third-party cookies.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
		// zoomEnabled drives built-in zoom, zoom support, overview mode and wide viewport
		// together. The on-screen zoom buttons stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download goes to any app that can view the URL with its MIME type. If none can,
		// ExternalIntents.openUrl gets the plain URL instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);

				i.setDataAndType(Uri.parse(url), mimetype);

				try {

					startActivity(i);

				} catch (ActivityNotFoundException e) {

					ExternalIntents.openUrl(webView.getContext(), url);
				}

			}
		});


		String navPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			// Null when the intent has no such extra, which the check below allows for.
			navPage = intent.getStringExtra("com.evvelia.diamond.yope.NAVIGATION_PAGE");
		}

		// A non-empty extra is used only if isArchivePage accepts it once appended to the archive
		// folder. Example: "/page2.html" loads that page, while "/../x" is rejected and falls
		// through to saved state or the default page.
		if (navPage != null && !navPage.equals("") && isArchivePage("file:///android_asset/Htmlarchive_1586958895_d2920ef895" + navPage)) {
			url = "file:///android_asset/Htmlarchive_1586958895_d2920ef895";
			if (navPage != null) url += navPage;
			webView.loadUrl(url);

		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);

		} else {
			webView.loadUrl(getString(R.string.Htmlarchive_1586958895_d2920ef895_webview_content));
		}

		// Setup ads
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// If a load started before the menu existed, onPageStarted could not expand the item, so
		// it is expanded here.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) updateRefreshItem();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
	public void onDestroy() {
        super.onDestroy();
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first. Only when there is no history, or no WebView
        // since its renderer died, does the activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
        final int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
		    if (webView != null) {
        		// Loads currentUrl rather than calling reload(). After an error this fetches the
        		// failed page again, not the about:blank that replaced it.
        		if (currentUrl != null) {
        			webView.loadUrl(currentUrl);
        		} else {
        			webView.reload();
        		}
        	}
			handled = true;
        }
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
    }

    @Override
	public void onPause() {
		super.onPause();
	    // Pauses the WebView and cookie syncing. resumed turning false stops the offline dialog
	    // from appearing while the activity is in the background.
	    callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handles only a request with code 1 while a geolocation callback is pending; anything
		// else goes to the base class.
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else {
			boolean granted = false;
			// Granted only if at least one result arrived and every one is PERMISSION_GRANTED. An
			// empty array counts as denied, and {GRANTED, DENIED} gives false.
			if (grantResults.length > 0) {
				granted = true;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			// The last argument false keeps the WebView from remembering the decision. Clearing
			// the fields stops a later result from reusing this callback.
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	    callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
		// Stores the WebView history that onCreate later hands to restoreState.
		if (webView != null) webView.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


	/**
	 * Manages the WebView.
	 */
	final class PageClient extends WebViewClient {
		/**
		 * URL or URI handled most recently. An about:blank navigation uses it to decide whether to
		 * dispatch an external scheme again or reload the page.
		 */
		String lastUrl = "";

		private void showOfflineDialog(final WebView webView, String url) {
			// Only if the error was reported for the current url
			if (currentUrl != null && currentUrl.equals(url)) {
				// Replaces the failed page. onPageStarted does not store about:blank in
				// currentUrl, so Retry still has the failed URL, and onPageFinished clears the
				// history.
				webView.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Htmlarchive_1586958895_d2920ef895.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) webView.loadUrl(currentUrl);
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		/** Attempts to open the specified Uri in an external app. Returns true if successful */
		private boolean openInExternalApp(Uri uri, String scheme) {
			// Recorded before the attempt, so a later about:blank can dispatch it again even if
			// this one fails.
			lastUrl = uri.toString();
			try {
				Intent intent = ExternalIntents.createIntent(uri, scheme);

				startActivity(intent);
				return true;
			} catch (Exception ex) {
				// For some reason, we weren't able to open the specified Uri
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/** Handles the specified Uri. Returns true if the WebView should not load it itself */
		private boolean handleUrl(WebView view, Uri uri) {
			// Checks run in a fixed order: internal URIs, then tel, sms/smsto when not handling
			// externally, mailto, geo, market, vnd.youtube, then the handleExternally branch, and
			// last the asset and about:blank strings. Every branch returning true keeps the
			// WebView from loading the URL.
			String scheme = uri.getScheme();
			String urlStr = uri.toString();

			// Internal URIs are always consumed, even when ExternalIntents could not handle them.
			if (UriChecks.isInternalUri(uri)) {
				if (!ExternalIntents.handleInternalUri(Htmlarchive_1586958895_d2920ef895.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// handleUrl returns true whatever startIntent reports, so a tel link never loads
				// in the WebView.
				startIntent(Intent.ACTION_DIAL, UriParser.filter(UriChecks.cleanUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			if (!handleExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openInExternalApp(UriParser.filter(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, UriParser.filter(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, UriParser.filter(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, UriParser.filter(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, UriParser.filter(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// URLs that UriChecks.opensInWebView accepts load in the WebView. Any other URL is
			// converted by UriParser.toExternalUri and given to ExternalIntents.openUrl. It is
			// consumed even when no app is found.
			if (handleExternally) {
				String urlToOpen = null;
				Uri uriToOpen = null;
				try {
					if (UriChecks.opensInWebView(uri)) {
						lastUrl = urlStr;
						return false;
					} else {
						uriToOpen = UriParser.toExternalUri(uri);
						urlToOpen = uriToOpen.toString();
					}

					try {
						ExternalIntents.openUrl(view.getContext(), urlToOpen);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = urlToOpen;
					return true;
				} catch (Exception e) {
					// For some reason, we weren't able to open the specified Uri
					if (UriChecks.opensInWebView(uri)) {
						// The outer catch runs when the check, the conversion or openUrl throws
						// something other than ActivityNotFoundException. The toast names the
						// converted URI if one exists, else the original, and the URL is consumed
						// in every case.
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					} else if (uriToOpen != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uriToOpen)), Toast.LENGTH_SHORT).show();
						lastUrl = urlToOpen;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = urlStr;
					return true;
				}
			}


			// Reached only when handleExternally is false.
			if ("file:///android_asset/webkit/".equals(urlStr)) {
				return false;
			}

			// Replays lastUrl. If its scheme is one that is handled outside the WebView, handleUrl
			// runs on it again; otherwise the retained page is loaded.
			if ("about:blank".equalsIgnoreCase(urlStr)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean used = false;
				if (lastUri != null) {
					scheme = lastUri.getScheme();
					used = ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme));
				}
				if (used) {
					// The retained URI has an externally handled scheme, so handle it again
					handleUrl(view, lastUri);
				} else {
					// Otherwise reload the retained web page
					view.loadUrl(lastUrl);
				}
				return true;
			}
			/*
			* This appears to be web-page content, so we'll retain this URL so that if an about:blank
			* load occurs, we know which URL was loaded prior to the attempt to open the external app
			*/
			lastUrl = urlStr;
			return false;
		}

		/**
		 * Records data as lastUrl, then starts an activity for the action. On any exception it
		 * shows messageId unless that is 0, and returns false.
		 */
		private boolean startIntent(String action, Uri data, int messageId) {
			lastUrl = data.toString();
			try {
				Intent intent = new Intent(action, data);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (messageId != 0) {
					Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		public final void onLoadResource(WebView view, String url) {
		}

		/**
		 * Also clears history after about:blank, so Back cannot return to the blank page left by
		 * an error.
		 */
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();

			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps the real page for refresh, Retry and the error filter.
			if (!url.equals("about:blank")) currentUrl = url;
			loading = true;
			updateRefreshItem();
		}

		/**
		 * Older overload that carries only the failing URL. It leads to the same filtered dialog.
		 */
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showOfflineDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
			showOfflineDialog(view, request.getUrl().toString());
		}

		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// webView stays null for the rest of this activity, which is why onKeyDown, refresh,
			// onSaveInstanceState and callWebViewMethod check it.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			// Return true so the app does not crash
			return true;
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Null or empty URLs are recorded and blocked. Any other URL goes through handleUrl,
			// as in the request overload.
			if (url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			} else {
				lastUrl = url;
			}
			return true;
		}

	}

	final class ChromeClient extends WebChromeClient {

		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the page's estimate, so an estimate of 5 MB yields a 10 MB quota.
			// currentQuota and totalUsedQuota are not consulted.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * Denies at once when geolocation is off, and allows at once when both permissions are
		 * held. Otherwise it holds the callback and origin, then either shows a rationale dialog
		 * or requests the permissions directly. In the dialog, OK starts the request, while Cancel
		 * or dismissing it denies.
		 */
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Htmlarchive_1586958895_d2920ef895.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Htmlarchive_1586958895_d2920ef895.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1586958895_d2920ef895.this,Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1586958895_d2920ef895.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String msg = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener link = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Htmlarchive_1586958895_d2920ef895.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Htmlarchive_1586958895_d2920ef895.this);
						builder.setMessage(msg)
								.setPositiveButton(android.R.string.ok, link)
								.setNegativeButton(android.R.string.cancel, link)
								.setOnCancelListener(cancel)
								.create().show();
					} else {
						// Request code 1 matches the check in onRequestPermissionsResult.
						ActivityCompat.requestPermissions(Htmlarchive_1586958895_d2920ef895.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}
}
