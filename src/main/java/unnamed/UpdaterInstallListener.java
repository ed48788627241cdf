/*
 * Forwards install-state changes to AppUpdater's static handler, bound to the updater that
 * registered this listener.
 */
package unnamed;

import com.belsavex.medmwt.diary.AppUpdater;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;

/**
 * Hands each install state to its AppUpdater.
 */
public final class UpdaterInstallListener implements InstallStateUpdatedListener {
    private final AppUpdater updater;

    public UpdaterInstallListener(AppUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void onStateUpdate(InstallState state) {
        // The handler receives the updater explicitly because it is static.
        AppUpdater.onInstallStateChanged(updater, state);
    }
}
