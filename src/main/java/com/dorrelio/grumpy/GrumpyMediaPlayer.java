/*
 * Wraps one MediaPlayer that is replaced whenever a source is set. setAssetSource and
 * setFileSource release the old player, build and synchronously prepare a new one and return
 * whether it worked; play, pause, resume, stop and setVolume then act on it. A completion listener
 * sets m_completed, and isPlaying reports its negation. Every method catches any Throwable and
 * logs it, so callers see failure only as a false return or no effect.
 */
package com.dorrelio.grumpy;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;

public class GrumpyMediaPlayer
{
  private final static String TAG = "GrumpyMediaPlayer";
  private Context m_context;
  private MediaPlayer m_player;
  /**
   * Cleared on each new source and each play; a looping player never reaches completion, so it
   * stays false.
   */
  private boolean m_completed;

  GrumpyMediaPlayer(Context context)
  {
    m_context = context;
  }

  boolean setAssetSource(String path)
  {
    try
    {
      // Releasing any earlier player first keeps at most one native player held.
      release();

      m_player = new MediaPlayer();
      m_completed = false;
      m_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { @Override public void onCompletion(MediaPlayer mp) { m_completed = true; } });

      AssetFileDescriptor afd = m_context.getAssets().openFd(path);
      if (afd != null)
      {
        // The descriptor's offset and length pick the asset's bytes inside the APK; openFd works
        // only for assets stored uncompressed.
        m_player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        // prepare blocks the calling thread until the source is ready.
        m_player.prepare();

        return true;
      }
      else
      {
        Log.e(TAG, "setAssetSource( " + path + "): asset not found");
      }
    }
    catch (Throwable t)
    {
      Log.e(TAG, "error in setAssetSource( " + path + "): " + t.toString());
    }

    return false;
  }

  boolean setFileSource(String path)
  {
    try
    {
      release();

      m_player = new MediaPlayer();
      m_completed = false;
      m_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { @Override public void onCompletion(MediaPlayer mp) { m_completed = true; } });

      File f = new File(path);
      if (f.exists())
      {
        // The player keeps its own copy of the descriptor, so the stream is closed after setDataSource.
        FileInputStream in = new FileInputStream(f);
        m_player.setDataSource(in.getFD());
        in.close();
        m_player.prepare();
        return true;
      }
      else
      {
        Log.e(TAG, "setFileSource( " + path + "): asset not found");
      }
    }
    catch (Throwable t)
    {
      Log.e(TAG, "error in setFileSource( " + path + "): " + t.toString());
    }

    return false;
  }

  void play(boolean loop)
  {
    try
    {
      // Clearing the flag first makes isPlaying true again as soon as a finished clip restarts.
      m_completed = false;
      m_player.setLooping(loop);
      m_player.start();
    }
    catch (Throwable t)
    {
      Log.e(TAG, "error in play: " + t.toString());
    }
  }

  void stop()
  {
    try
    {
      if (m_player != null)
      {
        // A stopped MediaPlayer must be prepared again before it can start; here only the
        // set*Source methods call prepare.
        m_player.stop();
      }
    }
    catch (Throwable t)
    {
      Log.e(TAG, "error in stop: " + t.toString());
    }
  }

  void pause()
  {
    try
    {
      if (m_player != null)
      {
        m_player.pause();
      }
    }
    catch (Throwable t)
    {
      Log.e(TAG, "error in pause: " + t.toString());
    }
  }

  void resume()
  {
    try
    {
      if (m_player != null)
      {
        // Continues from the paused position and leaves m_completed as it was.
        m_player.start();
      }
    }
    catch (Throwable t)
    {
      Log.e(TAG, "error in resume: " + t.toString());
    }
  }

  void release()
  {
    try
    {
      if (m_player != null) m_player.release();
      // Clearing the field turns later stop, pause, resume and setVolume calls into no-ops until a
      // new source is set.
      m_player = null;
    }
    catch (Throwable t)
    {
      Log.e(TAG, "error in release: " + t.toString());
    }
  }

  void setVolume(float left, float right)
  {
    try
    {
      // Each channel's volume is a scalar from 0.0 to 1.0.
      if (m_player != null) m_player.setVolume(left, right);
    }
    catch (Throwable t)
    {
      Log.e(TAG, "error in setVolume: " + t.toString());
    }
  }

  boolean isPlaying()
  {
    // True from the moment a source is set until playback reaches its end, whether or not play was
    // called.
    return !m_completed;
  }
}
