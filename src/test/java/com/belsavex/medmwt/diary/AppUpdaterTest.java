/*
 * Tests AppUpdater's use of the Play in-app update API, with a FakeAppUpdateManager placed in its
 * private appUpdateManager field. checkUpdate does nothing when no update is available and starts
 * the immediate flow at once for priority 4 or more. Below priority 4, it asks the user through
 * Engine once staleness reaches the given threshold. install starts the immediate flow and keeps
 * an install state listener registered until the install reaches an end state.
 */
package com.belsavex.medmwt.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belsavex.Engine;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest
{
    private AppUpdater updater;
    private FakeAppUpdateManager store;

    @Before
    public void start()
    {
        HealthActivity activity = Robolectric.buildActivity(HealthActivity.class).setup().get();
        // The activity builds the updater, and its manager is then replaced so the tests control
        // what the store reports.
        updater = activity.getAppUpdater();
        // The app store's stand-in, handed in by the test alone.
        store = new FakeAppUpdateManager(activity);
        ReflectionHelpers.setField(updater, "appUpdateManager", store);
    }

    private void check(int threshold)
    {
        // The update check completes through tasks run on the main looper, so the looper is idled
        // before any check.
        updater.checkUpdate(threshold);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noUpdateDoesNothing()
    {
        store.setUpdateNotAvailable();
        check(0);
        assertFalse(store.isImmediateFlowVisible());
        assertEquals(Collections.emptyList(), Engine.calls("AppUpdater"));
    }

    @Test
    public void priorityFourOrMoreStartsTheImmediateFlowAtOnce()
    {
        store.setUpdateAvailable(200, AppUpdateType.IMMEDIATE);
        store.setUpdatePriority(4);
        // At priority 4 the threshold is ignored, even at 1000, and nothing is reported to Engine.
        check(1000);
        assertTrue(store.isImmediateFlowVisible());
        assertEquals(Collections.emptyList(), Engine.calls("AppUpdater"));
    }

    @Test
    public void lowerPriorityAsksTheUserOnceStalenessReachesTheThreshold()
    {
        store.setUpdateAvailable(200, AppUpdateType.IMMEDIATE);
        store.setUpdatePriority(3);
        store.setClientVersionStalenessDays(5);
        // With priority 3 and staleness 5, a threshold of 6 does nothing, while 5 asks the user
        // with the available version code 200 without starting the flow.
        check(6);
        assertEquals(Collections.emptyList(), Engine.calls("AppUpdater"));
        check(5);
        assertEquals(Arrays.asList("AppUpdater.askUserToUpdate(200)"), Engine.calls("AppUpdater"));
        assertFalse(store.isImmediateFlowVisible());

        // No staleness counts as -1.
        store.setClientVersionStalenessDays(null);
        check(0);
        assertEquals(1, Engine.calls("AppUpdater").size());
        // Threshold 0 is then not reached, but -1 is, bringing the count to 2.
        check(-1);
        assertEquals(2, Engine.calls("AppUpdater").size());
    }

    private static InstallState state(final int status)
    {
        return new InstallState()
        {
            @Override public int installStatus() { return status; }
            @Override public int installErrorCode() { return 0; }
            @Override public long bytesDownloaded() { return 0; }
            @Override public long totalBytesToDownload() { return 0; }
            @Override public String packageName() { return "com.belsavex.medmwt.diary"; }
        };
    }

    @Test
    public void installListensToTheInstallStateUntilItEnds()
    {
        final List<InstallStateUpdatedListener> registered = new ArrayList<InstallStateUpdatedListener>();
        // Overrides registration so the listener is kept in a list the test can inspect.
        store = new FakeAppUpdateManager(RuntimeEnvironment.getApplication())
        {
            @Override public void registerListener(InstallStateUpdatedListener listener) { registered.add(listener); }
            @Override public void unregisterListener(InstallStateUpdatedListener listener) { registered.remove(listener); }
        };
        ReflectionHelpers.setField(updater, "appUpdateManager", store);
        store.setUpdateAvailable(200, AppUpdateType.IMMEDIATE);

        updater.install();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(store.isImmediateFlowVisible());
        assertEquals(1, registered.size());
        InstallStateUpdatedListener listener = registered.get(0);

        // PENDING through INSTALLING are not end states, so the listener stays registered.
        for (int status : new int[] { InstallStatus.PENDING, InstallStatus.DOWNLOADING, InstallStatus.DOWNLOADED, InstallStatus.INSTALLING })
        {
            listener.onStateUpdate(state(status));
            assertEquals(1, registered.size());
        }
        // INSTALLED, FAILED and CANCELED each unregister the listener, and the test adds it back
        // so each status starts from the same state.
        for (int status : new int[] { InstallStatus.INSTALLED, InstallStatus.FAILED, InstallStatus.CANCELED })
        {
            listener.onStateUpdate(state(status));
            assertTrue(registered.isEmpty());
            registered.add(listener);
        }
    }
}
