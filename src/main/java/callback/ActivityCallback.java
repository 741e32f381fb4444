/*
 * Result of the notification-permission request launched by PushRegistrationTask. A grant runs the
 * subscribe step again, which now finds the permission and turns push on; a refusal reports the
 * state, where "permission_requested" makes it read "denied".
 */
package callback;

import androidx.activity.result.ActivityResultCallback;

import app.push.PushRegistrationTask;

import ru.calvefen.client.MainActivity;

public final class ActivityCallback implements ActivityResultCallback<Boolean> {

    public final MainActivity activity;

    public ActivityCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Boolean granted) {
        if (Boolean.TRUE.equals(granted)) {
            new PushRegistrationTask(this.activity, 1).run();
        } else {
            this.activity.sendPushState(null);
        }
    }
}
