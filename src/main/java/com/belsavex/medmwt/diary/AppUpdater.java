/*
 * Checks for and installs app updates through the Play in-app update API, handing some decisions
 * to native code. checkUpdate and install each fetch update info asynchronously and give it, on
 * the main thread, to a callback object wrapped in a success adapter; the public static handle
 * methods expose the processing steps to such callbacks. An available update that allows the
 * immediate flow is installed at once when its priority is high, or else offered to the user
 * through the native askUserToUpdate once it is stale enough. install registers the install-state
 * listener before starting the flow, and handleInstallState unregisters it when the install
 * reaches a terminal state.
 */
package com.belsavex.medmwt.diary;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.belsavex.logger.Logger;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

import unnamed.InstallInfoCallback;
import unnamed.ResultCallbacks;
import unnamed.SuccessListenerAdapter;
import unnamed.UpdateInfoCallback;
import unnamed.UpdaterInstallListener;

public final class AppUpdater {
    /**
     * Created once in the constructor and shared by the check, install and unregister paths.
     */
    private final AppUpdateManager appUpdateManager;
    /**
     * Registered on the activity in the constructor; processInstallInfo passes it to the manager
     * so the immediate flow runs as an activity result with a ResultCallbacks instance as its
     * receiver.
     */
    private final ActivityResultLauncher<IntentSenderRequest> activityResultLauncher;
    /**
     * The same instance is registered in install and unregistered in unregisterListener, so the
     * removal matches what was added.
     */
    private final InstallStateUpdatedListener listener;
    /**
     * Created once in the static initializer; processUpdateInfo uses it to reach the native
     * askUserToUpdate.
     */
    public static final Companion companion;

    /**
     * Implemented in native code; receives the available version code when the user should be
     * asked to update.
     */
    private static final native void askUserToUpdate(int version);

    static {
        companion = new Companion(null);
    }

    /**
     * Called only from handleInstallState after a terminal install status.
     */
    private final void unregisterListener() {
        this.appUpdateManager.unregisterListener(this.listener);
    }

    /**
     * The threshold is a number of days, compared in processUpdateInfo with how long the installed
     * version has been stale; only a success listener is attached, so a failed info request leads
     * to no call.
     */
    public final void checkUpdate(int threshold) {
        Task<AppUpdateInfo> task = this.appUpdateManager.getAppUpdateInfo();
        UpdateInfoCallback callback = new UpdateInfoCallback(threshold, this);
        SuccessListenerAdapter adapter = new SuccessListenerAdapter(0, callback);
        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, adapter);
    }

    public final void install() {
        Logger.str("AppUpdater install");
        // The listener is registered before the info request so install states from the flow
        // started later are observed.
        this.appUpdateManager.registerListener(this.listener);

        Task<AppUpdateInfo> task = this.appUpdateManager.getAppUpdateInfo();
        InstallInfoCallback callback = new InstallInfoCallback(this);
        SuccessListenerAdapter adapter = new SuccessListenerAdapter(1, callback);
        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, adapter);
    }

    /**
     * Example: threshold 5, update available, immediate type allowed, priority 2 and staleness 7
     * days; priority is below 4 and 7 >= 5, so the user is asked about the new version code. With
     * staleness 3 nothing happens, and with priority 4 or 5 install runs whatever the staleness.
     */
    private static final Unit processUpdateInfo(int threshold, AppUpdater updater, AppUpdateInfo info) {
        int availability = info.updateAvailability();
        Integer staleness = info.clientVersionStalenessDays();
        int version = info.availableVersionCode();
        Logger.str("AppUpdater updateAvailability: " + availability + " " + staleness + " " + version);
        // Only an available update is acted on; any other availability leaves the method.
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            byte flags = 0 | 1 | 2;
            if (flags != 3) {
                StringBuilder builder = new StringBuilder();
                if ((flags & 1) == 0) {
                    builder.append(" appUpdateType");
                }

                if ((flags & 2) == 0) {
                    builder.append(" allowAssetPackDeletion");
                }

                ResultCallbacks.fail("Missing required properties:" + builder);
                return null;
            }

            // The immediate flow must be allowed for this update.
            if (info.isUpdateTypeAllowed(AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE))) {
                // High-priority updates skip the staleness check; install fetches the info again
                // before starting the flow.
                if (info.updatePriority() >= 4) {
                    updater.install();
                    return Unit.INSTANCE;
                }

                // A null staleness becomes -1, so an update of unknown staleness is offered only
                // when the threshold is -1 or lower.
                if ((staleness != null ? staleness.intValue() : -1) >= threshold) {
                    companion.askUserToUpdate(version);
                }
            }
        }

        return Unit.INSTANCE;
    }

    /**
     * Only logs the code; the outcome of the immediate flow is not acted on here.
     */
    private static final void logActivityResult(ActivityResult it) {
        Logger.str("AppUpdater result: " + it.getResultCode());
    }

    /**
     * Starts the immediate flow for the given info; unlike processUpdateInfo it does not check
     * availability or whether the immediate type is allowed.
     */
    private static final Unit processInstallInfo(AppUpdater updater, AppUpdateInfo info) {
        AppUpdateManager appUpdateManager = updater.appUpdateManager;
        ActivityResultLauncher<IntentSenderRequest> activityResultLauncher = updater.activityResultLauncher;
        byte flags = 0 | 1 | 2;
        if (flags != 3) {
            StringBuilder builder = new StringBuilder();
            if ((flags & 1) == 0) {
                builder.append(" appUpdateType");
            }

            if ((flags & 2) == 0) {
                builder.append(" allowAssetPackDeletion");
            }

            ResultCallbacks.fail("Missing required properties:" + builder);
            return null;
        }

        // Without a launcher or info, the call does nothing and still returns the unit value.
        // The manager never launches the same info's intent twice.
        if (info != null && activityResultLauncher != null) {
            appUpdateManager.startUpdateFlowForResult(info, activityResultLauncher, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE));
        }

        return Unit.INSTANCE;
    }

    /**
     * Only terminal install states end listening: installed, failed and canceled. All other states
     * keep the listener registered.
     */
    private static final void handleInstallState(AppUpdater updater, InstallState state) {
        Logger.str("AppUpdater listener state: " + state);
        int status = state.installStatus();
        if (status != InstallStatus.INSTALLED && status != InstallStatus.CANCELED && status != InstallStatus.FAILED) {
            return;
        }

        updater.unregisterListener();
    }

    // Static entry points called by the listener and callback classes.
    public static void onActivityResult(ActivityResult result) {
        logActivityResult(result);
    }

    public static void onInstallStateChanged(AppUpdater updater, InstallState state) {
        handleInstallState(updater, state);
    }

    public static Unit handleInstallInfo(AppUpdater updater, AppUpdateInfo info) {
        return processInstallInfo(updater, info);
    }

    public static Unit handleUpdateInfo(int threshold, AppUpdater updater, AppUpdateInfo info) {
        return processUpdateInfo(threshold, updater, info);
    }

    public static void invokeCheckUpdateCallback(UpdateInfoCallback callback, Object result) {
        invokeCheckCallback(callback, result);
    }

    public static void invokeInstallCallback(InstallInfoCallback callback, Object result) {
        processInstallCallback(callback, result);
    }

    /**
     * The manager holds the application context, so no activity is held.
     */
    public AppUpdater(FragmentActivity context) {
        // Must run while the activity may still register for results, because
        // registerForActivityResult is called here and fails once the activity has started.
        this.appUpdateManager = AppUpdateManagerFactory.create(context);
        this.activityResultLauncher = context.registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), new ResultCallbacks());
        this.listener = new UpdaterInstallListener(this);
    }

    private static final void processInstallCallback(Function1 callback, Object result) {
        callback.invoke(result);
    }

    private static final void invokeCheckCallback(Function1 callback, Object result) {
        callback.invoke(result);
    }

    /**
     * Holder used only so processUpdateInfo can reach the private native askUserToUpdate.
     */
    public static final class Companion {
        private Companion() {
        }

        private final void askUserToUpdate(int version) {
            AppUpdater.askUserToUpdate(version);
        }

        /**
         * The marker argument is ignored; the static initializer passes null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
