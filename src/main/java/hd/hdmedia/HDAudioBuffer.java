package hd.hdmedia;

/**
 * Audio-only playback buffer: the audio half of HDVideoBuffer, with its gate and its lock.
 */
class HDAudioBuffer extends HDVideoBuffer {

	public HDAudioBuffer(int sampleRate, float playLatency, float maxLatency) {
		super(sampleRate, playLatency, maxLatency, false);
	}

	/**
	 * Audio alone has nothing to match timestamps against, so 0 is pushed.
	 */
	public void pushData(byte[] data) {
		pushAudio(data, 0);
	}

	public byte[] popData(int length) {
		return popAudio(length);
	}

	/**
	 * The queued sample count of 16-bit mono PCM.
	 */
	public int getBufferTime() {
		// Two bytes a sample: 602 queued bytes give 301.
		return (int) (getAudioBufferTime() / 2);
	}
}
