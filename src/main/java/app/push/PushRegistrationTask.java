/*
 * Runnable that carries out one push-notification step for the main activity, with the step chosen
 * by an integer code. Refresh either reports the stored state or starts Firebase registration at
 * attempt one. Subscribe checks configuration and the notification permission and, once allowed,
 * turns push on and queues a refresh on the UI thread. Any other code turns push off and drops the
 * stored token. All paths share one push preferences file, and its "enabled" flag is what makes
 * refresh register, so subscribe must write the flag before the refresh runs.
 */
package app.push;

import L0.H_2;

import android.content.SharedPreferences;
import android.os.Build;

import androidx.activity.l_2;

import callback.ResultCallback;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.Executors;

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
                    } else if (Build.VERSION.SDK_INT >= 33 && l.b_2.a(activity, "android.permission.POST_NOTIFICATIONS") != 0) {
                        // Reached on API 33 or later when the notification permission check
                        // returns non-zero; the request flag is saved before the dialog is
                        // launched, and push is not enabled on this path.
                        SharedPreferences sharedPreferences = activity.getSharedPreferences("almaz_push", 0);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("permission_requested", true);
                        editor.apply();
                        // Launch the notification permission request
                        B0.h_2 launcher = activity.permissionLauncher;
                        l_2 registry = (l_2) launcher.c;
                        LinkedHashMap requestCodes = registry.b;
                        String key = (String) launcher.d;
                        Object requestCode = requestCodes.get(key);
                        W.g_2 contract = (W.g_2) launcher.e_2;
                        // The launcher's key must already map to a request code, which registering
                        // the launcher provides; a launch before that fails at once with this
                        // exception.
                        if (requestCode == null) {
                            String s = "Attempting to launch an unregistered ActivityResultLauncher with contract "
                                    + contract
                                    + " and input android.permission.POST_NOTIFICATIONS. You must ensure the ActivityResultLauncher is registered before calling launch().";
                            throw new IllegalStateException(s);
                        }
                        int intValue = ((Number) requestCode).intValue();
                        // The key is recorded as launched before dispatch and removed again if
                        // dispatch throws, so the registry never lists a launch that did not
                        // happen.
                        ArrayList launchedKeys = registry.d;
                        launchedKeys.add(key);
                        try {
                            registry.b(intValue, contract);
                        } catch (Exception e) {
                            launchedKeys.remove(key);
                            throw e;
                        }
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
                        E.i_2 sharedState = FirebaseMessaging.m;
                        FirebaseMessaging instance;
                        synchronized (FirebaseMessaging.class) {
                            instance = FirebaseMessaging.getInstance(q0.f_2.b());
                        }
                        instance.h(false);
                        // If the instance's d.i() check fails, a failed task is built with the
                        // manifest guidance message; otherwise a stored token leads to background
                        // work on a new single-thread executor, and no stored token yields an
                        // already completed task.
                        if (!instance.d.i()) {
                            PushHelper.failedTask(new IllegalStateException("API disabled. Please enable it by adding {@code <meta-data android:name=\"firebase_messaging_installation_id_enabled\" android:value=\"true\" />} to your app's manifest."));
                        } else {
                            H_2 storedToken = instance.e();
                            if (storedToken == null) {
                                PushHelper.completedTask(null);
                            } else {
                                p0.h_2 completionSource = new p0.h_2();
                                Executors.newSingleThreadExecutor(new e0.a_2("Firebase-Messaging-Network-Io"))
                                        .execute(new L0.h_2(instance, completionSource, storedToken));
                            }
                        }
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
