/*
 * Drives a MediaPlayer for a cinematic's audio, starting playback only when the caller reports the
 * picture ready and unpaused. sync() may be called from any thread. It stores the wanted state in
 * volatile fields and posts apply() to the main looper, where all player calls run. While playing,
 * a 16 ms poll publishes the playback position, which never moves backwards. Timeouts for
 * preparing the audio and for waiting on the picture, player errors and runtime exceptions all go
 * through fail(). fail() records a message that positionMs() rethrows and then releases the
 * player.
 */
package org.welvitec.androidtest;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/** Plays an imported cinematic's audio track in step with its picture. */
final class CinematicAudio144 implements AutoCloseable {
  /**
   * Every player call and timer runs on the main looper, so the non-volatile flags are only
   * touched from that thread.
   */
  private final Handler handler =
      new Handler(Looper.getMainLooper());
  private MediaPlayer player;
  private volatile boolean paused = true;
  private volatile boolean videoReady;
  private volatile float gain;
  private volatile boolean closed;
  private volatile boolean completed;
  private boolean prepared;
  private boolean playing;
  private boolean waitingForPicture;
  private volatile int position;
  private volatile String failure;
  private final File file;

  /**
   * Fires 30 seconds after prepareAsync unless the prepared listener cancels it first.
   */
  private final Runnable prepareTimeout = () -> {
    if (closed || prepared || player == null) {
      return;
    }
    fail(new IllegalStateException(
        "Timed out preparing cinematic audio"));
  };
  /**
   * Armed by apply() when playback is wanted but the picture is not ready. It fails only if that
   * state still holds after 30 seconds.
   */
  private final Runnable pictureTimeout = () -> {
    waitingForPicture = false;
    if (closed || !prepared || paused || videoReady) {
      return;
    }
    fail(new IllegalStateException(
        "Timed out decoding cinematic picture"));
  };
  /**
   * Reschedules itself only while playing. Completion, pause, close and release all remove it.
   */
  private final Runnable poll = new Runnable() {
    @Override public void run() {
      if (closed || !prepared || completed || player == null) {
        return;
      }
      try {
        // Math.max keeps the reported position monotonic even if the player reports a slightly
        // earlier time.
        position = Math.max(position, player.getCurrentPosition());
        if (playing) {
          handler.postDelayed(this, 16L);
        }
      } catch (RuntimeException ex) {
        fail(ex);
      }
    }
  };

  CinematicAudio144(File file) {
    this.file = file;
    // Opening is posted rather than done inline so that the player is created on the main looper
    // thread.
    handler.post(this::open);
  }

  private void open() {
    if (closed) {
      return;
    }
    try {
      player = new MediaPlayer();
      player.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_GAME)
          .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
          .build());
      player.setLooping(false);
      // Starts silent. apply() sets the real gain once the player is prepared.
      player.setVolume(0.0f, 0.0f);
      player.setOnPreparedListener(mediaPlayer -> {
        // Ignores callbacks from a player that has since been released or replaced.
        if (closed || mediaPlayer != player) {
          return;
        }
        handler.removeCallbacks(prepareTimeout);
        prepared = true;
        apply();
      });
      player.setOnCompletionListener(mediaPlayer -> {
        if (closed || mediaPlayer != player) {
          return;
        }
        completed = true;
        playing = false;
        handler.removeCallbacks(poll);
      });
      player.setOnErrorListener((mediaPlayer, error, extra) -> {
        if (!closed && mediaPlayer == player) {
          fail(new IllegalStateException(
              "Cinematic audio " + error + "/" + extra));
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
      });
      player.setDataSource(file.getAbsolutePath());
      player.prepareAsync();
      handler.postDelayed(prepareTimeout, 30_000L);
    } catch (Exception ex) {
      fail(ex);
    }
  }

  void sync(boolean split_paused, float split_volume,
      boolean video_ready) {
    // NaN and infinities become 0. Other values are clamped to 0..1, so 1.5 becomes 1.0 and -0.2
    // becomes 0.
    final float clamped = Float.isFinite(split_volume)
        ? Math.max(0.0f, Math.min(1.0f, split_volume))
        : 0.0f;
    // Skips posting when nothing changed, because this may be called every frame.
    if (closed
        || paused == split_paused && gain == clamped
            && videoReady == video_ready) {
      return;
    }
    paused = split_paused;
    gain = clamped;
    videoReady = video_ready;
    handler.post(this::apply);
  }

  private void apply() {
    if (closed || !prepared || completed || player == null) {
      return;
    }
    try {
      // Cancels the picture wait once paused or once the video is ready. Otherwise it arms the
      // wait at most once.
      if (paused || videoReady) {
        handler.removeCallbacks(pictureTimeout);
        waitingForPicture = false;
      } else if (!waitingForPicture) {
        waitingForPicture = true;
        handler.postDelayed(pictureTimeout, 30_000L);
      }
      player.setVolume(gain, gain);
      // Audio plays only when unpaused and the picture is ready. The early return avoids redundant
      // start or pause calls.
      final boolean target = !paused && videoReady;
      if (playing == target) {
        return;
      }
      if (target) {
        player.start();
        playing = true;
        handler.removeCallbacks(poll);
        // Runs one poll immediately so the position updates without waiting 16 ms.
        poll.run();
      } else {
        player.pause();
        playing = false;
        position = Math.max(position, player.getCurrentPosition());
        handler.removeCallbacks(poll);
      }
    } catch (RuntimeException ex) {
      fail(ex);
    }
  }

  /**
   * Rethrows a recorded failure on the caller's thread. Otherwise it returns the last polled
   * position in milliseconds.
   */
  int positionMs() {
    final String error = failure;
    if (error != null) {
      throw new IllegalStateException(error);
    }
    return position;
  }

  boolean completed() {
    return completed;
  }

  private void fail(Exception ex) {
    failure = "Could not play imported cinematic: "
        + ex.getMessage();
    release();
  }

  private void release() {
    handler.removeCallbacks(poll);
    handler.removeCallbacks(prepareTimeout);
    handler.removeCallbacks(pictureTimeout);
    waitingForPicture = false;
    MediaPlayer old = player;
    player = null;
    playing = false;
    prepared = false;
    if (old != null) {
      try {
        old.release();
      } catch (RuntimeException ignored) {
      }
    }
  }

  @Override public void close() {
    if (closed) {
      return;
    }
    closed = true;
    // Drops every pending callback, including queued apply() and timeouts, then releases the
    // player on the looper thread.
    handler.removeCallbacksAndMessages(null);
    handler.post(this::release);
  }
}
