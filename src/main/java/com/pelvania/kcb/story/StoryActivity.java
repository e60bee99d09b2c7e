/*
 * Shows one https document in a full-screen WebView under a toolbar with a back button and a
 * title, taking the URL and title from the extras set by createIntent. A main WebView and at most
 * one popup WebView share a FrameLayout container with a loading overlay and an error overlay.
 * navigationToken is bumped by every load start, page display, error and close, so a 30 second
 * timeout posted by startLoadTimeout fires only if nothing happened since. StoryWebViewClient
 * sends every navigation through routeUrl and turns load failures, SSL errors and renderer crashes
 * into an error overlay offering reload, external browser or close. finishActivity detaches the
 * WebViews into the retired fields, and onDestroy destroys them.
 */
package com.pelvania.kcb.story;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import com.pelvania.hybrid.ScreenOrientation;
import com.pelvania.hybrid.WebViewRecovery;

import androidx.core.graphics.Insets;

import java.net.URISyntaxException;
import java.util.Locale;

public final class StoryActivity extends ComponentActivity {
	/**
	 * Background used instead of white when the document URL passes isLegalUrl; onCreate picks it
	 * before any view is built.
	 */
	private static final int legalPageBackground = Color.rgb(0xEA, 0xF3, 0xFF);
	/**
	 * Process-wide flag so setDataDirectorySuffix runs at most once, because the platform only
	 * accepts the suffix before WebView is first used in the process.
	 */
	private static boolean dataDirectorySet;

	/**
	 * Timeouts are posted here; removeCallbacksAndMessages(null) in finishActivity and onDestroy
	 * drops any that are still pending.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private FrameLayout container;
	private WebView webView;
	/**
	 * Child window created by onCreateWindow; while it is non-null it, not webView, is the view
	 * that isActiveWebView accepts.
	 */
	private WebView popupWebView;
	private View errorView;
	private View loadingView;
	/**
	 * Set by showErrorPage; while true, hideLoadingView leaves the error overlay up, so a late
	 * page callback cannot hide a failure. removeErrorView clears it.
	 */
	private boolean fatalError;
	/**
	 * Set once by finishActivity so repeated close requests do nothing and onResume does not
	 * restart timers on released views.
	 */
	private boolean closing;
	private int backgroundColor = Color.WHITE;
	/**
	 * Each pending timeout captures a value of this counter and only fires if it is still equal
	 * when it runs.
	 */
	private int navigationToken;
	/**
	 * Views detached by releaseWebViews are kept here until onDestroy destroys them.
	 */
	private WebView retiredWebView;
	private WebView retiredPopupWebView;

	/**
	 * The extras are read back by getDocumentTitle and getDocumentUrl, which replace a blank title
	 * or a non-https URL with defaults.
	 */
	public static Intent createIntent(Context context, String url, String title) {
		Intent intent = new Intent(context, StoryActivity.class);
		intent.putExtra("com.pelvania.kcb.document.URL", url);
		intent.putExtra("com.pelvania.kcb.document.TITLE", title);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ScreenOrientation.applyOrientation(this);
		// The suffix has to be set before buildLayout creates the first WebView; the check is
		// repeated inside the lock so two threads cannot both set it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !dataDirectorySet) {
			synchronized (StoryActivity.class) {
				if (!dataDirectorySet) {
					WebView.setDataDirectorySuffix("story");
					dataDirectorySet = true;
				}
			}
		}
		super.onCreate(savedInstanceState);
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				handleBack();
			}
		});
		setTitle(getDocumentTitle());

		// The colour is chosen before buildLayout and createLoadingView run, because both read
		// backgroundColor when they create their views.
		backgroundColor = isLegalUrl(getDocumentUrl()) ? legalPageBackground : Color.WHITE;
		// Window features have to be requested before buildLayout calls setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		configureWindow();
		buildLayout();
		configureWebView(webView);
		// The timeout is started before loadUrl so the loading overlay shows at once;
		// onPageStarted later restarts it with a fresh token.
		startLoadTimeout(webView);
		webView.loadUrl(getDocumentUrl());
	}

	@Override
	protected void onPause() {
		WebView current = webView;
		// pauseTimers pauses JavaScript timers for every WebView in the process, not just this
		// one.
		if (current != null) current.pauseTimers();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		WebView current = webView;
		// After finishActivity the views are released, so timers stay paused.
		if (!closing && current != null) current.resumeTimers();
	}

	@Override
	protected void onDestroy() {
		// The bump turns any timeout that is already running into a no-op, in addition to removing
		// pending callbacks.
		navigationToken++;
		handler.removeCallbacksAndMessages(null);
		// finishActivity may have released the views already, leaving the fields null;
		// destroyRetiredWebViews then destroys whatever either call retired.
		releaseWebViews();
		destroyRetiredWebViews();
		super.onDestroy();
	}

	private void handleBack() {
		// Legal pages close at once and ignore history; other pages step back through the popup,
		// then the main view, and close only when neither can go back.
		if (isLegalUrl(getDocumentUrl())) finishActivity();
		else goBackOrClose();
	}

	private void goBackOrClose() {
		WebView popup = popupWebView;
		// A popup is handled first: back moves within its history, or closes it to reveal the main
		// view.
		if (popup != null) {
			if (popup.canGoBack()) popup.goBack();
			else closePopup();
			return;
		}

		WebView current = webView;
		if (current != null && current.canGoBack()) current.goBack();
		else finishActivity();
	}

	private void finishActivity() {
		if (closing) return;
		closing = true;
		// The token bump and the callback removal stop a pending timeout from drawing an error
		// page over a closing activity.
		navigationToken++;
		handler.removeCallbacksAndMessages(null);
		releaseWebViews();
		finishAfterTransition();
	}

	private void reloadWebView(WebView targetWebView) {
		removeErrorView();
		// Uses the view that raised the error if it is still active, otherwise the popup, then the
		// main view. If a renderer crash nulled both, for example a main-view crash with no popup
		// open, target is null and recreate rebuilds the whole activity.
		WebView target = isActiveWebView(targetWebView)
		? targetWebView
		: (popupWebView == null ? webView : popupWebView);
		if (target == null) {
			recreate();
			return;
		}
		startLoadTimeout(target);
		target.reload();
	}

	private void closePopup() {
		WebView popup = popupWebView;
		if (popup == null) return;
		WebViewRecovery.detachAndDestroy(popup);
		popupWebView = null;
		removeErrorView();
		// With the popup gone, webView becomes the active view, so this hides the overlay and
		// bumps the token, cancelling the popup's pending timeout.
		hideLoadingView(webView);
	}

	private void showErrorPage(
		final WebView sourceWebView,
		String title,
		String message,
		boolean fatal
	) {
		// The bump cancels any pending timeout, so a timeout cannot replace a network or SSL
		// error. Timeout errors are non-fatal and vanish when the page finally shows; fatal ones
		// stay until retry, popup close or exit.
		navigationToken++;
		fatalError = fatal;
		if (loadingView != null) loadingView.setVisibility(View.GONE);
		// Only one error overlay exists at a time; a later error keeps the first text but still
		// updates fatalError.
		if (errorView != null) {
			errorView.bringToFront();
			return;
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
		FrameLayout.LayoutParams.MATCH_PARENT,
		FrameLayout.LayoutParams.MATCH_PARENT
		);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(dp(28), dp(32), dp(28), dp(32));
		layout.setBackgroundColor(backgroundColor);

		TextView titleView = new TextView(this);
		titleView.setText(title);
		titleView.setTextColor(Color.rgb(0x20, 0x24, 0x2A));
		titleView.setTextSize(20);
		titleView.setGravity(Gravity.CENTER);
		titleView.setTypeface(titleView.getTypeface(), android.graphics.Typeface.BOLD);
		layout.addView(titleView, new LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.WRAP_CONTENT
		));

		TextView messageView = new TextView(this);
		messageView.setText(message);
		messageView.setTextColor(Color.rgb(0x68, 0x73, 0x8E));
		messageView.setTextSize(14);
		messageView.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.WRAP_CONTENT
		);
		messageParams.topMargin = dp(10);
		messageParams.bottomMargin = dp(24);
		layout.addView(messageView, messageParams);

		Button retryButton = new Button(this);
		retryButton.setAllCaps(false);
		retryButton.setText("重新打开");
		retryButton.setTextColor(Color.WHITE);
		retryButton.setTextSize(16);
		GradientDrawable retryBackground = new GradientDrawable();
		retryBackground.setColor(Color.rgb(0x39, 0x70, 0xE3));
		retryBackground.setCornerRadius(dp(14));
		retryButton.setBackground(retryBackground);
		// The view is captured now, but reloadWebView checks again whether it is still active when
		// the button is pressed.
		retryButton.setOnClickListener(view -> reloadWebView(sourceWebView));
		layout.addView(retryButton, new LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT,
		dp(48)
		));

		Button browserButton = new Button(this);
		browserButton.setAllCaps(false);
		browserButton.setText("使用系统浏览器打开");
		browserButton.setTextColor(Color.rgb(0x39, 0x70, 0xE3));
		browserButton.setBackgroundColor(Color.TRANSPARENT);
		browserButton.setOnClickListener(view -> openInBrowser(sourceWebView));
		LinearLayout.LayoutParams browserParams = new LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT,
		dp(48)
		);
		browserParams.topMargin = dp(6);
		layout.addView(browserButton, browserParams);

		Button closeButton = new Button(this);
		closeButton.setAllCaps(false);
		closeButton.setText("返回");
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setOnClickListener(view -> finishActivity());
		LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT,
		dp(48)
		);
		closeParams.topMargin = dp(8);
		layout.addView(closeButton, closeParams);

		errorView = layout;
		// Added last, so it sits above the WebViews and the loading overlay in the FrameLayout.
		container.addView(layout, params);
		layout.bringToFront();
	}

	private void showRenderError() {
		// A null source makes retry fall back to whichever view survived the crash, or recreate
		// the activity, and makes the browser button use the document URL.
		showErrorPage(
		null,
		"内容暂时无法打开",
		"系统网页组件刚刚停止运行，请重新打开",
		true
		);
	}

	private void removeErrorView() {
		if (errorView == null) return;
		container.removeView(errorView);
		errorView = null;
		fatalError = false;
	}

	private void configureWindow() {
		Window window = getWindow();
		// Content draws edge to edge behind transparent bars; the insets listener in buildLayout
		// adds the padding back.
		WindowCompat.setDecorFitsSystemWindows(window, false);
		window.setStatusBarColor(Color.TRANSPARENT);
		window.setNavigationBarColor(Color.TRANSPARENT);
		// Asks for dark status-bar icons, which suit the white or light blue backgrounds.
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	}

	private void buildLayout() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(backgroundColor);
		// Pad the content so it stays clear of the system bars when drawing edge to edge.
		ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
			// Display cutouts are included with the system bars, and the insets are consumed so
			// child views do not pad for them again.
			Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
			view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
			return WindowInsetsCompat.CONSUMED;
		});
		setContentView(root, new ViewGroup.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.MATCH_PARENT
		));

		LinearLayout toolbar = new LinearLayout(this);
		toolbar.setGravity(Gravity.CENTER_VERTICAL);
		toolbar.setPadding(dp(8), 0, dp(8), 0);
		toolbar.setBackgroundColor(backgroundColor);
		root.addView(toolbar, new LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT,
		dp(52)
		));

		Button backButton = new Button(this);
		backButton.setAllCaps(false);
		backButton.setText("\u2039");
		backButton.setTextSize(24);
		backButton.setTextColor(Color.rgb(0x20, 0x24, 0x2A));
		backButton.setBackgroundColor(Color.TRANSPARENT);
		backButton.setPadding(0, 0, 0, 0);
		backButton.setContentDescription("返回");
		backButton.setOnClickListener(view -> handleBack());
		toolbar.addView(backButton, new LinearLayout.LayoutParams(dp(44), dp(48)));

		TextView titleView = new TextView(this);
		titleView.setText(getDocumentTitle());
		titleView.setTextColor(Color.rgb(0x20, 0x24, 0x2A));
		titleView.setTextSize(16);
		titleView.setGravity(Gravity.CENTER);
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setTypeface(titleView.getTypeface(), android.graphics.Typeface.BOLD);
		toolbar.addView(titleView, new LinearLayout.LayoutParams(
		0,
		ViewGroup.LayoutParams.MATCH_PARENT,
		1.0F
		));
		// Empty spacer as wide as the back button, so the weighted title stays centred across the
		// toolbar.
		toolbar.addView(new View(this), new LinearLayout.LayoutParams(dp(44), dp(48)));

		container = new FrameLayout(this);
		// Zero height with weight 1 gives the container all height below the 52dp toolbar.
		root.addView(container, new LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT,
		0,
		1.0F
		));

		webView = new WebView(this);
		webView.setBackgroundColor(backgroundColor);
		container.addView(webView, new FrameLayout.LayoutParams(
		FrameLayout.LayoutParams.MATCH_PARENT,
		FrameLayout.LayoutParams.MATCH_PARENT
		));

		// Added after the WebView so it covers it; a new view is visible by default, so the
		// overlay shows from the first frame.
		loadingView = createLoadingView();
		container.addView(loadingView, new FrameLayout.LayoutParams(
		FrameLayout.LayoutParams.MATCH_PARENT,
		FrameLayout.LayoutParams.MATCH_PARENT
		));
	}

	private void configureWebView(WebView targetWebView) {
		// Used for both the main view and popups, so popups get the same routing, error handling
		// and cookie settings. File and content access are off and mixed content is blocked, while
		// window opening from JavaScript leads to onCreateWindow.
		WebViewRecovery.enableSoftwareLayer(targetWebView, "story");
		WebSettings settings = targetWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setAcceptThirdPartyCookies(targetWebView, true);

		targetWebView.setWebChromeClient(new StoryChromeClient());
		targetWebView.setWebViewClient(new StoryWebViewClient());
	}

	private final class StoryChromeClient extends WebChromeClient {
		@Override
		public boolean onCreateWindow(WebView parent, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			closePopup();
			WebView child = new WebView(StoryActivity.this);
			child.setBackgroundColor(backgroundColor);
			configureWebView(child);
			popupWebView = child;
			container.addView(child, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
			));
			startLoadTimeout(child);
			((WebView.WebViewTransport) resultMsg.obj).setWebView(child);
			resultMsg.sendToTarget();
			return true;
		}

		@Override
		public void onCloseWindow(WebView window) {
			// Only the current popup is closed; a close request from any other view is ignored.
			if (window == popupWebView) closePopup();
		}
	}

	private final class StoryWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return routeUrl(view, request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return routeUrl(view, Uri.parse(url));
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Every page start shows the overlay and restarts the timeout; startLoadTimeout
			// ignores views that are not active.
			startLoadTimeout(view);
		}

		@Override
		public void onPageCommitVisible(WebView view, String url) {
			// Runs at first paint, before onPageFinished, so the overlay goes and the cleanup
			// script runs early; the second injection only schedules a refresh.
			hideLoadingView(view);
			injectCleanupScript(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			hideLoadingView(view);
			injectCleanupScript(view, url);
			// Writes cookies to persistent storage after each finished page.
			CookieManager.getInstance().flush();
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Failed subresources such as images are ignored; only a failed main document shows
			// the error page.
			if (!request.isForMainFrame()) return;
			showErrorPage(
			view,
			"内容暂时无法打开",
			"网络连接没有完成，请检查网络后重试",
			true
			);
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
			// Only main-frame responses with status 400 or higher count; for example a 404
			// document shows the error page, while a redirect does not.
			if (!request.isForMainFrame() || response.getStatusCode() < 400) return;
			showErrorPage(
			view,
			"内容暂时无法打开",
			"服务暂时没有响应，请稍后重试",
			true
			);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler sslErrorHandler, SslError error) {
			// The load is cancelled instead of proceeding past the certificate problem.
			sslErrorHandler.cancel();
			showErrorPage(
			view,
			"安全连接失败",
			"无法确认内容的安全连接，请稍后重试",
			true
			);
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			WebViewRecovery.logRendererGone(
			view == popupWebView ? "story_popup" : "story_main",
			detail,
			"show_recovery"
			);
			// The fields are cleared before destruction so isActiveWebView rejects the dead view
			// and releaseWebViews never touches it; returning true tells the platform the crash
			// was handled, so the app process is not killed.
			boolean popupCrashed = view == popupWebView;
			if (popupCrashed) popupWebView = null;
			if (view == webView) webView = null;
			WebViewRecovery.detachAndDestroy(view);
			showRenderError();
			return true;
		}
	}

	private boolean routeUrl(WebView view, Uri uri) {
		String scheme = uri.getScheme();
		if (scheme == null) return true;

		if (scheme.equalsIgnoreCase("kcb-document")) {
			if ("close".equalsIgnoreCase(uri.getHost())) {
				finishActivity();
				return true;
			}
			return true;
		}

		if (scheme.equalsIgnoreCase("https")
		|| scheme.equalsIgnoreCase("about")) {
			return false;
		}

		if (scheme.equalsIgnoreCase("feishu") || scheme.equalsIgnoreCase("lark")) {
			return openExternalUri(uri);
		}
		if (scheme.equalsIgnoreCase("intent")) {
			return handleIntentUri(view, uri.toString());
		}
		return true;
	}

	private boolean openExternalUri(Uri uri) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException | SecurityException ignored) {}
		// Returns true even when no app can handle the URI, so the page stays where it is.
		return true;
	}

	private boolean handleIntentUri(WebView view, String rawUrl) {
		try {
			Intent intent = Intent.parseUri(rawUrl, Intent.URI_INTENT_SCHEME);
			// The package is read before component and selector are cleared, and the result is
			// always true, so the intent: URL itself never loads. For example, an unlisted package
			// with an https browser_fallback_url loads that fallback here, while an http fallback
			// is ignored.
			String packageName = intent.getPackage();
			// Only the two listed packages may be launched directly, by package alone and with no
			// grant flags. Any other intent, or a listed app that is not installed, can only
			// supply an https fallback URL, loaded in the same view.
			intent.setComponent(null);
			intent.setSelector(null);
			intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
			| Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
			| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
			boolean started = false;
			if ("com.ss.android.lark".equals(packageName)
			|| "com.larksuite.suite".equals(packageName)) {
				try {
					startActivity(intent);
					started = true;
				} catch (ActivityNotFoundException ignored) {}
			}
			if (!started) {
				Uri fallbackUri = null;
				String fallbackUrl = intent.getStringExtra("browser_fallback_url");
				if (fallbackUrl != null) fallbackUri = Uri.parse(fallbackUrl);
				if (fallbackUri != null
				&& fallbackUri.getScheme() != null
				&& fallbackUri.getScheme().equalsIgnoreCase("https")) {
					view.loadUrl(fallbackUri.toString());
				}
			}
		} catch (ActivityNotFoundException
		| SecurityException
		| URISyntaxException ignored) {}
		return true;
	}

	private void openInBrowser(WebView view) {
		// A null view after a renderer crash, or a page that is not https, falls back to the
		// document URL.
		String url = view == null ? null : view.getUrl();
		if (!isHttpsUrl(url)) url = getDocumentUrl();
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException | SecurityException ignored) {}
	}

	private void startLoadTimeout(WebView sourceWebView) {
		// Views that are not active, such as the main view while a popup covers it, do not restart
		// the overlay or timeout.
		if (!isActiveWebView(sourceWebView) || loadingView == null) return;
		removeErrorView();
		loadingView.setVisibility(View.VISIBLE);
		loadingView.bringToFront();
		// A newer navigation token invalidates this pending timeout.
		final int token = ++navigationToken;
		handler.postDelayed(() -> {
			// The view is checked again, because a popup may have opened or closed during the 30
			// seconds.
			if (token != navigationToken || !isActiveWebView(sourceWebView)) return;
			showErrorPage(
			sourceWebView,
			"内容加载时间过长",
			"网络连接较慢，请检查网络后重试",
			false
			);
		}, 30_000L);
	}

	/**
	 * The token bump happens before the fatalError check, so even when a fatal error stays up, the
	 * pending timeout is cancelled.
	 */
	private void hideLoadingView(WebView sourceWebView) {
		if (!isActiveWebView(sourceWebView)) return;
		navigationToken++;
		if (fatalError) return;
		removeErrorView();
		if (loadingView != null) loadingView.setVisibility(View.GONE);
	}

	// Hides the anonymous header on Feishu/Lark document pages.
	private void injectCleanupScript(WebView view, String url) {
		// Runs only on matched hosts. A second run on the same page only calls the refresh hook
		// stored on window. The first run adds a style element, applies the classes and re-applies
		// them on DOM changes, batched into one animation frame. The measured header height is
		// stored only when between 32 and 96 px, otherwise the CSS falls back to 44px, and the
		// content is pulled up by that height.
		if (!isFeishuUrl(url)) return;
		view.evaluateJavascript(
		"(function(){"
		+ "var STYLE_ID='kcb-feishu-document-cleanup-style';"
		+ "var ROOT_CLASS='kcb-feishu-document-cleanup';"
		+ "var CONTENT_CLASS='kcb-feishu-document-content';"
		+ "var HEIGHT_VAR='--kcb-feishu-anonymous-header-height';"
		+ "var ensureStyle=function(){"
		+ "var root=document.head||document.documentElement;"
		+ "if(!root){return;}"
		+ "var style=document.getElementById(STYLE_ID);"
		+ "if(!style){"
		+ "style=document.createElement('style');"
		+ "style.id=STYLE_ID;"
		+ "style.textContent="
		+ "'.'+ROOT_CLASS+' #anonymous-header{"
		+ "display:none!important;"
		+ "height:0!important;"
		+ "min-height:0!important;"
		+ "visibility:hidden!important;"
		+ "pointer-events:none!important;"
		+ "}.'+ROOT_CLASS+' .'+CONTENT_CLASS+'{"
		+ "margin-top:calc(0px - var('+HEIGHT_VAR+',44px))!important;"
		+ "}';"
		+ "root.appendChild(style);"
		+ "}"
		+ "};"
		+ "var shiftedContent=null;"
		+ "var apply=function(){"
		+ "ensureStyle();"
		+ "var root=document.documentElement;"
		+ "if(!root){return;}"
		+ "var header=document.getElementById('anonymous-header');"
		+ "var content=header&&header.parentElement"
		+ "?header.parentElement.nextElementSibling:null;"
		+ "if(!content&&header){"
		+ "content=document.querySelector('.wiki-wrapper>.flex');"
		+ "}"
		+ "if(shiftedContent&&shiftedContent!==content){"
		+ "shiftedContent.classList.remove(CONTENT_CLASS);"
		+ "}"
		+ "shiftedContent=content;"
		+ "if(header&&!root.classList.contains(ROOT_CLASS)){"
		+ "var height=Math.round(header.getBoundingClientRect().height);"
		+ "if(height>=32&&height<=96){"
		+ "root.style.setProperty(HEIGHT_VAR,height+'px');"
		+ "}"
		+ "}"
		+ "root.classList.toggle(ROOT_CLASS,Boolean(header));"
		+ "if(content){"
		+ "content.classList.toggle(CONTENT_CLASS,Boolean(header));"
		+ "}"
		+ "};"
		+ "if(window.__kcbFeishuDocumentCleanupRefresh){"
		+ "window.__kcbFeishuDocumentCleanupRefresh();"
		+ "return;"
		+ "}"
		+ "var frame=0;"
		+ "var schedule=function(){"
		+ "if(frame){cancelAnimationFrame(frame);}"
		+ "frame=requestAnimationFrame(function(){frame=0;apply();});"
		+ "};"
		+ "window.__kcbFeishuDocumentCleanupRefresh=schedule;"
		+ "var start=function(){"
		+ "if(!document.documentElement){return;}"
		+ "apply();"
		+ "new MutationObserver(schedule).observe("
		+ "document.documentElement,"
		+ "{childList:true,subtree:true}"
		+ ");"
		+ "};"
		+ "if(document.documentElement){"
		+ "start();"
		+ "}else{"
		+ "document.addEventListener("
		+ "'DOMContentLoaded',"
		+ "start,"
		+ "{once:true}"
		+ ");"
		+ "}"
		+ "})();",
		null
		);
	}

	private View createLoadingView() {
		// Uses the same padding and background as the error page, so the two overlays replace each
		// other without a visible jump.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(dp(28), dp(32), dp(28), dp(32));
		layout.setBackgroundColor(backgroundColor);

		ProgressBar progress = new ProgressBar(this);
		layout.addView(progress, new LinearLayout.LayoutParams(dp(34), dp(34)));

		TextView text = new TextView(this);
		text.setText("正在打开内容");
		text.setTextColor(Color.rgb(0x20, 0x24, 0x2A));
		text.setTextSize(16);
		text.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.WRAP_CONTENT
		);
		params.topMargin = dp(16);
		layout.addView(text, params);
		return layout;
	}

	private void releaseWebViews() {
		// pauseTimers is process-wide, so it is called once on whichever view is left. Each view
		// is then paused and detached into a retired field rather than destroyed, so destruction
		// waits for onDestroy. After this isActiveWebView rejects every view, and both overlays
		// are gone.
		WebView alive = webView != null ? webView : popupWebView;
		if (alive != null) {
			try {
				alive.pauseTimers();
			} catch (RuntimeException ignored) {}
		}

		if (popupWebView != null) {
			WebViewRecovery.pauseAndDetach(popupWebView);
			retiredPopupWebView = popupWebView;
			popupWebView = null;
		}
		if (webView != null) {
			WebViewRecovery.pauseAndDetach(webView);
			retiredWebView = webView;
			webView = null;
		}
		removeErrorView();
		if (loadingView != null) {
			container.removeView(loadingView);
			loadingView = null;
		}
	}

	private void destroyRetiredWebViews() {
		// Destroys the popup before the main view and clears both fields, so a second call has
		// nothing left to destroy.
		WebViewRecovery.detachAndDestroy(retiredPopupWebView);
		retiredPopupWebView = null;
		WebViewRecovery.detachAndDestroy(retiredWebView);
		retiredWebView = null;
	}

	private boolean isActiveWebView(WebView candidate) {
		// The popup, when present, is the only active view; otherwise the main view is. For
		// example, while a popup is open, callbacks from the main view are ignored.
		return candidate != null
		&& (candidate == popupWebView
		|| (popupWebView == null && candidate == webView));
	}

	private String getDocumentTitle() {
		String title = getIntent().getStringExtra("com.pelvania.kcb.document.TITLE");
		// A null or blank title becomes the default text; otherwise the trimmed title is used.
		return title == null || title.trim().isEmpty() ? "文档" : title.trim();
	}


	private String getDocumentUrl() {
		String url = getIntent().getStringExtra("com.pelvania.kcb.document.URL");
		// A missing or non-https URL is replaced by a fixed https document URL, so the value
		// returned is never null.
		return isHttpsUrl(url)
		? url
		: "https://my.feishu.cn/wiki/ExampleDocumentId";
	}

	private int dp(int value) {
		// Rounds to the nearest pixel: 28dp at density 2.625 is 73.5, which becomes 74.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	public static boolean isHttpsUrl(String url) {
		if (url == null || url.isEmpty()) return false;
		try {
			Uri parsed = Uri.parse(url);
			// A host is required, so "https:foo", which parses as opaque with no host, returns
			// false.
			return "https".equalsIgnoreCase(parsed.getScheme())
			&& parsed.getHost() != null;
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	private static boolean isFeishuUrl(String url) {
		if (!isHttpsUrl(url)) return false;
		String host = Uri.parse(url).getHost();
		if (host == null) return false;
		// Locale.US keeps lowercasing independent of the device locale.
		host = host.toLowerCase(Locale.US);
		return hostMatches(host, "feishu.cn")
		|| hostMatches(host, "larksuite.com")
		|| hostMatches(host, "larkoffice.com");
	}

	private static boolean hostMatches(String host, String parent) {
		// The dot prefix means "docs.feishu.cn" matches "feishu.cn" while "xfeishu.cn" does not.
		return host.equals(parent) || host.endsWith("." + parent);
	}

	private boolean isLegalUrl(String url) {
		Uri parsed = Uri.parse(url);
		String path = parsed.getPath();
		// Requires an exact case-insensitive host match and a path under "/legal/"; for example,
		// "/legal" without the trailing slash fails.
		return "www.app-portal.example".equalsIgnoreCase(parsed.getHost())
		&& path != null
		&& path.startsWith("/legal/");
	}

}
