/*
 * Receives the messages that the page posts through AlmazAndroidSecure. A message whose text is the
 * name of a PushAction runs the matching push step; messages from any origin but the app's own, or
 * naming no PushAction, are ignored.
 */
package bridge;

import android.net.Uri;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import app.push.PushAction;
import app.push.PushRegistrationTask;

import ru.calvefen.client.MainActivity;

public final class WebMessageHandler implements WebViewCompat.WebMessageListener {

    public final String origin;

    public final MainActivity activity;

    public WebMessageHandler(String origin, MainActivity mainActivity) {
        this.origin = origin;
        this.activity = mainActivity;
    }

    @Override // androidx.webkit.WebViewCompat.WebMessageListener
    public final void onPostMessage(@NonNull WebView view, @NonNull WebMessageCompat message, @NonNull Uri sourceOrigin,
            boolean isMainFrame, @NonNull JavaScriptReplyProxy replyProxy) {
        if (!this.origin.equals(sourceOrigin.toString())) return;
        PushAction action;
        try {
            action = PushAction.valueOf(String.valueOf(message.getData()));
        } catch (IllegalArgumentException error) {
            return;
        }
        switch (action) {
            case GET_PUSH_STATE:
                this.activity.sendPushState(null);
                return;
            case ENABLE_NOTIFICATIONS:
                new PushRegistrationTask(this.activity, 1).run();
                return;
            case DISABLE_NOTIFICATIONS:
                new PushRegistrationTask(this.activity, 2).run();
                return;
            default:
                new PushRegistrationTask(this.activity, 0).run();
        }
    }
}
