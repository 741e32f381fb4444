/*
 * Web view client that keeps the activity in step with its main web view. It records the current
 * path as history changes and hides the error screen when a page starts. It shows the error screen
 * when the main frame fails to load or the renderer is lost. After a successful in-app load it
 * reports the push state and runs any pending navigation from a notification. Link requests are
 * sorted by UrlUtils.classify into loading in place, handing off to another app, or blocking.
 */
package app.push;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.calvefen.client.MainActivity;

import util.UrlUtils;

public final class AppWebViewClient extends WebViewClient {

    public final MainActivity activity;

    public AppWebViewClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.WebViewClient
    public final void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
        MainActivity mainActivity = this.activity;
        // Only the main view's history updates the path used by retry and open-in-browser; a URL
        // that yields no path leaves the previous value in place.
        if (webView == mainActivity.webView) {
            String path = UrlUtils.extractPath(url);
            if (path != null) {
                mainActivity.currentPath = path;
            }
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView webView, String url) {
        MainActivity mainActivity = this.activity;
        if (webView == mainActivity.webView) {
            View view = mainActivity.errorView;
            // This runs only when the error screen is hidden and the
            // finished URL is one that loads in the app.
            if (view.getVisibility() != View.VISIBLE && UrlUtils.classify(url) == UrlAction.LOAD_IN_APP) {
                mainActivity.sendPushState(null);
                Intent intent = mainActivity.getIntent();
                String pathFromIntent = MainActivity.getPathFromIntent(intent);
                if (pathFromIntent != null) {
                    // The extra is removed before navigating, so later page loads do not repeat
                    // the notification navigation.
                    mainActivity.getIntent().removeExtra("almaz_notification_path");
                    mainActivity.pushNavigate(pathFromIntent);
                }
            }
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
        MainActivity mainActivity = this.activity;
        if (webView == mainActivity.webView) {
            View view = mainActivity.errorView;
            // A new load clears any earlier error screen, and a failure reported later
            // can show it again.
            view.setVisibility(View.GONE);
        }
    }

    @Override // android.webkit.WebViewClient
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        MainActivity mainActivity = this.activity;
        // Failures of subresources such as images or scripts are ignored; only a failed main
        // document shows the error screen.
        if (webView == mainActivity.webView && webResourceRequest.isForMainFrame()) {
            mainActivity.showError("Не удалось открыть приложение. Проверьте интернет и повторите.");
        }
    }

    @Override // android.webkit.WebViewClient
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        Log.w("OrionWebView", "Renderer exited (crash=" + renderProcessGoneDetail.didCrash() + ")");
        MainActivity mainActivity = this.activity;
        // Whether this was the main view is captured before destroyWebView runs, and the error is
        // shown only in that case.
        boolean wasMainView = webView == mainActivity.webView;
        mainActivity.destroyWebView(webView);
        if (wasMainView) {
            mainActivity.showError("Экран приложения закрылся. Нажмите «Повторить», чтобы открыть его снова.");
        }
        // Returning true tells the system the app handled the renderer loss, so the app process is
        // not killed along with it.
        return true;
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Uri uri = webResourceRequest.getUrl();
        String url = uri.toString();
        // 0: load in app, 1: open externally, 2: block
        int ordinal = UrlUtils.classify(url).ordinal();
        // Returning false lets the web view load the URL itself; every other branch returns true
        // so that it does not.
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    throw new IllegalStateException();
                }
                return true;
            }
            Context context = this.activity;
            try {
                // If no app can take the link or starting it throws, the error is logged and the
                // URL is still consumed rather than loaded in place.
                context.startActivity(new Intent("android.intent.action.VIEW", uri));
                return true;
            } catch (Throwable error) {
                UrlUtils.logError(error);
                return true;
            }
        } else {
            return false;
        }
    }
}
