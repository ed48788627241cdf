/*
 * Bridges a task's success callback to one of AppUpdater's two static invokers, so one listener
 * class serves both the update check and the install.
 */
package unnamed;

import com.belsavex.medmwt.diary.AppUpdater;
import com.google.android.gms.tasks.OnSuccessListener;

import kotlin.jvm.functions.Function1;

/**
 * Hands a task's result to AppUpdater's callback: kind 0 is checkUpdate's, 1 install's.
 */
public final class SuccessListenerAdapter implements OnSuccessListener<Object> {
    private final int kind;
    private final Function1<Object, ?> callback;

    public SuccessListenerAdapter(int kind, Function1<Object, ?> callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Object result) {
        // Any kind other than 0 takes the install route; the cast throws if the callback's class
        // does not match its kind.
        if (kind == 0)
            AppUpdater.invokeCheckUpdateCallback((UpdateInfoCallback) callback, result);
        else
            AppUpdater.invokeInstallCallback((InstallInfoCallback) callback, result);
    }
}
