package hd.hdmedia;

/**
 * H.264 coders, one for each user id, in libhdcodec. Encoded packets and decoded I420 frames come
 * back through the callback on the pushing thread.
 */
class HDVideoCodecNativeHelper {

	public enum HDVideoCodecType {
		HD_VIDEO_CODEC_TYPE_ENCODE,
		HD_VIDEO_CODEC_TYPE_DECODE
	}

	public interface videoCodecNativeCallback {
		void videoNativeEncodeCallback(byte[] h264Data, long timeStamp, boolean isKey, String userId);

		void videoNativeDecodeCallback(byte[] yuvData, long timeStamp, String userId);
	}

	private static final HDVideoCodecNativeHelper _videoCodecHelper = new HDVideoCodecNativeHelper();

	private HDVideoCodecNativeHelper() {
		// Runs once, when the class creates its single instance; the audio helper loads the same
		// library.
		System.loadLibrary("hdcodec");
	}

	public static HDVideoCodecNativeHelper getInstance() {
		return _videoCodecHelper;
	}

	/**
	 * The encoder takes the module's frame size and bit rate; a second call for the same user
	 * replaces its coder.
	 */
	public void newCodecProcess(String userId, String roomId, HDVideoCodecType type,
			videoCodecNativeCallback callback) {
		HDMediaModule module = HDMediaModule.getInstance();
		// Frame size and bit rate are passed by value when the coder is made, so later changes
		// reach only coders made afterwards. The type goes as its ordinal: ENCODE 0, DECODE 1.
		newCodecNative(type.ordinal(), userId, module._videoWidth, module._videoHeight,
				module._videoBitRate, callback);
	}

	private native void newCodecNative(int type, String userId, int width, int height, int bitRate,
			videoCodecNativeCallback callback);

	public native void delCodecProcess(String userId);

	public native void pushData(byte[] data, long timeStamp, String userId);
}
