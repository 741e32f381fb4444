/*
 * Task-completion and retry callback that drives Firebase push registration, with its behaviour
 * set by the constructor that built it. A registration result either retries, reports a readable
 * error, or on success attaches a callback of the token kind to the same task.
 * That kind either saves a usable result as the push token and reports success, or retries.
 * Retries post a RetryPushRunnable on the main looper with a delay that grows by 1500 ms per
 * attempt, and they stop once the attempt number reaches 3. The ResultCallback receives null for
 * success or a message string.
 */
package app.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import callback.ResultCallback;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;

import text.Strings;

public final class PushTokenCallback implements OnCompleteListener<String> {

    // 0: registration result, 1: messaging token result
    public final int kind;

    public final Object owner;

    public final int attempt;

    public final Object target;

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public final void onComplete(Task<String> task) {
        switch (this.kind) {
            case 0:
                {
                    boolean successful = task.isSuccessful();
                    ResultCallback callback = (ResultCallback) this.owner;
                    Context context = (Context) this.target;
                    if (!successful) {
                        if (this.attempt < 3) {
                            // The delay grows linearly: attempt 1 waits 1500 ms, attempt 2 waits
                            // 3000 ms, and attempt 3 stops retrying.
                            new Handler(Looper.getMainLooper()).postDelayed(new RetryPushRunnable(context, this.attempt, callback, 0), this.attempt * 1500L);
                        } else {
                            // The final message depends on the failure. An IOException whose
                            // message matches SERVICE_NOT_AVAILABLE gets the
                            // temporary-unavailability text. Another error matching
                            // TOO_MANY_REGISTRATIONS gets the registration-limit text. Anything
                            // else, including no exception, gets the generic failure text.
                            Throwable error = task.getException();
                            String message;
                            String text;
                            if (error instanceof IOException && (message = error.getMessage()) != null
                                    && message.contains("SERVICE_NOT_AVAILABLE")) {
                                text = "Firebase временно недоступен. Проверьте интернет и повторите попытку";
                            } else if (error != null) {
                                String errorMessage = error.getMessage();
                                if (errorMessage != null && errorMessage.contains("TOO_MANY_REGISTRATIONS")) {
                                    text = "На устройстве превышен лимит регистраций Firebase";
                                } else {
                                    text = "Не удалось зарегистрировать Android для push-уведомлений";
                                }
                            } else {
                                text = "Не удалось зарегистрировать Android для push-уведомлений";
                            }
                            callback.onResult(text);
                        }
                    } else {
                        // On success the messaging token in this task is handled by a callback from the
                        // context-first constructor that keeps the same attempt count.
                        task.addOnCompleteListener(new PushTokenCallback(context, callback, this.attempt));
                    }
                    return;
                }
            default:
                {
                    // Handles the messaging token: a result that is present and passes the
                    // blank check is saved as the token, and success is reported at once.
                    boolean successful = task.isSuccessful();
                    ResultCallback callback = (ResultCallback) this.owner;
                    Context context = (Context) this.target;
                    if (successful) {
                        String token = task.getResult();
                        if (token != null && !Strings.isBlank(token)) {
                            SharedPreferences sharedPreferences = context.getSharedPreferences("almaz_push", 0);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("token", token);
                            editor.apply();
                            callback.onResult(null);
                            return;
                        }
                    }
                    if (this.attempt < 3) {
                        // A missing or failed result retries through RetryPushRunnable, which
                        // restarts registration from the beginning rather than repeating only this
                        // step.
                        new Handler(Looper.getMainLooper()).postDelayed(new RetryPushRunnable(context, this.attempt, callback, 1), this.attempt * 1500L);
                    } else {
                        callback.onResult("Не удалось получить идентификатор Android для push-уведомлений");
                    }
                    return;
                }
        }
    }

    /**
     * Registration-result kind; PushRegistrationTask starts it at attempt 1.
     */
    public PushTokenCallback(int attempt, ResultCallback callback, Context context) {
        this.kind = 0;
        this.attempt = attempt;
        this.owner = callback;
        this.target = context;
    }

    /**
     * Token kind, created after a successful registration task.
     */
    public PushTokenCallback(Context context, ResultCallback callback, int attempt) {
        this.kind = 1;
        this.target = context;
        this.owner = callback;
        this.attempt = attempt;
    }
}
