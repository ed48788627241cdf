package com.belsavex.soundplayer;

import android.media.AudioManager;
import android.media.MediaPlayer;

public final class AudioPlayer
{
  private MediaPlayer mp = new MediaPlayer();
  private String file;
  private Integer pos;
  private boolean valid = true;

  public final int getDuration()
  {
    if(this.valid)
      return this.mp.getDuration();
    return 0;
  }

  public final int getPos()
  {
    if(this.valid)
      return this.mp.getCurrentPosition();
    return 0;
  }

  public final void pause()
  {
    if(this.valid)
      this.mp.pause();
  }

  public final void play()
  {
    if(this.valid)
      this.mp.start();
  }

  // Restores the player released by release() at the saved file and position.
  public final void recreate()
  {
    if((this.file != null) && (this.pos != null))
    {
      this.mp = new MediaPlayer();
      // The new player is usable, so setFileName loads into it, and whether that succeeds decides
      // validity.
      this.valid = true;
      setFileName(this.file);
      setPos(this.pos);
      // Cleared so a later recreate() without another release() does nothing.
      this.pos = null;
    }
  }

  public final void release()
  {
    if(this.valid)
    {
      // Saves the position before releasing, so recreate() can seek back to it after a new player
      // is built.
      this.pos = getPos();
      this.valid = false;
      this.mp.release();
    }
  }

  public final void setFileName(String file)
  {
    // A released player cannot be reused, so a new one is built before reset.
    if(!this.valid)
      this.mp = new MediaPlayer();
    try
    {
      this.file = file;
      this.mp.reset();
      this.mp.setDataSource(file);
      this.mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
      this.mp.prepare();
      this.mp.setLooping(false);
      // Set only after prepare succeeds; if any step throws, the exception is printed and the
      // player, which cannot play, is released.
      this.valid = true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      this.mp.release();
      this.valid = false;
    }
  }

  public final void setPos(int position)
  {
    if(this.valid)
      this.mp.seekTo(position);
  }
}
