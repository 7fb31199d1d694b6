/*
 * Plays one mono 16-bit PCM stream through a streaming AudioTrack, fed from an HDAudioBuffer that
 * callers fill through pushData. startPlay builds the track and a one-thread scheduler that calls
 * run() at a fixed period equal to the play time of one minimum-size chunk. Each tick pops that
 * many bytes and writes them, or writes a silent chunk when the buffer has none. stopPlay shuts
 * the scheduler down before it stops and releases the track.
 */
package hd.hdmedia;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class HDAudioElement implements Runnable {

  public HDAudioElement(int sampleRate, float playLatency, float maxLatency) {
    audioBuffer = new HDAudioBuffer(sampleRate, playLatency, maxLatency);
    minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
    // If getMinBufferSize reports an error or a non-positive size, 1280 bytes is used instead;
    // this size also sets the silence buffer and the tick period.
    if (minBufferSize == AudioTrack.ERROR_BAD_VALUE ||
        minBufferSize == AudioTrack.ERROR ||
        minBufferSize <= 0) {
      Log.d("wz-audio", "minbuffersize get err :" + minBufferSize);
      minBufferSize = 1280;
    }

    _sampleRate = sampleRate;

    scheduler = null;

    isPlaying = false;

    zeroBuffer = new byte[minBufferSize];

  }

  public void startPlay() throws Exception{
    // A second start while playing does nothing; a track left from an earlier run is released
    // before a new one is built.
    if (isPlaying) return;

    if (audioTrack != null) {
      audioTrack.release();
      audioTrack = null;
    }

    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, _sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
    Log.d("wz", "after new_+_+_+_+_+_+_+_+_+_+_+_+");
    isPlaying = true;

    audioTrack.play();

    // The scheduler is created only when absent, and stopPlay nulls it, so each start after a stop
    // schedules again. Example: 1280 bytes at 16000 Hz gives 500 * 1280 / 16000 = 40 ms per tick.
    if (scheduler == null) {
      scheduler = Executors.newScheduledThreadPool(1);
      // 16-bit mono: period in ms = bytes / 2 samples * 1000 / sampleRate
      scheduler.scheduleAtFixedRate(this, 0, (500 * minBufferSize / _sampleRate), TimeUnit.MILLISECONDS);
    }
  }

  public void stopPlay() {
    if (scheduler != null) {
      if (!scheduler.isShutdown()) scheduler.shutdown();
      scheduler = null;
    }

    if (isPlaying) {
      isPlaying = false;
      if (audioTrack != null) {
        audioTrack.stop();
        audioTrack.release();
        audioTrack = null;
      }
    }

  }

  public void pushData(byte[] data) {
    audioBuffer.pushData(data);
  }

  protected int getBufferTime() {
      return audioBuffer.getBufferTime();
  }

  protected float getCurrentVolume() {
      return audioBuffer.getCurrentVolume();
  }

  private AudioTrack audioTrack;
  private HDAudioBuffer audioBuffer;

  private ScheduledExecutorService scheduler;
  private int _sampleRate;
  private int minBufferSize;

  private byte[] zeroBuffer;

  private boolean isPlaying;

  @Override
  public void run() {
    // A null result means no chunk was ready, so the else branch writes zeroBuffer, a silent chunk
    // of the same length.
    byte[] buffer = audioBuffer.popData(this.minBufferSize);
    if (buffer != null) {
      int writeReturn = audioTrack.write(buffer, 0, buffer.length);
      // A short or negative write count is only logged; the tick carries on.
      if (writeReturn != buffer.length) {
        Log.d("wz- write err", "err code is " + writeReturn);
      }
    } else {
      audioTrack.write(zeroBuffer, 0, minBufferSize);
    }
  }
}
