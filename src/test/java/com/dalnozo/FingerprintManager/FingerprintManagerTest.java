/*
 * Drives FingerprintManager's biometric prompt on a resumed HealthActivity and checks which
 * outcomes reach the engine. Outcomes are injected through androidx.biometric's callback, which is
 * reached by reflection through its view model. Prompts are counted by the log lines under the tag
 * health that end in "authenticate called". Dismissing a prompt takes both wall-clock time and
 * looper time, so tests sleep and idle between prompts. After each test, FingerprintManager is
 * stopped and the activity is torn down.
 */
package com.dalnozo.FingerprintManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.os.Process;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.belsavex.Engine;
import com.belsavex.medmwt.diary.HealthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FingerprintManagerTest
{
    private ActivityController<HealthActivity> controller;
    private HealthActivity activity;

    @Before
    public void start()
    {
        controller = Robolectric.buildActivity(HealthActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void finish()
    {
        // Ends any prompt or retry the test left before the activity is paused, stopped and
        // destroyed.
        FingerprintManager.stop();
        controller.pause().stop().destroy();
    }

    /** The callback that the system's prompt answers through, as androidx.biometric hands it on. */
    private BiometricPrompt.AuthenticationCallback sensor() throws Exception
    {
        // The view model class is loaded by name and its callback provider is reached by
        // reflection. A ViewModelProvider on the activity returns the view model that the prompt
        // shares.
        @SuppressWarnings("unchecked")
        Class<ViewModel> type = (Class<ViewModel>) Class.forName("androidx.biometric.BiometricViewModel");
        Object provider = ReflectionHelpers.callInstanceMethod(new ViewModelProvider(activity).get(type), "getAuthenticationCallbackProvider");
        return ReflectionHelpers.callInstanceMethod(provider, "getBiometricCallback");
    }

    @Test
    public void isAvailableOnlyWhenABiometricCanAuthenticate()
    {
        // With canAuthenticate false the answer is false; with canAuthenticate true and a strong
        // biometric authenticator it is true.
        ShadowBiometricManager shadow = Shadow.extract(activity.getSystemService(BiometricManager.class));
        shadow.setCanAuthenticate(false);
        assertFalse(FingerprintManager.isAvailable(activity));
        shadow.setCanAuthenticate(true);
        shadow.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        assertTrue(FingerprintManager.isAvailable(activity));
    }

    private static long prompts()
    {
        // Each prompt started is counted by its log line.
        return ShadowLog.getLogsForTag("health").stream().filter(item -> item.msg.endsWith("authenticate called")).count();
    }

    private void show()
    {
        FingerprintManager.start(activity, "Sign in", "Touch the sensor", "Cancel");
        // The prompt appears only after the main looper has run the work that start queues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets androidx.biometric dismiss the prompt that an outcome ended. */
    private static void settle() throws InterruptedException
    {
        // A real sleep plus two seconds of looper time lets dismissal work scheduled either way
        // run before the next prompt.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void outcomesReachTheEngineAndACancelStartsAgain() throws Exception
    {
        show();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
        BiometricPrompt.AuthenticationCallback sensor = sensor();
        // A failed attempt reports false with no message.
        sensor.onAuthenticationFailed();
        assertEquals(Arrays.asList("FingerprintManager.onResult(false, null)"), Engine.waitFor("FingerprintManager.onResult", 1));
        // An error reports false with its message and also shows the message as a toast.
        sensor.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        assertEquals("FingerprintManager.onResult(false, Too many attempts)", Engine.waitFor("FingerprintManager.onResult", 2).get(1));
        assertEquals("Too many attempts", ShadowToast.getTextOfLatestToast());
        settle();

        show();
        // The result is built by reflection with no crypto object.
        sensor().onAuthenticationSucceeded(ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                ClassParameter.from(BiometricPrompt.CryptoObject.class, null), ClassParameter.from(int.class, 2)));
        assertEquals("FingerprintManager.onResult(true, null)", Engine.waitFor("FingerprintManager.onResult", 3).get(2));
        settle();

        show();
        // A cancel does not reach the engine and starts the prompt again. Three shows therefore
        // give four prompts, while results stay at three.
        sensor().onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "Canceled");
        settle();
        assertEquals(4, prompts());
        assertEquals(3, Engine.calls("FingerprintManager.onResult").size());
    }

    private static long timers()
    {
        // java.util.Timer names its threads Timer-N, so this counts the live timer threads.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    @Test
    public void inTheBackgroundStartRetriesOnOneTimerUntilTheAppIsInFront() throws Exception
    {
        // The app's own process is reported as cached, so FingerprintManager sees the app in the
        // background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        long before = timers();
        show();
        Thread.sleep(300);
        assertEquals(0, prompts());
        // No prompt appears while the app is in the background. Timer threads may grow by at most
        // two, not by one per retry.
        assertTrue(timers() - before <= 2);

        // The shadow keeps this same object, so raising its importance brings the app to the
        // front. The loop then polls for up to one second (100 × 10 ms) for the retry to show a
        // prompt.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        for (int i = 0; i < 100 && prompts() == 0; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, prompts());
    }

    @Test
    public void stopEndsThePrompt() throws Exception
    {
        show();
        FingerprintManager.stop();
        // The system answers the cancel with ERROR_CANCELED: that neither starts a prompt again nor
        // reaches the engine.
        settle();
        assertEquals(1, prompts());
        assertEquals(0, Engine.calls("FingerprintManager.onResult").size());
    }
}
