/*
 * Click handler that retries by reloading the path the activity last recorded as current, so the
 * user returns to the page that failed.
 */
package app.push;

import android.view.View;

import ru.calvefen.client.MainActivity;

public final class RetryClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public RetryClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        activity.loadPath(activity.currentPath);
    }
}
