/*
 * Singleton that reports room events to one listener and feeds metric points to native code.
 * startSendLoop runs run() at once and then 10 seconds after each run ends, on a one-thread
 * scheduler, asking the module to gather all status; it also starts native metric sending to the
 * given host. stopSendLoop shuts the scheduler down and stops the native side. setStatusPoints
 * builds one JSON point and passes its text to native addPoint.
 */
package hd.hdmedia;

import android.media.AudioRecord;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

class HDRoomStatusHelper implements Runnable{

  private HDRoomStatusHelper() {
    System.loadLibrary("hdcodec");
    _roomStatusListener = null;

    _roomId = null;

    _userId = null;
    // After stopSendLoop shuts the executor down, the next startSendLoop creates a new one.
    scheduler = Executors.newScheduledThreadPool(1);
  }



  public static HDRoomStatusHelper getInstance() {
    return _roomStatusHelper;
  }

  public void setListener(HDMediaModule.HDRoomStatusListener CallBack) {
    _roomStatusListener = CallBack;
  }

  public void startSendLoop(String serverHost) {
    if (scheduler.isShutdown()) {
      scheduler = Executors.newScheduledThreadPool(1);
    }
    // Each call adds another schedule, so two starts without a stop run the status poll twice per
    // period.
    scheduler.scheduleWithFixedDelay(this, 0, 10, TimeUnit.SECONDS);
    startMetric(serverHost);
  }

  public void stopSendLoop() {
    // shutdown lets a poll already running finish but starts no further ones.
    scheduler.shutdown();
    stopMetric();
  }

  public void setStatusPoints(String metric, float value, String my_user_id, String play_user_id, String room_id, String app_id) {
    JSONObject oneInfo = new JSONObject();
    JSONObject tagsInfo = new JSONObject();
    String uuid = HDUuidHelper.getInstance().getUuidString();
    Log.d("wz_statics-uuid", "uuid==" + uuid);
    // put throws for a NaN or infinite value. Example: value NaN leaves uuid, metric and timestamp
    // set but no value or tags, and that partial point is still passed to addPoint.
    try {
      oneInfo.put("uuid", uuid);
      oneInfo.put("metric", metric);
      oneInfo.put("timestamp", System.currentTimeMillis());
      oneInfo.put("value", value);
      tagsInfo.put("room_id", room_id);
      tagsInfo.put("my_user_id", my_user_id);
      tagsInfo.put("play_user_id", play_user_id);
      tagsInfo.put("app_id", app_id);
      oneInfo.put("tags", tagsInfo);
    } catch (JSONException e) {
      Log.d("wz-errr0090009000900", e.toString());
    }

    addPoint(oneInfo.toString());
  }

  @Override
  public void run() {
    HDMediaModule.getInstance().getAllStatus();
  }

  /**
   * These ids label the events below; they stay null until this is called.
   */
  protected void setRoomAndUser(String roomId, String userId) {
    _roomId = roomId;
    _userId = userId;
  }

  /**
   * The event carries the id of the user whose frame was drawn, not the local one.
   */
  protected void drawFirstFrame(String userId) {
    HDMediaModule.HDEvent currentEvent = HDMediaModule.HDEvent.HD_EVENT_FIRST_VIDEO_FRAME;

    if (_roomStatusListener != null) {
      _roomStatusListener.roomStatusChanged(_roomId, userId, true, true, currentEvent);
    }
  }

  protected void audioRecordErr(int res) {
    HDMediaModule.HDEvent currentEvent = null;
    // Maps the two AudioRecord error codes to their events; any other code is reported as an
    // unknown error.
    switch (res) {
      case AudioRecord.ERROR_BAD_VALUE:
        currentEvent = HDMediaModule.HDEvent.HD_EVENT_AUDIO_RECORD_ERROR_BAD_VALUE;
        break;
      case AudioRecord.ERROR_INVALID_OPERATION:
        currentEvent = HDMediaModule.HDEvent.HD_EVENT_AUDIO_RECORD_ERROR_INVALID_OPERATION;
        break;
      default:
        currentEvent = HDMediaModule.HDEvent.HD_EVENT_UNKNOWN_ERROR;
    }

    if (_roomStatusListener != null) {
      // Reported with the stored room and user ids and both flags false.
      _roomStatusListener.roomStatusChanged(_roomId, _userId, false, false, currentEvent);
    }
  }

  private native void addPoint(String jsonInfo);

  private native void startMetric(String serverHost);

  private native void stopMetric();

  private static final HDRoomStatusHelper _roomStatusHelper = new HDRoomStatusHelper();

  private HDMediaModule.HDRoomStatusListener _roomStatusListener;

  private ScheduledExecutorService scheduler;

  private String _roomId;
  private String _userId;
}
