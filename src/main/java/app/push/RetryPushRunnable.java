/*
 * Delayed retry step posted by PushTokenCallback. It calls PushHelper.register again with an
 * attempt number one higher than the failed attempt, reusing the same context and ResultCallback.
 * The kind only records which step failed.
 */
package app.push;

import android.content.Context;

import callback.ResultCallback;

import push.PushHelper;

public final class RetryPushRunnable implements Runnable {

    public final int kind;

    public final Context context;

    public final int attempt;

    public final ResultCallback callback;

    /**
     * The attempt passed in is the number of the failed try; run does the increment, so callers
     * pass their current count unchanged.
     */
    public RetryPushRunnable(Context context, int attempt, ResultCallback callback, int kind) {
        this.kind = kind;
        this.context = context;
        this.attempt = attempt;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Both retry paths restart the whole registration with the next attempt number
        switch (this.kind) {
            case 0:
                PushHelper.register(this.attempt + 1, this.callback, this.context);
                return;
            default:
                PushHelper.register(this.attempt + 1, this.callback, this.context);
                return;
        }
    }
}
