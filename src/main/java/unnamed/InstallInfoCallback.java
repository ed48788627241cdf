/*
 * Adapts AppUpdater's static install-info handler into a one-argument Kotlin function by carrying
 * the updater it applies to.
 */
package unnamed;

import com.belsavex.medmwt.diary.AppUpdater;
import com.google.android.play.core.appupdate.AppUpdateInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The update-info callback of AppUpdater.install, bound to its updater.
 */
public final class InstallInfoCallback implements Function1<Object, Unit> {
    private final AppUpdater updater;

    public InstallInfoCallback(AppUpdater updater) {
        this.updater = updater;
    }

    @Override
    public Unit invoke(Object info) {
        // The cast throws ClassCastException when the result is not an AppUpdateInfo.
        return AppUpdater.handleInstallInfo(updater, (AppUpdateInfo) info);
    }
}
