/*
 * Plays short sounds for native code through one MediaPlayer shared by every instance, and reports
 * the end of playback or an error back through onSoundCompleted with the native pointer each
 * instance was built with. CreatePlayer lazily makes that player and binds its listeners to the
 * calling instance; both play methods and StopPlaying call it first. GetVolume and SetVolume
 * convert between the notification stream's volume steps and a 0..65535 scale, and Vibrate starts
 * or cancels device vibration.
 */
package com.belsavex.soundplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import com.belsavex.logger.Logger;

import java.io.FileDescriptor;

public class SoundPlayer
{
  /**
   * Static, so all SoundPlayer objects play through the same player, and starting a new sound
   * replaces whatever that player was doing.
   */
  private static MediaPlayer m_mp;
  private Context m_context;
  /**
   * Opaque value handed back to the native side unchanged in onSoundCompleted, so the native code
   * knows which of its players finished.
   */
  private long m_nNativePlayerPtr;

  public SoundPlayer(Context context, long nativePlayerPtr)
  {
    this.m_context = context;
    this.m_nNativePlayerPtr = nativePlayerPtr;
  }

  private static native void onSoundCompleted(long nativePlayerPtr);

  public boolean CreatePlayer()
  {
    // If construction throws, this returns false and the callers return or skip before touching
    // m_mp.
    if(m_mp == null) {
      try {
        m_mp = new MediaPlayer();
      }
      catch (Exception e) {
        Logger.str("[E]SoundPlayer::CreatePlayer() error creating a player");
        return false;
      }
    }

    // m_mp is static and shared, so each instance attaches these listeners again before it uses
    // the player; its callbacks report the native pointer of the instance that used it last.
    m_mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer player) {
          SoundPlayer.notifyCompletion(SoundPlayer.getNativePlayerPtr(SoundPlayer.this));
        }
      });
    m_mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener; completion is reported here instead, so the native side is still
        // told the sound ended.
        public boolean onError(MediaPlayer player, int what, int extra) {
          SoundPlayer.notifyCompletion(SoundPlayer.getNativePlayerPtr(SoundPlayer.this));
          Logger.str("[E]SoundPlayer::CreatePlayer() error state");
          return true;

        }
      });

    return true;
  }

  public int GetVolume() {
    AudioManager am = (AudioManager)this.m_context.getSystemService(Context.AUDIO_SERVICE);
    if (am != null) {
      int nVolume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
      int nMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
      Logger.str("GetVolume() nVolume: " + nVolume + " nMaxVolume: " + nMaxVolume);
      if (nMaxVolume > 0) {
        // Computed in long arithmetic; for example, step 5 of 7 gives 5 * 65535 / 7 = 46810.
        return (int)(nVolume * 65535L / nMaxVolume);
      }
    }

    // Midpoint of the 0..65535 scale, used when there is no AudioManager or the stream reports a
    // maximum of 0.
    return 32767;
  }

  public boolean PlaySoundByURI(String strUri)
  {
    // Null or empty input is rejected before the shared player is created or reset.
    if ((strUri == null) || (strUri.equals("")) || !CreatePlayer()) {
      return false;
    }
    try {
      Uri uri = Uri.parse(strUri);
      // Reset puts the shared player back in its idle state, whatever it was doing, so
      // setDataSource is accepted.
      m_mp.reset();
      m_mp.setDataSource(this.m_context.getApplicationContext(), uri);
      // Synchronous prepare, so this call blocks until the source is ready to start.
      m_mp.prepare();
      m_mp.setLooping(false);
      m_mp.start();
    } catch (Exception e) {
      Logger.str("[E]SoundPlayer::PlaySoundByURI() exception " + e.getMessage());
      return false;
    }

    return true;
  }

  public boolean PlaySoundFromAssets(String strFile) {
    if ((strFile == null) || (strFile.equals("")) || !CreatePlayer()) {
      return false;
    }
    AssetFileDescriptor afd = null;
    try {
      afd = this.m_context.getResources().getAssets().openFd(strFile);
      FileDescriptor fd = afd.getFileDescriptor();
      long nOffset = afd.getStartOffset();
      long nLength = afd.getLength();
      m_mp.reset();
      m_mp.setDataSource(fd, nOffset, nLength);
      // MediaPlayer does not need the descriptor once setDataSource returns, so it is closed here.
      afd.close();
      // The stream type has to be set before prepare to take effect.
      m_mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
      m_mp.prepare();
      m_mp.setLooping(false);
      m_mp.start();
    } catch (Exception e) {
      Logger.str("[E]SoundPlayer::PlaySoundFromAssets() exception " + e.getMessage());
      try {
        // Closes the descriptor on failure if openFd succeeded.
        if (afd != null)
          afd.close();
      } catch (Exception e2) {
        Logger.str("[E]SoundPlayer::PlaySoundFromAssets() close exception " + e2.getMessage());
      }
      return false;
    }
    return true;
  }

  // The inverse of GetVolume: 0..65535 back to the notification stream's steps, to the nearest.
  public void SetVolume(int nVolume)
  {
    AudioManager am = (AudioManager)this.m_context.getSystemService(Context.AUDIO_SERVICE);
    // For example, 46810 with a maximum of 7 gives 46810 * 7 / 65535 ≈ 4.9999, which rounds to 5,
    // the step GetVolume started from; flag 0 asks for no volume UI or sound.
    if (am != null)
      am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, Math.round(nVolume * (float)am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) / 65535), 0);
  }

  public void StopPlaying() {
    // CreatePlayer guarantees m_mp exists, and stop is only called while a sound is actually
    // playing.
    if (CreatePlayer() && m_mp.isPlaying())
      m_mp.stop();
  }

  public void Vibrate(int nVibrateDuration) {
    Vibrator v = (Vibrator)this.m_context.getSystemService(Context.VIBRATOR_SERVICE);
    if (v == null) {
      return;
    }
    // The duration is in milliseconds; zero or a negative value stops any vibration in progress.
    if (nVibrateDuration > 0)
      v.vibrate(nVibrateDuration);
    else
      v.cancel();
  }

  public static long getNativePlayerPtr(SoundPlayer p) {
    return p.m_nNativePlayerPtr; }

  public static void notifyCompletion(long nNativePlayerPtr) {
    onSoundCompleted(nNativePlayerPtr);
  }

  /**
   * Static factory with the same arguments as the constructor.
   */
  public static SoundPlayer create(Context context, long nNativePlayerPtr) { return new SoundPlayer(context, nNativePlayerPtr); } 
}
