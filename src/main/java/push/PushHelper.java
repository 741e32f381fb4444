/*
 * Entry points to Firebase for the push steps. register asks Firebase messaging for a token and
 * hands the outcome to a PushTokenCallback of the registration kind, which carries the attempt
 * number and the ResultCallback through retries.
 */
package push;

import android.content.Context;

import app.push.PushTokenCallback;

import callback.ResultCallback;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

public final class PushHelper {

    public static boolean isPushConfigured() {
        return AppInitializer.isConfigured();
    }

    public static boolean isFirebaseAvailable(Context context) {
        return !FirebaseApp.getApps(context).isEmpty();
    }

    public static void register(int attempt, ResultCallback callback, Context context) {
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        // The unsubscribe step turns auto-init off; registering turns it back on.
        messaging.setAutoInitEnabled(true);
        messaging.getToken().addOnCompleteListener(new PushTokenCallback(attempt, callback, context));
    }
}
