/*
 * Push behaviour end to end under Robolectric. Page messages go through WebMessageHandler,
 * permission results and token outcomes come back through their callbacks, and incoming Firebase
 * messages go through AlmazMessagingService. Each step is checked through two outputs: the
 * "almaz_push" shared preferences, and the last script the web view evaluated, which carries the
 * push state as JSON. Posted work is run by idling the main looper, and POST_NOTIFICATIONS is
 * granted per test through the shadow application.
 */
package ru.calvefen.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import androidx.webkit.WebMessageCompat;

import app.push.PushRegistrationTask;
import app.push.PushTokenCallback;

import bridge.WebMessageHandler;

import callback.ResultCallback;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private MainActivity activity;
    private SharedPreferences preferences;
    private ShadowWebView web;

    /**
     * The fixture launches a fresh activity, so each test starts with default preferences and no
     * evaluated script.
     */
    @Before
    public void start() {
        activity = AppStartTest.start(new Intent(Intent.ACTION_MAIN));
        preferences = activity.getSharedPreferences("almaz_push", 0);
        web = shadowOf(activity.webView);
    }

    /**
     * The handler always expects the app origin, and the origin argument plays the sender.
     * replyProxy can be null because onPostMessage never uses it.
     */
    private void post(String origin, String data) {
        new WebMessageHandler("https://app.sapfir.example", activity)
            .onPostMessage(activity.webView, new WebMessageCompat(data), Uri.parse(origin), true, null);
    }

    /**
     * The script itself is passed as the assertion message, so a failure prints what was actually
     * sent. The whole script is returned so that callers can match fields in it.
     */
    private String state() {
        String script = web.getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("window.dispatchEvent(new CustomEvent('almaz:android-push-state',{detail:{"));
        return script;
    }

    /**
     * Once this grant is made, the activity's permission check reports granted for the rest of the
     * test.
     */
    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void bridgeAnswersTheAppOriginOnly() {
        post("https://other.example", "GET_PUSH_STATE");
        // The origin matches, but PushAction.valueOf throws for an unknown name, so the handler
        // returns before any script runs.
        post("https://app.sapfir.example", "SELF_DESTRUCT");
        assertNull(web.getLastEvaluatedJavascript());
        post("https://app.sapfir.example", "GET_PUSH_STATE");
        // With nothing stored and the permission never requested, the state reads disabled with
        // permission "prompt". It reads configured because the Application's Firebase set-up
        // succeeded.
        assertEquals("window.dispatchEvent(new CustomEvent('almaz:android-push-state',{detail:"
            + "{\"enabled\":false,\"permission\":\"prompt\",\"configured\":true}}));", state());
    }

    @Test
    public void enableWithoutPermissionAsksAndADenialReportsDenied() {
        // Without the permission, enabling records that it was requested, leaves push off and
        // launches the system request.
        post("https://app.sapfir.example", "ENABLE_NOTIFICATIONS");
        assertTrue(preferences.getBoolean("permission_requested", false));
        assertFalse(preferences.getBoolean("enabled", false));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // Feeding the refusal back reports the state. Because permission_requested is now set, the
        // permission reads "denied".
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(state().contains("\"enabled\":false,\"permission\":\"denied\""));
    }

    @Test
    public void enableWithPermissionTurnsPushOnAndQueuesRegistration() throws Exception {
        grant();
        // From another thread, so the queued registration waits on the UI thread and never goes online.
        Thread thread = new Thread(new PushRegistrationTask(activity, 1));
        thread.start();
        thread.join();
        assertTrue(preferences.getBoolean("enabled", false));
        // A busy main looper shows that the registration was posted to it and has not run.
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void disableTurnsPushOffAndDropsTheToken() {
        // commit() writes synchronously, so the handler sees the seeded state at once.
        preferences.edit().putBoolean("enabled", true).putString("token", "old").commit();
        post("https://app.sapfir.example", "DISABLE_NOTIFICATIONS");
        // Idling runs whatever the disable step posted to the main looper before the preferences
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(preferences.getBoolean("enabled", true));
        assertNull(preferences.getString("token", null));
        // Turning auto-init off keeps Firebase from fetching a new token by itself;
        // PushHelper.register turns it back on.
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
        assertTrue(state().contains("{\"enabled\":false,") && !state().contains("error"));
    }

    @Test
    public void permissionWords() {
        // The permission word comes from two inputs. If the permission is not granted, it reads
        // "prompt" until a request has been recorded and "denied" after that; a grant reads
        // "granted" even with the flag set.
        assertTrue(state0().contains("\"permission\":\"prompt\""));
        preferences.edit().putBoolean("permission_requested", true).commit();
        assertTrue(state0().contains("\"permission\":\"denied\""));
        grant();
        assertTrue(state0().contains("\"permission\":\"granted\""));
    }

    /**
     * Asks for the state directly with no error, then reads the script that this produced.
     */
    private String state0() {
        activity.sendPushState(null);
        return state();
    }

    @Test
    public void registrationRetriesThenReportsTheMappedMessage() {
        ResultCallback callback = new ResultCallback(activity);
        // A failure on attempt 1 schedules another try 1500 ms later on the main looper and
        // reports nothing yet.
        new PushTokenCallback(1, callback, activity).onComplete(Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE")));
        assertEquals(Duration.ofMillis(1500), shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().minusMillis(android.os.SystemClock.uptimeMillis()));
        assertNull(web.getLastEvaluatedJavascript());

        // On attempt 3 the failure is reported instead of retried. Each exception message maps to
        // its own text, and an unrecognised one gets the general registration message.
        new PushTokenCallback(3, callback, activity).onComplete(Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE")));
        assertTrue(state().contains("\"error\":\"Firebase временно недоступен. Проверьте интернет и повторите попытку\""));
        new PushTokenCallback(3, callback, activity).onComplete(Tasks.forException(new IllegalStateException("TOO_MANY_REGISTRATIONS")));
        assertTrue(state().contains("\"error\":\"На устройстве превышен лимит регистраций Firebase\""));
        new PushTokenCallback(3, callback, activity).onComplete(Tasks.forException(new IOException("MISSING_INSTANCEID_SERVICE")));
        assertTrue(state().contains("\"error\":\"Не удалось зарегистрировать Android для push-уведомлений\""));
        // A whitespace-only token counts as a failure to get an identifier, and it is not stored.
        new PushTokenCallback(activity, callback, 3).onComplete(Tasks.forResult(" "));
        assertTrue(state().contains("\"error\":\"Не удалось получить идентификатор Android для push-уведомлений\""));

        new PushTokenCallback(1, callback, activity).onComplete(Tasks.forResult("fcm-token"));
        // Idling lets any work posted on success finish before the stored token and the reported
        // state are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fcm-token", preferences.getString("token", null));
        assertTrue(state().contains("\"token\":\"fcm-token\"") && !state().contains("error"));
    }

    /**
     * A new service instance handles each message. Notifications pile up across calls within a
     * test, so get(0) is the first one still posted, or null if there is none.
     */
    private Notification receive(RemoteMessage.Builder message) {
        AlmazMessagingService service = Robolectric.setupService(AlmazMessagingService.class);
        service.onMessageReceived(message.build());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void messageBecomesANotificationOnlyWhenOptedInAndAllowed() {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender")
            .addData("eventType", "contract").addData("path", "/contracts/42");
        // Push is neither enabled nor permitted here. After that, enabled alone still yields
        // nothing, and only both together post a notification.
        assertNull(receive(message));
        preferences.edit().putBoolean("enabled", true).commit();
        assertNull(receive(message));
        grant();
        Notification notification = receive(message);
        assertEquals("almaz_contracts", notification.getChannelId());
        assertEquals("Напоминание по договору", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.PRIORITY_HIGH, notification.priority);
        // The tap intent targets MainActivity with the message's path. Its single-top and
        // clear-top flags let a running activity receive the tap through onNewIntent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/contracts/42", tap.getStringExtra("almaz_notification_path"));
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, tap.getFlags());
    }

    @Test
    public void notificationPathTitleAndLengthRules() {
        preferences.edit().putBoolean("enabled", true).commit();
        grant();
        String longTitle = "T".repeat(100);
        Notification bonus = receive(new RemoteMessage.Builder("sender").setMessageId("1")
            .addData("eventType", "bonus").addData("path", "/contracts/042"));
        assertEquals("almaz_updates", bonus.getChannelId());
        assertEquals("Бонусы Сапфира обновились", bonus.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.PRIORITY_DEFAULT, bonus.priority);
        assertEquals("/", shadowOf(bonus.contentIntent).getSavedIntent().getStringExtra("almaz_notification_path"));
        // Clearing ensures that the next receive returns the new notification instead of this one.
        activity.getSystemService(NotificationManager.class).cancelAll();

        Notification titled = receive(new RemoteMessage.Builder("sender").setMessageId("2")
            .addData("gcm.n.e", "1").addData("gcm.n.title", longTitle).addData("gcm.n.body", "B".repeat(300)));
        assertEquals(longTitle.substring(0, 80), titled.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(240, titled.extras.getCharSequence(Notification.EXTRA_TEXT).length());
        assertEquals("almaz_updates", titled.getChannelId());
    }

    @Test
    public void newTokenIsStoredAndReported() {
        // onNewToken needs no permission or opt-in to store the token, and the next state report
        // includes it.
        Robolectric.setupService(AlmazMessagingService.class).onNewToken("token-7");
        assertTrue(state0().contains("\"token\":\"token-7\""));
    }
}
