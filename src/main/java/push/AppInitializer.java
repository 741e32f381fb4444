/*
 * Sets Firebase up once at process start from the app's Firebase settings (google_app_id and the
 * other values in res/values/firebase.xml). isConfigured reports whether that worked; without it
 * push stays unavailable and the page is told so.
 */
package push;

import android.app.Application;
import android.util.Log;

import com.google.firebase.FirebaseApp;

public final class AppInitializer {

    private static boolean configured;

    public static void init(Application application) {
        try {
            // initializeApp returns null when the settings are missing.
            configured = FirebaseApp.initializeApp(application) != null;
        } catch (RuntimeException error) {
            Log.e("AlmazPush", "Could not set Firebase up", error);
            configured = false;
        }
    }

    public static boolean isConfigured() {
        return configured;
    }
}
