package hd.hdmedia;

/**
 * Opus coders, one for each user id, in libhdcodec. Encoded packets and decoded PCM come back
 * through the callback on the pushing thread.
 */
class HDAudioCodecNativeHelper {

	public enum HDAudioCodecType {
		HD_AUDIO_CODEC_TYPE_ENCODE,
		HD_AUDIO_CODEC_TYPE_DECODE
	}

	public interface audioCodecNativeCallback {
		void audioNativeEncodeCallback(byte[] data, long timeStamp, String userId);

		void audioNativeDecodeCallback(byte[] data, long timeStamp, String userId);
	}

	private static final HDAudioCodecNativeHelper _audioCodecHelper = new HDAudioCodecNativeHelper();

	private HDAudioCodecNativeHelper() {
		// Runs once, when the class creates its single instance. Both codec helpers load the same
		// library.
		System.loadLibrary("hdcodec");
	}

	public static HDAudioCodecNativeHelper getInstance() {
		return _audioCodecHelper;
	}

	/**
	 * A second call for the same user replaces its coder; haveVideo tells the network whether the
	 * sender records video too.
	 */
	public void newCodecProcess(HDAudioCodecType type, int sampleRate, String userId, String roomId,
			int bitRate, audioCodecNativeCallback callback, int haveVideo) {
		// The native side takes the enum's ordinal, so ENCODE must stay 0 and DECODE 1.
		newCodecNative(type.ordinal(), sampleRate, userId, bitRate, callback, haveVideo);
	}

	private native void newCodecNative(int type, int sampleRate, String userId, int bitRate,
			audioCodecNativeCallback callback, int haveVideo);

	public native void delCodecProcess(String userId);

	public native void pushData(byte[] data, long timeStamp, String userId);
}
