/*
 * Receives the outcome of push registration: null for success or a readable message, which is
 * reported to the page with the push state.
 */
package callback;

import ru.calvefen.client.MainActivity;

public final class ResultCallback {

    public final MainActivity activity;

    public ResultCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final void onResult(String error) {
        this.activity.sendPushState(error);
    }
}
