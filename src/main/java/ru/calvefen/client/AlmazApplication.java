/*
 * Runs once when the process starts: it calls AppInitializer.init with the application, then
 * registers the two notification channels that AlmazMessagingService posts to. "almaz_contracts"
 * has high importance and vibration for contract reminders, and "almaz_updates" has default
 * importance for everything else. These channel IDs must match the ones chosen in the messaging
 * service.
 */
package ru.calvefen.client;

import push.AppInitializer;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class AlmazApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppInitializer.init(this);
        NotificationManager manager =
            getSystemService(NotificationManager.class);
        NotificationChannel contracts =
            new NotificationChannel(
                "almaz_contracts",
                "Сроки договоров",
                NotificationManager.IMPORTANCE_HIGH);
        contracts.setDescription("Напоминания по основному и льготному срокам договоров");
        contracts.enableVibration(true);
        manager.createNotificationChannel(contracts);
        NotificationChannel updates =
            new NotificationChannel(
                "almaz_updates",
                "Бонусы и акции",
                NotificationManager.IMPORTANCE_DEFAULT);
        updates.setDescription("Изменения бонусов, акции и другие новости Сапфира");
        manager.createNotificationChannel(updates);
    }
}
