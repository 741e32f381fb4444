/*
 * Hosts the web app in a single WebView and connects it to push notifications. onCreate builds a
 * frame that holds a hidden error panel, picks the starting path from a VIEW link or a
 * notification extra, and calls loadPath, which creates and configures the WebView on first use.
 * Later intents either reload a path or, when the current page is in-app, hand the path to the
 * page through a dispatched DOM event; sendPushState reports push preferences, permission and
 * token the same way. The webView field is null whenever no WebView exists, and code that uses it
 * checks for that first.
 */
package ru.calvefen.client;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import bridge.WebMessageHandler;
import callback.ActivityCallback;
import insets.ApplyInsetsListener;
import push.AppInitializer;
import text.Strings;
import util.UrlUtils;
import app.push.AppWebViewClient;
import app.push.OpenInBrowserListener;
import app.push.RetryClickListener;
import app.push.UrlAction;

import java.net.URI;
import java.util.Collections;
import java.util.Set;

import org.json.JSONObject;

public final class MainActivity extends ComponentActivity {
    public static final String AUTHORITY_URL = "https://app.sapfir.example";
    private static final String USER_AGENT_SUFFIX = " AlmazAndroid/0.6.3";
    /**
     * Prefix of the navigation script; pushNavigate appends the quoted path and the closing
     * "}}));" to fire the event.
     */
    private static final String PUSH_NAVIGATE_SCRIPT =
        "window.dispatchEvent(new CustomEvent('almaz:android-push-navigate',{detail:{path:";
    /**
     * Prefix of the push-state script; sendPushState appends the JSON object and the closing
     * "}));".
     */
    private static final String PUSH_STATE_SCRIPT = "window.dispatchEvent(new CustomEvent('almaz:android-push-state',{detail:";

    public WebView webView;
    public FrameLayout root;
    public LinearLayout errorView;
    public TextView errorMessage;
    /**
     * Last path handed to loadPath, recorded even when the load then fails.
     */
    public String currentPath = "/";
    public final ActivityResultLauncher<String> resultLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityCallback(this));

    // Only the fixed screens or a numeric contract/shop page are accepted from a notification.
    public static String getPathFromIntent(Intent intent) {
        // The extra is checked again here against the same list the messaging service applies, so
        // the activity only loads a listed path whatever sent the intent; a rejected value returns
        // null just like a missing one.
        String value = intent.getStringExtra("almaz_notification_path");
        if (value == null) return null;
        return value.equals("/")
            || value.equals("/profile")
            || value.equals("/shop")
            || value.matches("^/(contracts|shop)/[1-9][0-9]{0,18}$")
            ? value
            : null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void configureWebView(WebView value) {
        // This setting is static, so remote debugging is switched off for every WebView in the
        // process, not only this one.
        WebView.setWebContentsDebuggingEnabled(false);
        value.setBackgroundColor(Color.rgb(244, 241, 237));
        value.getSettings().setJavaScriptEnabled(true);
        value.getSettings().setDomStorageEnabled(true);
        value.getSettings().setAllowFileAccess(false);
        value.getSettings().setAllowContentAccess(false);
        value.getSettings().setSafeBrowsingEnabled(true);
        value.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        value.getSettings().setSupportMultipleWindows(false);
        value.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Appends the suffix to the platform's default user agent instead of replacing it.
        value.getSettings().setUserAgentString(
            value.getSettings().getUserAgentString() + USER_AGENT_SUFFIX);
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // The bridge is exposed only to the bare https origin of the app address.
            String origin = null;
            try {
                URI uri = new URI(AUTHORITY_URL);
                String scheme = uri.getScheme();
                if (scheme != null && scheme.equalsIgnoreCase("https")) {
                    String host = uri.getHost();
                    if (host != null && !Strings.isBlank(host)) {
                        String userInfo = uri.getUserInfo();
                        if (userInfo == null || Strings.isBlank(userInfo)) {
                            origin = "https://" + uri.getHost()
                                + (uri.getPort() != -1 && uri.getPort() != 443 ? ":" + uri.getPort() : "");
                        }
                    }
                }
            } catch (Throwable error) {
                // A malformed address leaves origin null, and then no bridge is registered at all.
                origin = null;
            }
            if (origin != null) {
                Set<String> allowedOrigins = Collections.singleton(origin);
                WebMessageHandler handler =
                    new WebMessageHandler(
                        origin, this);
                // Pages whose origin is in the one-entry set see a script object named
                // AlmazAndroidSecure, and messages they post through it go to the handler.
                WebViewCompat.addWebMessageListener(
                    value,
                    "AlmazAndroidSecure",
                    allowedOrigins,
                    handler);
            }
        }
        value.setWebViewClient(new AppWebViewClient(this));
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // First-party cookies are accepted, while third-party cookies are refused for this
        // WebView.
        cookies.setAcceptThirdPartyCookies(value, false);
    }

    public void pushNavigate(String path) {
        if (webView == null) return;
        String url = webView.getUrl();
        // Dispatches only when the loaded URL is classified LOAD_IN_APP; on any other page the
        // call does nothing.
        if (UrlUtils.classify(url == null ? "" : url) != UrlAction.LOAD_IN_APP) return;
        // JSONObject.quote turns the path into a JSON string literal with quotes and backslashes
        // escaped, so the value cannot close the script early.
        webView.evaluateJavascript(PUSH_NAVIGATE_SCRIPT + JSONObject.quote(path) + "}}));", null);
    }

    public void sendPushState(String error) {
        // JSONObject.put declares the checked JSONException, so the whole body is wrapped and
        // anything thrown is rethrown unchecked through sneakyThrow.
        try {
        if (webView == null) return;
        String url = webView.getUrl();
        if (UrlUtils.classify(url == null ? "" : url) != UrlAction.LOAD_IN_APP) return;
        JSONObject state = new JSONObject();
        state.put("enabled", getSharedPreferences("almaz_push", MODE_PRIVATE).getBoolean("enabled", false));
        // Permission is resolved in order: not configured gives "unavailable"; on API 33+ a
        // missing grant gives "denied" if "permission_requested" is set and "prompt" otherwise;
        // below 33 a disabled system switch gives "denied"; anything else is "granted", so on 33+
        // a granted permission reads "granted" even with notifications switched off.
        if (!AppInitializer.isConfigured()) {
            state.put("permission", "unavailable");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            state.put(
                "permission",
                getSharedPreferences("almaz_push", MODE_PRIVATE).getBoolean("permission_requested", false)
                    ? "denied"
                    : "prompt");
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            && !NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            state.put("permission", "denied");
        } else {
            state.put("permission", "granted");
        }
        state.put("configured", AppInitializer.isConfigured());
        String token =
            getSharedPreferences("almaz_push", MODE_PRIVATE).getString("token", null);
        // The token saved by AlmazMessagingService.onNewToken and the caller's error text are
        // added only when non-null; with neither, the object is like
        // {"enabled":true,"permission":"prompt","configured":true}.
        if (token != null) state.put("token", token);
        if (error != null) state.put("error", error);
        String payload = state.toString();
        webView.evaluateJavascript(PUSH_STATE_SCRIPT + payload + "}));", null);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void loadPath(String path) {
        // Recorded before any check, so currentPath holds the requested path even when this ends
        // in an error.
        currentPath = path;
        if (Strings.isBlank(AUTHORITY_URL)) {
            showError("Адрес приложения ещё не настроен.");
            return;
        }
        // The panel is hidden before trying, and any failure below makes it visible again with a
        // new message.
        errorView.setVisibility(View.GONE);
        try {
            if (webView == null) {
                webView = new WebView(this);
                configureWebView(webView);
                // Inserted at index 0, below the error panel added in onCreate, because later
                // children of a FrameLayout draw on top; -1 is MATCH_PARENT for both sides.
                root.addView(webView, 0, new FrameLayout.LayoutParams(-1, -1));
            }
            webView.loadUrl(AUTHORITY_URL + path);
        } catch (RuntimeException error) {
            // A RuntimeException while creating or loading drops the WebView, so the next loadPath
            // builds a fresh one.
            Log.e("AlmazWebView", "Could not open Android WebView", error);
            if (webView != null) destroyWebView(webView);
            showError("Не удалось запустить встроенный браузер. Повторите попытку или откройте сайт.");
        }
    }

    public void destroyWebView(WebView value) {
        // The field is cleared only when it holds this instance; the view is detached from root
        // before destroy is called.
        if (value == webView) webView = null;
        root.removeView(value);
        value.destroy();
    }

    public void showError(String message) {
        errorMessage.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(32, 1, 1));
        ViewCompat.setOnApplyWindowInsetsListener(root, new ApplyInsetsListener());
        errorView = new LinearLayout(this);
        errorView.setOrientation(LinearLayout.VERTICAL);
        errorView.setGravity(Gravity.CENTER);
        errorView.setPadding(48, 48, 48, 48);
        errorView.setBackgroundColor(Color.rgb(255, 248, 245));
        errorView.setVisibility(View.GONE);

        TextView title = new TextView(errorView.getContext());
        title.setText("Сапфир");
        title.setTextSize(32);
        title.setTextColor(Color.rgb(32, 1, 1));
        title.setGravity(Gravity.CENTER);
        errorView.addView(title);

        errorMessage = new TextView(errorView.getContext());
        errorMessage.setTextSize(16);
        errorMessage.setTextColor(Color.rgb(31, 6, 4));
        errorMessage.setGravity(Gravity.CENTER);
        errorMessage.setPadding(0, 28, 0, 28);
        errorView.addView(errorMessage);

        Button retry = new Button(errorView.getContext());
        retry.setText("Повторить");
        retry.setOnClickListener(new RetryClickListener(this));
        errorView.addView(retry);

        // The open-site button exists only when an app address is set; the retry button is always
        // added.
        if (!Strings.isBlank(AUTHORITY_URL)) {
            Button browser = new Button(errorView.getContext());
            browser.setText("Открыть сайт");
            browser.setOnClickListener(new OpenInBrowserListener(this, browser));
            errorView.addView(browser);
        }

        root.addView(errorView, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        getOnBackPressedDispatcher().addCallback(
            this,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // Back walks the WebView history first and closes the activity only when there
                    // is nothing to go back to or no WebView exists.
                    if (webView != null && webView.canGoBack()) webView.goBack();
                    else finish();
                }
            });
        Intent intent = getIntent();
        // A VIEW link takes precedence through UrlUtils.extractPath; only when that yields null is
        // the notification extra tried, with "/" as the last fallback.
        String path =
            Intent.ACTION_VIEW.equals(intent.getAction())
                ? UrlUtils.extractPath(intent.getDataString())
                : null;
        if (path == null) {
            path = getPathFromIntent(getIntent());
        }
        loadPath(path == null ? "/" : path);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) destroyWebView(webView);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this latest intent instead of the one that created the
        // activity.
        setIntent(intent);
        String path =
            Intent.ACTION_VIEW.equals(intent.getAction()) ? UrlUtils.extractPath(intent.getDataString()) : null;
        // A path from a VIEW link always triggers a full load.
        if (path != null) {
            loadPath(path);
            return;
        }
        path = getPathFromIntent(intent);
        if (path == null) return;
        // Removing the extra keeps this intent, now returned by getIntent, from carrying the same
        // path again.
        intent.removeExtra("almaz_notification_path");
        // While the error panel is showing there is no usable page to notify, so the path is
        // loaded directly.
        if (errorView.getVisibility() == View.VISIBLE) {
            loadPath(path);
            return;
        }
        String current = webView == null ? "" : webView.getUrl();
        // On an in-app page the path is passed to the page as an event without reloading;
        // otherwise the path gets a full load.
        if (UrlUtils.classify(current == null ? "" : current) == UrlAction.LOAD_IN_APP) {
            pushNavigate(path);
        } else {
            loadPath(path);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so any Throwable, checked or not, is thrown as it
        // is; the RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
