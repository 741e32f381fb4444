/*
 * Start-up checks that run under Robolectric. Robolectric creates the manifest's Application
 * before each test, so the Firebase set-up and the notification channels already exist when the
 * assertions run. start builds MainActivity with a given intent. The second test shows how the
 * first page is chosen from a launcher intent, from a VIEW link to the app origin, and from a
 * notification path extra when the link points elsewhere.
 */
package ru.calvefen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import push.AppInitializer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * setup() takes the activity through create, start and resume, so the web view has already
     * been told to load its first URL when this returns. PushTest also uses this helper for its
     * fixture.
     */
    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void appStartSetsFirebaseUpAndCreatesChannels() {
        // Nothing is called before these checks because the Application's start-up code has
        // already run, which set AppInitializer's flag and created both channels.
        AlmazApplication application = (AlmazApplication) RuntimeEnvironment.getApplication();
        assertTrue(AppInitializer.isConfigured());
        assertEquals("calvefen-placeholder", FirebaseApp.getInstance().getOptions().getProjectId());
        NotificationManager manager = application.getSystemService(NotificationManager.class);
        // Contracts get a high-importance channel with vibration, while updates use default
        // importance, as the last assertion shows.
        NotificationChannel contracts = manager.getNotificationChannel("almaz_contracts");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, contracts.getImportance());
        assertTrue(contracts.shouldVibrate());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("almaz_updates").getImportance());
    }

    @Test
    public void launcherOpensStartPageAndViewLinkOpensItsPath() {
        MainActivity launched = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("https://app.sapfir.example/", launched.webView.getUrl());
        assertEquals(View.GONE, launched.errorView.getVisibility());
        // The web view's user agent keeps the platform string and gains an app suffix at its end.
        assertTrue(launched.webView.getSettings().getUserAgentString().endsWith(" AlmazAndroid/0.6.3"));
        assertTrue(launched.webView.getSettings().getJavaScriptEnabled());
        assertTrue(launched.webView.getSettings().getDomStorageEnabled());

        MainActivity linked = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.sapfir.example/contracts/42?tab=1")));
        assertEquals("https://app.sapfir.example/contracts/42?tab=1", linked.webView.getUrl());

        // A link elsewhere falls back to the listed notification path.
        MainActivity tapped = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/x"))
            .putExtra("almaz_notification_path", "/shop/7"));
        assertEquals("https://app.sapfir.example/shop/7", tapped.webView.getUrl());
        // currentPath follows the fallback path as well, so a later retry reloads the same page.
        assertEquals("/shop/7", tapped.currentPath);
    }
}
