/*
 * Checks that Firebase messaging events reach the native engine: a data message received by the
 * listener service, a new registration token, and a tapped notification that arrives as extras of
 * the intent opening HealthActivity. The boolean passed to onRemoteNotification is true for a
 * message the service received and false for one delivered through the activity's intent.
 */
package com.belsavex.medmwt.diary;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.belsavex.Engine;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
    /**
     * Each test instance gets its own service, created through Robolectric's service controller.
     */
    private final FcmListenerService service = Robolectric.buildService(FcmListenerService.class).create().get();

    @Test
    public void dataMessageReachesTheEngineAsJson()
    {
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("message", "Take your pills").build());
        assertEquals(Arrays.asList("FcmListenerService.onRemoteNotification(true, {\"message\":\"Take your pills\"})"),
                Engine.calls("FcmListenerService.onRemoteNotification"));
    }

    @Test
    public void newTokenReachesTheEngine()
    {
        service.onNewToken("token-1");
        assertEquals(Arrays.asList("FcmListenerService.setFCMRegistrationID(token-1)"), Engine.calls("FcmListenerService.setFCMRegistrationID"));
    }

    @Test
    public void tappedNotificationReachesTheEngineWhenTheActivityOpens()
    {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), HealthActivity.class)
                .putExtra("google.message_id", "0:1").putExtra("message", "Take your pills");
        Robolectric.buildActivity(HealthActivity.class, tap).setup();
        assertEquals(Arrays.asList("FcmListenerService.onRemoteNotification(false, {\"google.message_id\":\"0:1\",\"message\":\"Take your pills\"})"),
                Engine.calls("FcmListenerService.onRemoteNotification"));

        // An activity opened without message extras adds no call, so the count stays at one.
        Robolectric.buildActivity(HealthActivity.class).setup();
        assertEquals(1, Engine.calls("FcmListenerService.onRemoteNotification").size());
    }
}
