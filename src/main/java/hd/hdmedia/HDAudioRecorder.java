/*
 * Singleton that captures mono 16-bit microphone PCM with AudioRecord on a background thread. It
 * hands each chunk to one registered callback, with a microsecond timestamp measured from the
 * first chunk delivered. startRecord waits for the previous thread, builds the recorder when none
 * exists, can route input through Bluetooth SCO, and starts the reading loop. stopRecord clears a
 * volatile flag; the loop then exits, and the thread stops and releases the recorder.
 */
package hd.hdmedia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

public class HDAudioRecorder {

  /**
   * Static activity used to reach the audio service and to register the SCO receiver; while it is
   * null, startRecord skips SCO setup.
   */
  public static void SetMainActivity(Activity mainActivity) {
    _MainActivity = mainActivity;
  }

  private HDAudioRecorder() {
    _sampleRate = 16000;
    _isRecording = false;
    _callback = null;
  }

  public static HDAudioRecorder getInstance(int sampleRate) {
    // The new rate applies only when startRecord builds a new AudioRecord. Because each recording
    // thread releases its recorder, that is normally the next start.
    if (_HDAudioRecord._sampleRate != sampleRate) {
      _HDAudioRecord._sampleRate = sampleRate;
    }
    return _HDAudioRecord;
  }

  public void startRecord() throws Exception{

    // A start while recording is only logged and ignored.
    if (_isRecording) {
      Log.e("wz-startRecord", "_isRecording is true some thing err");
      return;
    }

    // The previous recording thread ends before the next one starts, so one thread reads.
    if (_recordThread != null) {
      _recordThread.join();
    }

    if (_recorder == null) {
      _buffSize = AudioRecord.getMinBufferSize(_sampleRate,
              AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      // Falls back to 480 bytes when getMinBufferSize returns an error code or zero.
      if (_buffSize < 1) {
        _buffSize = 480;
      }
      _recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, _sampleRate,
              AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
              _buffSize);
    }

    // With an activity set and Bluetooth SCO usable off call, SCO is restarted and the receiver
    // retries a second after each failed attempt until it reports connected, then unregisters
    // itself, or stopRecord unregisters it. The state delivered at registration and the connecting
    // state are waited out.
    if (_MainActivity != null) {
      _AudioManager = (AudioManager) _MainActivity.getSystemService(Context.AUDIO_SERVICE);
      if (_AudioManager.isBluetoothScoAvailableOffCall()) {
        _AudioManager.stopBluetoothSco();
        _AudioManager.startBluetoothSco();
        _MainActivity.registerReceiver(_scoReceiver = new BroadcastReceiver() {
          @Override public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
              _AudioManager.setBluetoothScoOn(true);
              _AudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
              _MainActivity.unregisterReceiver(this);
              _scoReceiver = null;
            } else if (state != AudioManager.SCO_AUDIO_STATE_CONNECTING && !isInitialStickyBroadcast()) {
              try {
                Thread.sleep(1000);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
              _AudioManager.stopBluetoothSco();
              _AudioManager.startBluetoothSco();
            }
          }
        }, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
      }
    }

    // Reset so the first chunk of this recording, not of an earlier one, becomes time zero.
    startTime = -1;

    _recorder.startRecording();

    _isRecording = true;
    _recordThread = new Thread(new Runnable() {

      @Override
      public void run() {
        byte[] buffer = new byte[_buffSize];

        Log.d("wz-audiorecord", "real record~~");

        while (_isRecording) {
          int bufferReadResult = _recorder.read(buffer, 0, buffer.length);

          // A read of zero bytes simply loops again. Only the two error codes below end the loop,
          // after they are reported to HDRoomStatusHelper.
          if (bufferReadResult > 0) {

            if (_callback != null) {
              long nowTime = System.currentTimeMillis();
              if (startTime < 0) startTime = nowTime;
              nowTime -= startTime;
              // Example: a chunk read 20 ms after the first one gets 20 * 1000 = 20000 µs.
              nowTime = nowTime * 1000; //ms to us
              // The same buffer array is refilled on the next read, so a callback that keeps the
              // data must copy the first bufferReadResult bytes.
              _callback.audioRecordDataCallback(buffer,bufferReadResult,nowTime);
            }
          } else {
            if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION ||
                bufferReadResult == AudioRecord.ERROR_BAD_VALUE) {
              Log.d("wz", "result is < 0");
              HDRoomStatusHelper.getInstance().audioRecordErr(bufferReadResult);
              break;
            }
          }
        }
        // The recorder is released and dropped after stopping, so the next start creates a new one.
        _recorder.stop();
        _recorder.release();
        _recorder = null;
      }
    });
    _recordThread.start();
  }

  public void stopRecord() {
    // Clearing the flag lets the loop exit after its current read; this method does not wait for
    // the thread, and the next startRecord joins it instead.
    _recLock.lock();
    _isRecording = false;
    if (_scoReceiver != null) {
      _MainActivity.unregisterReceiver(_scoReceiver);
      _scoReceiver = null;
    }
    _recLock.unlock();
  }

  public void addListener(HDAudioRecordDataCallback callback) {
    // Only one listener is held; adding another replaces the previous one.
    _callback = callback;
  }


  public interface HDAudioRecordDataCallback {
    void audioRecordDataCallback(byte[] audioData, int dataLength, long timeStamp);
  }

  private static final HDAudioRecorder _HDAudioRecord = new HDAudioRecorder();

  private AudioRecord _recorder;
  private Thread _recordThread;
  private int _sampleRate;
  private int _buffSize;
  /**
   * Volatile so the reading thread sees the false written by stopRecord.
   */
  private volatile boolean _isRecording;
  private HDAudioRecordDataCallback _callback;
  private final ReentrantLock _recLock = new ReentrantLock();

  private long startTime;

  private static Activity _MainActivity = null;
  private AudioManager _AudioManager = null;
  private BroadcastReceiver _scoReceiver = null;
}
