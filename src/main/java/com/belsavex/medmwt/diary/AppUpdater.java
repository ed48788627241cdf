package com.belsavex.medmwt.diary;

import android.app.PendingIntent;
import android.content.Context;
import android.content.IntentSender;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;
import androidx.fragment.app.FragmentActivity;

import com.google.android.play.core.install.InstallState;
import com.belsavex.logger.Logger;

import unnamed.ActivityContracts;
import unnamed.ConstructorMarker;
import unnamed.ContextHolder;
import unnamed.DispatchFunction;
import unnamed.InstallStateListener;
import unnamed.IntDispatchFunction;
import unnamed.ListenerExecutors;
import unnamed.ListenerRegistry;
import unnamed.PendingTask;
import unnamed.ResultCallbacks;
import unnamed.ResultLauncher;
import unnamed.SuccessListenerAdapter;
import unnamed.UnaryFunction;
import unnamed.UnitValue;
import unnamed.UpdateComponent;
import unnamed.UpdateInfo;
import unnamed.UpdateInstallState;
import unnamed.UpdateManager;
import unnamed.UpdateManagerFactory;
import unnamed.UpdateManagerImpl;
import unnamed.UpdaterInstallListener;

/**
 * Wraps the in-app update manager. checkUpdate may prompt the user, and install runs the update
 * flow while a listener watches the install state until it finishes.
 */
public final class AppUpdater {
    private final UpdateManager appUpdateManager;
    private final ResultLauncher activityResultLauncher;
    private final InstallStateListener listener;
    public static final Companion companion;

    private static final native void askUserToUpdate(int version);

    static {
        companion = new Companion((ConstructorMarker)null);
    }

    /**
     * Takes the same two locks in the same order as install (manager, then registry), so
     * registration and removal cannot interleave or deadlock each other.
     */
    private final void unregisterListener() {
        UpdateManagerImpl manager = (UpdateManagerImpl)this.appUpdateManager;
        InstallStateListener stateListener = this.listener;
        synchronized(manager) {
            ListenerRegistry registry = manager.listenerRegistry;
            synchronized(registry) {
                registry.logger.info("unregisterListener");
                if (stateListener == null) {
                    throw new NullPointerException("Unregistered Play Core listener should not be null.");
                }

                registry.listeners.remove(stateListener);
                registry.updateState();
            }
        }
    }

    /**
     * threshold is compared with the update's staleness. The callback is bound to this updater and
     * runs on the default listener executor once the update info arrives.
     */
    public final void checkUpdate(int threshold) {
        PendingTask task = ((UpdateManagerImpl)this.appUpdateManager).requestUpdateInfo();
        IntDispatchFunction callback = new IntDispatchFunction(threshold, 2, this);
        SuccessListenerAdapter adapter = new SuccessListenerAdapter(0, callback);
        task.addSuccessListener(ListenerExecutors.DEFAULT, adapter);
    }

    /**
     * The listener is registered before update info is requested, so install-state changes from
     * the launched flow are not missed. It is removed again in handleInstallState.
     */
    public final void install() {
        Logger.str("AppUpdater install");
        UpdateManagerImpl manager = (UpdateManagerImpl)this.appUpdateManager;
        InstallStateListener stateListener = this.listener;
        synchronized(manager) {
            ListenerRegistry registry = manager.listenerRegistry;
            synchronized(registry) {
                registry.logger.info("registerListener");
                if (stateListener == null) {
                    throw new NullPointerException("Registered Play Core listener should not be null.");
                }

                registry.listeners.add(stateListener);
                registry.updateState();
            }
        }

        // The update flow is launched from processInstallInfo once this task succeeds.
        PendingTask task = ((UpdateManagerImpl)this.appUpdateManager).requestUpdateInfo();
        DispatchFunction callback = new DispatchFunction(1, this);
        SuccessListenerAdapter adapter = new SuccessListenerAdapter(1, callback);
        task.addSuccessListener(ListenerExecutors.DEFAULT, adapter);
    }

    /**
     * An update with priority 4 or higher is installed at once. Otherwise the user is asked only
     * when staleness reaches threshold.
     */
    private static final UnitValue processUpdateInfo(int threshold, AppUpdater updater, UpdateInfo info) {
        int availability = info.updateAvailability;
        Integer staleness = info.staleness;
        int version = info.availableVersion;
        Logger.str("AppUpdater updateAvailability: " + availability + " " + staleness + " " + version);
        UnitValue result = UnitValue.INSTANCE;
        // 2 is the Play Core "update available" value. Any other availability leaves the method
        // without action.
        if (info.updateAvailability == 2) {
            // The flags always evaluate to 3, so the failure branch below is never taken.
            byte flags = (byte)((byte)((byte)0 | 1) | 2);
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

            PendingIntent updateIntent = info.updateIntent;
            if (updateIntent != null) {
                if (info.priority >= 4) {
                    updater.install();
                    return result;
                }

                // A null staleness counts as -1. For example, with threshold 0 and no staleness
                // the user is not asked.
                if ((staleness != null ? staleness.intValue() : -1) >= threshold) {
                    companion.askUserToUpdate(version);
                }
            }
        }

        return result;
    }

    private static final void logActivityResult(ActivityResult it) {
        Logger.str("AppUpdater result: " + it.a);
    }

    /**
     * Launches the update intent through the registered result launcher, at most once per info
     * object.
     */
    private static final UnitValue processInstallInfo(AppUpdater updater, UpdateInfo info) {
        UpdateManager appUpdateManager = updater.appUpdateManager;
        ResultLauncher activityResultLauncher = updater.activityResultLauncher;
        byte flags = (byte)((byte)((byte)0 | 1) | 2);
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
        if (info != null && activityResultLauncher != null) {
            PendingIntent updateIntent = info.updateIntent;
            // intentUsed is set before launch so the same intent is never launched twice.
            if (updateIntent != null && !info.intentUsed) {
                info.intentUsed = true;
                IntentSender intentSender = updateIntent.getIntentSender();
                activityResultLauncher.launch(new IntentSenderRequest(intentSender, null, 0, 0), null);
            }
        }

        return UnitValue.INSTANCE;
    }

    /**
     * Only terminal install states end listening: 4 (installed), 5 (failed) and 6 (canceled). All
     * other states keep the listener registered.
     */
    private static final void handleInstallState(AppUpdater updater, InstallState state) {
        Logger.str("AppUpdater listener state: " + state);
        int status = ((UpdateInstallState)state).installStatus;
        if (status != 4 && status != 6 && status != 5) {
            return;
        }

        updater.unregisterListener();
    }

    // Static entry points called by the listener and callback classes.
    public static void onActivityResult(ActivityResult result) {
        logActivityResult(result);
    }

    public static void onInstallStateChanged(AppUpdater updater, UpdateInstallState state) {
        handleInstallState(updater, state);
    }

    public static UnitValue handleInstallInfo(AppUpdater updater, UpdateInfo info) {
        return processInstallInfo(updater, info);
    }

    public static UnitValue handleUpdateInfo(int threshold, AppUpdater updater, UpdateInfo info) {
        return processUpdateInfo(threshold, updater, info);
    }

    public static void invokeCheckUpdateCallback(IntDispatchFunction callback, Object result) {
        invokeCheckCallback(callback, result);
    }

    public static void invokeInstallCallback(DispatchFunction callback, Object result) {
        processInstallCallback(callback, result);
    }

    /**
     * The update component is created once per process under the factory class lock and shared by
     * every AppUpdater. It prefers the application context so no activity is held.
     */
    public AppUpdater(FragmentActivity context) {
        super();
        UpdateComponent component;
        synchronized (UpdateManagerFactory.class) {
            if (UpdateManagerFactory.component == null) {
                Context applicationContext = context.getApplicationContext();
                ContextHolder holder = new ContextHolder(applicationContext == null ? context : applicationContext, 5);
                UpdateManagerFactory.component = new UpdateComponent(holder);
            }
            component = UpdateManagerFactory.component;
        }

        UpdateManager manager = (UpdateManager)component.managerProvider.get();
        this.appUpdateManager = manager;
        // registerForActivityResult must run while the activity is being created. Results are only
        // logged.
        this.activityResultLauncher = context.registerForActivityResult(new ActivityContracts(3), new ResultCallbacks(1));
        this.listener = new UpdaterInstallListener(this);
    }

    private static final void processInstallCallback(UnaryFunction thisRef, Object result) {
        thisRef.invoke(result);
    }

    private static final void invokeCheckCallback(UnaryFunction thisRef, Object result) {
        thisRef.invoke(result);
    }

    /**
     * Lets static callbacks reach the native prompt.
     */
    public static final class Companion {
        private Companion() {
        }

        private final void askUserToUpdate(int version) {
            AppUpdater.askUserToUpdate(version);
        }

        public Companion(ConstructorMarker marker) {
            this();
        }
    }
}
