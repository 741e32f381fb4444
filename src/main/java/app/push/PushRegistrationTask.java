/*
 * Runnable that carries out one push-notification step for the main activity, with the step chosen
 * by an integer code. Refresh either reports the stored state or starts Firebase registration at
 * attempt one. Subscribe checks configuration and the notification permission and, once allowed,
 * turns push on and queues a refresh on the UI thread. Any other code turns push off and drops the
 * stored token. All paths share one push preferences file, and its "enabled" flag is what makes
 * refresh register, so subscribe must write the flag before the refresh runs.
 */
package app.push;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import callback.ResultCallback;

import com.google.firebase.messaging.FirebaseMessaging;

import push.PushHelper;

import ru.calvefen.client.MainActivity;

public final class PushRegistrationTask implements Runnable {

    // 0: refresh state, 1: request subscription, other: unsubscribe
    public final int action;

    public final MainActivity activity;

    public PushRegistrationTask(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                {
                    MainActivity activity = this.activity;
                    // With push off, the page is told the state with no error; otherwise
                    // registration starts at attempt 1 and its outcome goes to a ResultCallback
                    // bound to the activity.
                    if (!activity.getSharedPreferences("almaz_push", 0).getBoolean("enabled", false)) {
                        activity.sendPushState(null);
                    } else {
                        PushHelper.register(1, new ResultCallback(activity), activity);
                    }
                    return;
                }
            case 1:
                {
                    boolean configured = PushHelper.isPushConfigured();
                    MainActivity activity = this.activity;
                    if (!configured) {
                        // An unconfigured build reports a readable error instead of attempting
                        // registration.
                        activity.sendPushState("Push-уведомления Android ещё не настроены");
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        // Reached on API 33 or later when the notification permission check
                        // returns non-zero; the request flag is saved before the dialog is
                        // launched, and push is not enabled on this path.
                        SharedPreferences sharedPreferences = activity.getSharedPreferences("almaz_push", 0);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("permission_requested", true);
                        editor.apply();
                        // Launch the notification permission request
                        // The launcher's key must already map to a request code, which registering
                        // the launcher provides; a launch before that fails at once with an
                        // IllegalStateException.
                        activity.resultLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    } else {
                        // Permission already held or not required: enable push, then queue code 0,
                        // which now sees the flag set and starts registration.
                        SharedPreferences sharedPreferences = activity.getSharedPreferences("almaz_push", 0);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("enabled", true);
                        editor.apply();
                        activity.runOnUiThread(new PushRegistrationTask(activity, 0));
                    }
                    return;
                }
            default:
                {
                    MainActivity activity = this.activity;
                    // The flag is cleared first, so the state reads as off even when Firebase is
                    // absent or its calls fail.
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("almaz_push", 0);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("enabled", false);
                    editor.apply();
                    // Firebase work is skipped entirely where it is unavailable, which leaves only
                    // the flag change and the state report.
                    if (PushHelper.isFirebaseAvailable(activity)) {
                        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                        messaging.setAutoInitEnabled(false);
                        messaging.deleteToken();
                        // The cached token is removed whatever happens to the Firebase tasks,
                        // because their outcome is not observed here.
                        SharedPreferences pushPreferences = activity.getSharedPreferences("almaz_push", 0);
                        SharedPreferences.Editor pushEditor = pushPreferences.edit();
                        pushEditor.remove("token");
                        pushEditor.apply();
                    }
                    // Every disable ends by reporting the state with no error.
                    activity.sendPushState(null);
                    return;
                }
        }
    }
}
