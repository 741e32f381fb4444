/*
 * Behaviour of the web screen under Robolectric. Tests drive the WebViewClient callbacks by hand
 * and read the results from MainActivity's public fields: webView, errorView, errorMessage,
 * currentPath and root. currentPath is updated from history only for app URLs. Retry, the error
 * panel and notification taps all depend on it, so its updates come before their checks. The
 * controller is kept so that later intents can be delivered to the same activity.
 */
package ru.calvefen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.push.UrlAction;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import util.UrlUtils;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebViewClient client;

    @Before
    public void start() {
        // The controller is kept in a field because newIntent must reach this same activity
        // instance.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
        // The test calls the client registered on the web view directly, so no page actually
        // loads.
        client = shadowOf(activity.webView).getWebViewClient();
    }

    /**
     * Only the URL and the main-frame flag vary. The other answers are fixed because the checks
     * here do not depend on them.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Only direct children of the error panel are searched, and every button whose text equals the
     * label is clicked.
     */
    private void click(String label) {
        for (int i = 0; i < activity.errorView.getChildCount(); i++) {
            View child = activity.errorView.getChildAt(i);
            if (child instanceof Button && label.contentEquals(((Button) child).getText())) child.performClick();
        }
    }

    @Test
    public void loadErrorShowsPanelAndRetryReloadsCurrentPath() {
        // An error for a sub-resource, which is not the main frame, leaves the error panel hidden.
        client.onReceivedError(activity.webView, request("https://app.sapfir.example/i.png", false), null);
        assertEquals(View.GONE, activity.errorView.getVisibility());
        // Recording history first sets currentPath to /profile, and the retry below reloads that
        // path.
        client.doUpdateVisitedHistory(activity.webView, "https://app.sapfir.example/profile", false);
        client.onReceivedError(activity.webView, request("https://app.sapfir.example/profile", true), null);
        assertEquals(View.VISIBLE, activity.errorView.getVisibility());
        assertEquals("Не удалось открыть приложение. Проверьте интернет и повторите.", activity.errorMessage.getText().toString());
        // Any new page start hides the panel again.
        client.onPageStarted(activity.webView, "https://app.sapfir.example/profile", null);
        assertEquals(View.GONE, activity.errorView.getVisibility());

        WebView gone = activity.webView;
        client.onRenderProcessGone(gone, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        });
        // After the renderer dies, the activity drops its WebView reference and shows the panel
        // with the renderer message.
        assertNull(activity.webView);
        assertEquals("Экран приложения закрылся. Нажмите «Повторить», чтобы открыть его снова.", activity.errorMessage.getText().toString());
        // Retry builds a new WebView and loads currentPath on the app origin, which is why the URL
        // is /profile.
        click("Повторить");
        assertTrue(activity.webView != gone);
        assertEquals("https://app.sapfir.example/profile", activity.webView.getUrl());
        assertEquals(View.GONE, activity.errorView.getVisibility());
    }

    @Test
    public void openSiteStartsBrowserChooserWithoutThisApp() {
        // The path is taken from currentPath and appended to the site's own address, not the app
        // origin.
        activity.currentPath = "/shop/5";
        click("Открыть сайт");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://portal.orion.example/shop/5", view.getDataString());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Excluding MainActivity stops the app from offering itself for the site link in the
        // chooser.
        ComponentName[] excluded = chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, ComponentName.class);
        assertEquals(MainActivity.class.getName(), excluded[0].getClassName());
    }

    @Test
    public void linksLoadInPlaceOpenOutsideOrAreBlocked() {
        // false lets the WebView load app URLs itself, so no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://app.sapfir.example/shop", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://other.example/a", true)));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://other.example/a", outside.getDataString());
        // A javascript: URL is consumed with true, but nothing is started because it classifies as
        // BLOCK.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("javascript:alert(1)", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // No app takes the link: logged, and still consumed.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tel:+70000000000", true)));
        assertFalse(ShadowLog.getLogsForTag("AlmazWebView").isEmpty());
    }

    @Test
    public void historyUpdatesCurrentPathOnlyForAppUrls() {
        // The app URL gives currentPath its path together with its query. A URL on another host
        // leaves it unchanged.
        client.doUpdateVisitedHistory(activity.webView, "https://app.sapfir.example/contracts/9?x=1", false);
        assertEquals("/contracts/9?x=1", activity.currentPath);
        client.doUpdateVisitedHistory(activity.webView, "https://other.example/contracts/1", false);
        assertEquals("/contracts/9?x=1", activity.currentPath);
    }

    @Test
    public void backWalksHistoryThenFinishes() {
        ShadowWebView web = shadowOf(activity.webView);
        // Back goes through the dispatcher. It calls goBack while history remains, and only
        // finishes the activity when nothing is left to go back to.
        web.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newIntentsReloadOrNotifyThePage() {
        ShadowWebView web = shadowOf(activity.webView);
        // A VIEW link to the app origin reloads the web view at that URL.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.sapfir.example/shop")));
        assertEquals("https://app.sapfir.example/shop", activity.webView.getUrl());

        Intent tap = new Intent().putExtra("almaz_notification_path", "/contracts/42");
        controller.newIntent(tap);
        // With the page up, a tap is sent to the page as an event instead of a load. The path is
        // JSON-escaped, so each slash becomes \/.
        assertEquals("window.dispatchEvent(new CustomEvent('almaz:android-push-navigate',{detail:{path:\"\\/contracts\\/42\"}}));",
            web.getLastEvaluatedJavascript());
        // The extra is removed from the intent, so the same tap is not handled again, and the URL
        // stays the same.
        assertFalse(tap.hasExtra("almaz_notification_path"));
        assertEquals("https://app.sapfir.example/shop", activity.webView.getUrl());

        // While the error panel shows, a tap loads its path directly and hides the panel.
        activity.showError("x");
        controller.newIntent(new Intent().putExtra("almaz_notification_path", "/profile"));
        assertEquals("https://app.sapfir.example/profile", activity.webView.getUrl());
        assertEquals(View.GONE, activity.errorView.getVisibility());
    }

    @Test
    public void finishedAppPageGetsPushStateAndPendingPathOnce() {
        ShadowWebView web = shadowOf(activity.webView);
        // The launching intent holds a pending path. The first finished app page sends it after
        // the push state, so the navigate event is the last script run.
        activity.getIntent().putExtra("almaz_notification_path", "/shop/3");
        client.onPageFinished(activity.webView, "https://app.sapfir.example/");
        assertTrue(web.getLastEvaluatedJavascript().contains("{path:\"\\/shop\\/3\"}"));
        // The second finish sends only the push state, because the extra was consumed the first
        // time.
        client.onPageFinished(activity.webView, "https://app.sapfir.example/");
        assertTrue(web.getLastEvaluatedJavascript().startsWith("window.dispatchEvent(new CustomEvent('almaz:android-push-state',{detail:{"));
    }

    @Test
    public void rootIsPaddedBySystemBars() {
        // Each side gets a different value, so any swap of sides in the listener would show in the
        // padding.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 3, 48)).build();
        ViewCompat.dispatchApplyWindowInsets(activity.root, insets);
        assertEquals(1, activity.root.getPaddingLeft());
        assertEquals(24, activity.root.getPaddingTop());
        assertEquals(3, activity.root.getPaddingRight());
        assertEquals(48, activity.root.getPaddingBottom());
    }

    @Test
    public void urlRules() {
        // Port 443 is mapped to -1 and then matches the app address, which has no explicit port.
        assertEquals(UrlAction.LOAD_IN_APP, UrlUtils.classify("https://app.sapfir.example:443/a"));
        // Only https loads in the app, so http on the same host goes outside.
        assertEquals(UrlAction.OPEN_EXTERNAL, UrlUtils.classify("http://app.sapfir.example/a"));
        // The host is compared in full, so a longer host that starts with the app host is not the
        // app.
        assertEquals(UrlAction.OPEN_EXTERNAL, UrlUtils.classify("https://app.sapfir.example.evil.example/"));
        assertEquals(UrlAction.OPEN_EXTERNAL, UrlUtils.classify("mailto:a@b.example"));
        assertEquals(UrlAction.BLOCK, UrlUtils.classify("intent://x#Intent;end"));
        assertEquals(UrlAction.BLOCK, UrlUtils.classify("file:///sdcard/a"));
        // The spaces make the URI parse fail, and a parse failure classifies as BLOCK.
        assertEquals(UrlAction.BLOCK, UrlUtils.classify("not a url"));
        // A missing path becomes "/". In the next case the fragment is dropped and the query is
        // kept.
        assertEquals("/", UrlUtils.extractPath("https://app.sapfir.example"));
        assertEquals("/shop?q=1", UrlUtils.extractPath("https://app.sapfir.example/shop?q=1#top"));
        assertNull(UrlUtils.extractPath("https://other.example/shop"));
        assertNull(UrlUtils.extractPath(null));
    }

    @Test
    public void notificationPathList() {
        // Accepted paths are the root, /profile, /shop, and /contracts or /shop followed by a
        // number; a 19-digit id passes.
        for (String path : new String[] {"/", "/profile", "/shop", "/contracts/1", "/shop/1234567890123456789"}) {
            assertEquals(path, MainActivity.getPathFromIntent(new Intent().putExtra("almaz_notification_path", path)));
        }
        // Rejected are a leading zero, a bare zero, an unknown section, a trailing slash, a double
        // slash and a 20-digit id. getPathFromIntent returns null for each of these.
        for (String path : new String[] {"/contracts/042", "/contracts/0", "/orders/1", "/profile/", "//evil.example", "/shop/12345678901234567890"}) {
            assertNull(MainActivity.getPathFromIntent(new Intent().putExtra("almaz_notification_path", path)));
        }
    }
}
