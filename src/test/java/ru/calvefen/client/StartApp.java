/*
 * The README's start command: starts the app under Robolectric as Android would, the manifest's
 * Application, then the launcher activity, or the VIEW link given as -Dlink=URL. Not part of the test run.
 */
package ru.calvefen.client;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println("WebView loaded: " + (activity.webView == null ? null : activity.webView.getUrl()));
        System.out.println("Error panel: " + (activity.errorView.getVisibility() == View.VISIBLE
            ? "shown: " + activity.errorMessage.getText() : "hidden"));
        for (NotificationChannel channel : activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("Channel: " + channel.getId() + " (" + channel.getName() + ", importance " + channel.getImportance() + ")");
        }
    }
}
