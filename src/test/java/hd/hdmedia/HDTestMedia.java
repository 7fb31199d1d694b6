package hd.hdmedia;

import org.robolectric.shadows.ShadowAudioRecord;

/** Test pictures and tones, and a microphone that plays a tone at real-time pace. */
class HDTestMedia {

	/** Robolectric's microphone: 16000 Hz of 16-bit PCM, a tone, or noise where noise is set. */
	static ShadowAudioRecord.AudioRecordSource microphone(boolean noise) {
		return new ShadowAudioRecord.AudioRecordSource() {
			// pos carries over between reads, so the tone continues without a jump.
			private final byte[] tone = tone(16000, 8000);
			private int pos;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				for (int i = 0; i < size; i++, pos = (pos + 1) % tone.length) {
					data[offset + i] = noise ? (byte) (Math.random() * 256) : tone[pos];
				}
				try {
					// 16000 Hz of 2-byte samples is 32 bytes per millisecond, so a 3200-byte read
					// takes 100 ms.
					Thread.sleep(size / 32);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		};
	}

	/** One second of a 440 Hz tone as 16-bit mono PCM. */
	static byte[] tone(int sampleRate, int amplitude) {
		byte[] pcm = new byte[sampleRate * 2];
		for (int i = 0; i < sampleRate; i++) {
			short s = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / sampleRate));
			// Little-endian, low byte first.
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		return pcm;
	}

	/** RMS of 16-bit PCM. */
	static double level(byte[] pcm) {
		double sum = 0;
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			int s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
			sum += (double) s * s;
		}
		// Empty PCM gives 0/0, which is NaN.
		return Math.sqrt(sum / (pcm.length / 2));
	}

	/** A smooth I420 picture (or NV21, whose planes are as long), shifted by offset. */
	static byte[] picture(int width, int height, int offset) {
		byte[] yuv = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				yuv[y * width + x] = (byte) (16 + (x + y + offset) % 200);
			}
		}
		// The chroma bytes vary only with i % width.
		for (int i = width * height; i < yuv.length; i++) {
			yuv[i] = (byte) (128 + (i % width) / 8);
		}
		return yuv;
	}
}
