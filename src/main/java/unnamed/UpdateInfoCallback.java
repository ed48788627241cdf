/*
 * Adapts AppUpdater's static update-info handler into a one-argument Kotlin function by carrying
 * the threshold and updater it needs.
 */
package unnamed;

import com.belsavex.medmwt.diary.AppUpdater;
import com.google.android.play.core.appupdate.AppUpdateInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The update-info callback of AppUpdater.checkUpdate, bound to its threshold and updater.
 */
public final class UpdateInfoCallback implements Function1<Object, Unit> {
    private final int threshold;
    private final AppUpdater updater;

    public UpdateInfoCallback(int threshold, AppUpdater updater) {
        this.threshold = threshold;
        this.updater = updater;
    }

    @Override
    public Unit invoke(Object info) {
        // The cast throws ClassCastException when the result is not an AppUpdateInfo.
        return AppUpdater.handleUpdateInfo(threshold, updater, (AppUpdateInfo) info);
    }
}
