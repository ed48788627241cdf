/*
 * Checks alarm scheduling and delivery under Robolectric. Alarm.set turns the JSON time in seconds
 * into an RTC wake-up alarm in milliseconds, exact and allowed while idle when exact alarms may be
 * scheduled, and heuristic-windowed otherwise. It carries the options string as an "options" extra
 * and reuses ten request-code slots. cancelAll clears every slot, getTime falls back to 0, and
 * receivers report to the engine, which Engine.calls reads back from the log.
 */
package com.belsavex.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.belsavex.Engine;
import com.belsavex.medmwt.diary.AlarmReceiver;
import com.belsavex.medmwt.diary.HealthService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * The newest alarm is last in the shadow's list; its PendingIntent's request code identifies
     * the slot it used.
     */
    private int requestCodeOfLastSet()
    {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        return shadowOf(scheduled.get(scheduled.size() - 1).operation).getRequestCode();
    }

    @Test
    public void setSchedulesExactWakeUpAlarmsInTenSlots()
    {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(Alarm.set(app, "{\"id\":\"a0\",\"time\":1700000000}"));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Seconds become milliseconds: 1700000000 × 1000 = 1700000000000.
        assertEquals(1700000000L * 1000, alarm.getTriggerAtMs());
        assertTrue(alarm.isAllowWhileIdle());
        // The options JSON reaches the intent unchanged, so the receiver can read the id back.
        assertEquals("{\"id\":\"a0\",\"time\":1700000000}", shadowOf(alarm.operation).getSavedIntent().getStringExtra("options"));

        // Eleven alarms are set, one more than there are slots.
        int[] codes = new int[11];
        codes[0] = requestCodeOfLastSet();
        for (int i = 1; i < 11; i++)
        {
            Alarm.set(app, "{\"id\":\"a" + i + "\",\"time\":" + (1700000000 + i) + "}");
            codes[i] = requestCodeOfLastSet();
        }
        // Ten slots: the eleventh alarm takes the first one's slot and replaces it.
        assertEquals(10, alarms.getScheduledAlarms().size());
        // Alarms 0 to 9 each get a distinct request code.
        assertEquals(10, Arrays.stream(codes, 0, 10).distinct().count());
        // A matching request code gives the same PendingIntent, so the alarm is replaced rather
        // than added, which keeps the count at ten.
        assertEquals(codes[0], codes[10]);
    }

    @Test
    public void withoutExactAlarmRightsTheAlarmIsInexact()
    {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Alarm.set(app, "{\"time\":1700000000}");
        // Without exact-alarm rights the alarm gets the heuristic window used for inexact alarms.
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarms.getScheduledAlarms().get(0).getWindowLengthMs());
    }

    @Test
    public void cancelAllCancelsEverySlot()
    {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        for (int i = 0; i < 3; i++)
            Alarm.set(app, "{\"time\":" + (1700000000 + i) + "}");
        // All three alarms, each in its own slot, must be gone after one call.
        Alarm.cancelAll(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void getTimeReadsSecondsAndGivesZeroForBadJson()
    {
        assertEquals(1700000000, Alarm.getTime("{\"time\":1700000000}"));
        // Malformed JSON, a null string and a missing key each give 0 rather than throwing.
        assertEquals(0, Alarm.getTime("not json"));
        assertEquals(0, Alarm.getTime(null));
        assertEquals(0, Alarm.getTime("{}"));
    }

    @Test
    public void onReceiveReportsTheAlarmIdAndNothingWithoutOne()
    {
        // The id comes from the options extra and is reported to the engine.
        new Alarm().onReceive(app, new Intent().putExtra("options", "{\"id\":\"pill-7\",\"time\":1}"));
        assertEquals(Arrays.asList("Alarm.onAlarm(pill-7)"), Engine.calls("Alarm.onAlarm"));

        // Neither options without an id nor an intent without options reaches the engine, so the
        // count stays at 1.
        new Alarm().onReceive(app, new Intent().putExtra("options", "{\"time\":1}"));
        new Alarm().onReceive(app, new Intent());
        assertEquals(1, Engine.calls("Alarm.onAlarm").size());
    }

    @Test
    public void alarmReceiverStartsTheHealthServiceThenCallsTheEngine()
    {
        // Both the HealthService start, with its START action, and the single engine call are
        // checked.
        new AlarmReceiver().onReceive(app, new Intent());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HealthService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.belsavex.medmwt.diary.action.healthservice.START", started.getAction());
        assertEquals(Arrays.asList("AlarmReceiver.OnAlarm()"), Engine.calls("AlarmReceiver"));
    }
}
