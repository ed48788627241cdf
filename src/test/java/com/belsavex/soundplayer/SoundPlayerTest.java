/*
 * Checks SoundPlayer and AudioPlayer against Robolectric's media player, audio manager and
 * vibrator. Each loaded source takes the MediaInfo held in the media field, 1000 ms by default.
 * Playback time passes only when the main looper is idled, so a sound ends once the looper has
 * been idled for its duration. The shared player sits in a static field, read by reflection to
 * check the source URI, playing state and stream type.
 */
package com.belsavex.soundplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import com.belsavex.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Not final: one test replaces it before loading a file, and the provider reads the field at
     * each load.
     */
    private MediaInfo media = new MediaInfo(1000, 0);

    @Before
    public void start()
    {
        // The player is static: each test starts without the one an earlier test made.
        ReflectionHelpers.setStaticField(SoundPlayer.class, "m_mp", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> media);
    }

    private static MediaPlayer player()
    {
        return ReflectionHelpers.getStaticField(SoundPlayer.class, "m_mp");
    }

    private static void play(long millis)
    {
        // Completion and error events run on the main looper at their scheduled time, so this is
        // how playback time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsAUriToItsEndThenAnAssetUntilStopped()
    {
        SoundPlayer sound = SoundPlayer.create(app, 42);
        // The URI is loaded and started at once. After its full 1000 ms, completion is reported
        // with the id given to create.
        assertTrue(sound.PlaySoundByURI("content://media/internal/audio/media/7"));
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), shadowOf(player()).getSourceUri());
        assertTrue(player().isPlaying());
        play(1000);
        assertEquals(Arrays.asList("SoundPlayer.onSoundCompleted(42)"), Engine.calls("SoundPlayer.onSoundCompleted"));

        assertTrue(sound.PlaySoundFromAssets("beep.wav"));
        assertTrue(player().isPlaying());
        // Sounds from assets play on the notification stream.
        assertEquals(AudioManager.STREAM_NOTIFICATION, shadowOf(player()).getTheAudioStreamType());
        sound.StopPlaying();
        assertFalse(player().isPlaying());
        // Stopping is not a completion, so the count stays at one.
        assertEquals(1, Engine.calls("SoundPlayer.onSoundCompleted").size());
    }

    @Test
    public void eachPlayerHearsTheEndOfItsOwnSound()
    {
        assertTrue(SoundPlayer.create(app, 42).PlaySoundByURI("content://media/internal/audio/media/7"));
        play(1000);
        // The second create replaces the static player, yet each completion still carries the id
        // of the player that started that sound.
        assertTrue(SoundPlayer.create(app, 43).PlaySoundFromAssets("beep.wav"));
        play(1000);
        assertEquals(Arrays.asList("SoundPlayer.onSoundCompleted(42)", "SoundPlayer.onSoundCompleted(43)"), Engine.calls("SoundPlayer.onSoundCompleted"));
    }

    @Test
    public void refusesNullEmptyOrMissingInputWithoutTouchingPlayback()
    {
        SoundPlayer sound = SoundPlayer.create(app, 42);
        assertTrue(sound.PlaySoundByURI("content://media/internal/audio/media/7"));
        // Null or empty input returns false without touching the player, so the first sound keeps
        // playing from the same source.
        assertFalse(sound.PlaySoundByURI(null));
        assertFalse(sound.PlaySoundByURI(""));
        assertFalse(sound.PlaySoundFromAssets(null));
        assertFalse(sound.PlaySoundFromAssets(""));
        assertTrue(player().isPlaying());
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), shadowOf(player()).getSourceUri());

        // An asset that does not exist also returns false.
        assertFalse(sound.PlaySoundFromAssets("missing.wav"));
    }

    @Test
    public void anErrorWhilePlayingReportsCompletionOnce()
    {
        // An error at 300 ms ends the sound early. It must be reported as one completion, with no
        // second one when the 1000 ms have passed.
        media.scheduleErrorAtOffset(300, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        SoundPlayer sound = SoundPlayer.create(app, 42);
        assertTrue(sound.PlaySoundByURI("content://media/internal/audio/media/7"));
        play(1000);
        assertEquals(Arrays.asList("SoundPlayer.onSoundCompleted(42)"), Engine.calls("SoundPlayer.onSoundCompleted"));
    }

    @Test
    public void volumeScalesTheNotificationStreamBothWays()
    {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setStreamMaxVolume(7);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0);
        SoundPlayer sound = SoundPlayer.create(app, 42);
        // The stream's 0 to max range is scaled onto 0 to 65535: 3 of 7 gives 3 * 65535 / 7 =
        // 28086.43, truncated to 28086.
        assertEquals(28086, sound.GetVolume());

        sound.SetVolume(65535);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        // The other way the value must round: 28086 * 7 / 65535 is just under 3, and the stream
        // must be set to 3.
        sound.SetVolume(28086);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        sound.SetVolume(0);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

        shadowOf(audio).setStreamMaxVolume(0);
        // With a maximum of 0 there is no range to scale, and 32767 is reported.
        assertEquals(32767, sound.GetVolume());
    }

    @Test
    public void vibratesForAPositiveDurationAndCancelsOtherwise()
    {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        SoundPlayer sound = SoundPlayer.create(app, 42);
        // A positive duration vibrates for that many milliseconds, while zero cancels the
        // vibration.
        sound.Vibrate(250);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(250, shadowOf(vibrator).getMilliseconds());
        sound.Vibrate(0);
        assertTrue(shadowOf(vibrator).isCancelled());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void anAudioFileGivesItsDurationAndComesBackWhereItWasAfterRelease()
    {
        // The media info is replaced before the file is loaded, so its duration reads 5000.
        media = new MediaInfo(5000, 0);
        AudioPlayer audio = new AudioPlayer();
        audio.setFileName("/sdcard/Music/diary.mp3");
        assertEquals(5000, audio.getDuration());
        audio.play();
        play(1000);
        audio.pause();
        assertEquals(1000, audio.getPos());
        // The seek completes on the main looper, so the looper is idled for 0 ms before the
        // position is read.
        audio.setPos(1200);
        play(0);
        assertEquals(1200, audio.getPos());

        // After release, position and duration read 0. recreate must reload the file and seek back
        // to the last position, 1200.
        audio.release();
        assertEquals(0, audio.getPos());
        assertEquals(0, audio.getDuration());
        audio.recreate();
        play(0);
        assertEquals(1200, audio.getPos());
        assertEquals(5000, audio.getDuration());
    }
}
