/*
 * Singleton that links capture, codecs and the network. Local recorder PCM and camera YUV go to
 * the native encoder helpers, tagged with the local user id, and the encoded results leave through
 * the native pushAudio and pushVideo. Incoming network audio and video are decoded only for users
 * present in the module's stream map. Decoded output is handed to that user's HDStreamElement,
 * which routes it by its play state.
 */
package hd.hdmedia;

class HDNetHelper implements HDAudioCodecNativeHelper.audioCodecNativeCallback,
                             HDVideoCodecNativeHelper.videoCodecNativeCallback,
                             HDAudioRecorder.HDAudioRecordDataCallback,
                             HDVideoRecorder.HDVideoRecordDataCallback {

  public static HDNetHelper getInstance() {
    return _hdNetHelper;
  }

  private HDNetHelper() {
    // The libraries load when the singleton is built during class initialisation. A load failure
    // therefore surfaces on the first use of the class, as an ExceptionInInitializerError.
    System.loadLibrary("openh264");
    System.loadLibrary("opustool");
    System.loadLibrary("hdcodec");

    recordStatus = 0;
    lastAudioTime = 0;
    lastVideoTime = 0;
  }

  protected void resetStatus(){
    recordStatus = 0;
    lastVideoTime = 0;
    lastAudioTime = 0;
  }

  protected void setUserMediaCodec(int colorFormat) {
  }

  protected void delUserMediaCodec() {
  }

  protected void onNetVideo(byte[] data, long timestamp, String userId) {
      if (HDMediaModule.getInstance()._streamMap.containsKey(userId)) {
          HDVideoCodecNativeHelper.getInstance().pushData(data, timestamp, userId);
      }
  }
	protected void onNetAudio(byte[] data, long timestamp, String userId, boolean haveVideo) {
		if (HDMediaModule.getInstance()._streamMap.containsKey(userId)) {
      // Audio for a stream that is not playing is dropped before decoding; video in onNetVideo is
      // decoded whatever the stream's state.
      if (HDMediaModule.getInstance()._streamMap.get(userId).getCurrentStatus() == HDStreamElement.HDStreamStatus.HD_STREAM_STATUS_NOTPLAY) return;
      HDAudioCodecNativeHelper.getInstance().pushData(data,timestamp,userId);
		}
	}

  /**
   * The ids are stored here for tagging locally recorded data and are also passed to native code.
   */
  protected void setSelf(String myId, String roomId) {
    _userId = myId;
    _roomId = roomId;
    setSelfNative(myId, roomId);
  }

  protected void setMyId(String Id) {
    _userId = Id;
    setMyIdNative(Id);
  }

  public native void initNativeNet();

  public native void setSelfNative(String myId, String roomId);

  public native void setMyIdNative(String Id);

  public native void pushAudio(byte[] data);

  public native void pushVideo(byte[] data, boolean isKey);

  public native void changeRoom(String id);

  @Override
  public void audioNativeEncodeCallback(byte[] data, long timeStamp, String userId) {
    // Only the encoded bytes go out; the timestamp and user id are not passed on.
    pushAudio(data);
  }

  @Override
  public void audioNativeDecodeCallback(byte[] data, long timeStamp, String userId) {
    // Decoded output for a user no longer in the stream map is discarded.
    if (HDMediaModule.getInstance()._streamMap.containsKey(userId)) {
      HDMediaModule.getInstance()._streamMap.get(userId).putAudio(data,timeStamp);
    }
  }

  @Override
  public void videoNativeDecodeCallback(byte[] yuvData, long timeStamp, String userId) {
    if (HDMediaModule.getInstance()._streamMap.containsKey(userId)) {
      HDMediaModule.getInstance()._streamMap.get(userId).putVideo(yuvData, timeStamp);
    }
  }

  @Override
  public void videoNativeEncodeCallback(byte[] h264Data, long timeStamp, boolean isKey, String userId) {
    pushVideo(h264Data, isKey);
  }

  @Override
  public void audioRecordDataCallback(byte[] audioData, int dataLength, long timeStamp) {
      // audio data copy
      byte[] realData = new byte[dataLength];
      // The recorder reuses its buffer, and a read can fill less than all of it. Copying exactly
      // dataLength bytes gives the encoder its own array, sized to the chunk.
      System.arraycopy(audioData, 0, realData, 0, dataLength);
      HDAudioCodecNativeHelper.getInstance().pushData(realData, timeStamp, _userId);
  }

  @Override
  public void videoRecordDataCallback(byte[] yuvData, long timeStamp) {
      // The YUV array is passed on without a copy.
      HDVideoCodecNativeHelper.getInstance().pushData(yuvData, timeStamp, _userId);
  }

	private int recordStatus;

	private long lastAudioTime;
	private long lastVideoTime;

  private static final HDNetHelper _hdNetHelper = new HDNetHelper();

  private String _roomId;
  private String _userId;
}
