/*
 * Task-completion and retry callback that drives Firebase push registration, with its behaviour
 * set by the constructor that built it. A registration result either retries, reports a readable
 * error, or on success requests a second task and attaches a callback of the installation-id kind.
 * That kind either saves a usable result as the push token and reports success, or retries.
 * Retries post a RetryPushRunnable on the main looper with a delay that grows by 1500 ms per
 * attempt, and they stop once the attempt number reaches 3. The ResultCallback receives null for
 * success or a message string.
 */
package app.push;

import O.j_2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import callback.ResultCallback;

import java.io.IOException;

import p0.n_2;

public final class PushTokenCallback implements Q.b_2, p0.c_2 {

    // 0: registration result, 1: installation id result, 2: rescheduling
    public final int kind;

    public final Object owner;

    public final int attempt;

    public final Object target;

    /**
     * Builds the kind used through b(); the three constructors differ only in parameter order, so
     * swapping the arguments changes the kind without any error.
     */
    public PushTokenCallback(j_2 owner, I.j_2 target, int attempt) {
        this.kind = 2;
        this.owner = owner;
        this.target = target;
        this.attempt = attempt;
    }

    @Override // p0.c_2
    public final void d(n_2 task) {
        switch (this.kind) {
            case 0:
                {
                    boolean successful = task.i();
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
                            Throwable error = task.f();
                            String message;
                            String s;
                            if (error instanceof IOException && (message = ((IOException) error).getMessage()) != null
                                    && i1.b_2.q(message, "SERVICE_NOT_AVAILABLE")) {
                                s = "Firebase временно недоступен. Проверьте интернет и повторите попытку";
                            } else if (error != null) {
                                String errorMessage = error.getMessage();
                                if (errorMessage != null && i1.b_2.q(errorMessage, "TOO_MANY_REGISTRATIONS")) {
                                    s = "На устройстве превышен лимит регистраций Firebase";
                                } else {
                                    s = "Не удалось зарегистрировать Android для push-уведомлений";
                                }
                            } else {
                                s = "Не удалось зарегистрировать Android для push-уведомлений";
                            }
                            callback.onResult(s);
                        }
                    } else {
                        // On success a second task is obtained through the Firebase app's
                        // components, and its result is handled by a callback from the
                        // context-first constructor that keeps the same attempt count.
                        Object installationsState = G0.e.m_2;
                        q0.f_2 firebaseApp = q0.f_2.b();
                        firebaseApp.a();
                        ((G0.e) firebaseApp.d.a(G0.f_2.class)).c().b(new PushTokenCallback(context, callback, this.attempt));
                    }
                    return;
                }
            default:
                {
                    // Handles the installation-id result: a result that is present and passes the
                    // i1.b_2.t check is saved as the token, and success is reported at once.
                    boolean successful = task.i();
                    ResultCallback callback = (ResultCallback) this.owner;
                    Context context = (Context) this.target;
                    if (successful) {
                        CharSequence sequence = (CharSequence) task.g();
                        if (sequence != null && !i1.b_2.t(sequence)) {
                            String id = (String) task.g();
                            SharedPreferences sharedPreferences = context.getSharedPreferences("almaz_push", 0);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("token", id);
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

    @Override // Q.b_2
    public final Object b() {
        j_2 owner = (j_2) this.owner;
        // Passes the stored target to owner.d.a with the attempt number advanced by one; the
        // return value is always null.
        owner.d.a((I.j_2) this.target, this.attempt + 1, false);
        return null;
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
     * Installation-id kind, created after a successful registration task.
     */
    public PushTokenCallback(Context context, ResultCallback callback, int attempt) {
        this.kind = 1;
        this.target = context;
        this.owner = callback;
        this.attempt = attempt;
    }
}
