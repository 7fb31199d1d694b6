/*
 * Round-trips audio and video through the native coders, with this object as both callbacks so
 * every encoded packet, timestamp, key flag and decoded byte lands in its fields. Each test builds
 * coders under its own user ids, pushes data, checks what the callbacks gathered and deletes the
 * coders; JUnit makes a new instance for each test, so the lists start empty.
 */
package hd.hdmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hd.hdmedia.HDAudioCodecNativeHelper.HDAudioCodecType;
import hd.hdmedia.HDVideoCodecNativeHelper.HDVideoCodecType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** libhdcodec's Opus and H.264 coders through the Java helpers. */
@RunWith(RobolectricTestRunner.class)
public class HDCodecTest implements HDAudioCodecNativeHelper.audioCodecNativeCallback,
		HDVideoCodecNativeHelper.videoCodecNativeCallback {

	private final List<byte[]> packets = new ArrayList<>();
	private final List<Long> stamps = new ArrayList<>();
	private final List<Boolean> keys = new ArrayList<>();
	private final ByteArrayOutputStream decoded = new ByteArrayOutputStream();

	@Test
	public void toneComesBackAsPcmOfTheSameLengthAndLevel() {
		HDAudioCodecNativeHelper codec = HDAudioCodecNativeHelper.getInstance();
		codec.newCodecProcess(HDAudioCodecType.HD_AUDIO_CODEC_TYPE_ENCODE, 16000, "enc", "room", 32000, this, 0);
		codec.newCodecProcess(HDAudioCodecType.HD_AUDIO_CODEC_TYPE_DECODE, 16000, "dec", "room", 32000, this, 0);
		// The asserts below require this tone to be 32000 bytes, one second of 16 kHz 16-bit mono,
		// pushed as 32 chunks.
		byte[] tone = HDTestMedia.tone(16000, 8000);
		// Pushes of 1000 bytes, 31.25 ms each, are cut into 20 ms frames.
		for (int pos = 0; pos < tone.length; pos += 1000) {
			byte[] chunk = new byte[1000];
			System.arraycopy(tone, pos, chunk, 0, 1000);
			// Byte position to microseconds at 32000 bytes a second: the chunk at 1000 is stamped
			// 31250.
			codec.pushData(chunk, pos * 1000000L / 32000, "enc");
		}
		// 32000 bytes in 640-byte frames of 20 ms give 50 packets, stamped at multiples of 20000.
		assertEquals(50, packets.size());
		assertEquals(Long.valueOf(20000), stamps.get(1));
		assertEquals(Long.valueOf(980000), stamps.get(49));
		// Every packet goes to the decoder stamped 0; the decoded PCM must then match the tone's
		// length and come within 10% of its level.
		for (byte[] packet : new ArrayList<>(packets)) {
			codec.pushData(packet, 0, "dec");
		}
		byte[] pcm = decoded.toByteArray();
		assertEquals(tone.length, pcm.length);
		assertEquals(HDTestMedia.level(tone), HDTestMedia.level(pcm), 0.1 * HDTestMedia.level(tone));
		codec.delCodecProcess("enc");
		codec.delCodecProcess("dec");
	}

	@Test
	public void pictureComesBackTheRightSizeAndCloseWithKeyFramesEveryTwoSeconds() {
		HDVideoCodecNativeHelper codec = HDVideoCodecNativeHelper.getInstance();
		codec.newCodecProcess("venc", "room", HDVideoCodecType.HD_VIDEO_CODEC_TYPE_ENCODE, this);
		codec.newCodecProcess("vdec", "room", HDVideoCodecType.HD_VIDEO_CODEC_TYPE_DECODE, this);
		byte[] picture = HDTestMedia.picture(480, 360, 0);
		// Nine pictures from 0 to 2 s, 250 ms apart.
		for (long ts = 0; ts <= 2000000; ts += 250000) {
			codec.pushData(picture, ts, "venc");
		}
		assertTrue("a key frame first", keys.get(0));
		assertFalse(keys.get(1));
		assertTrue("and again at 2 s", keys.get(keys.size() - 1));
		// Only the first packet, the key frame, is decoded, giving one I420 frame of 480 x 360 x 3
		// / 2 bytes compared byte by byte with the input.
		codec.pushData(packets.get(0), 0, "vdec");
		byte[] yuv = decoded.toByteArray();
		assertEquals(480 * 360 * 3 / 2, yuv.length);
		long diff = 0;
		for (int i = 0; i < yuv.length; i++) {
			diff += Math.abs((yuv[i] & 0xff) - (picture[i] & 0xff));
		}
		assertTrue("mean difference " + diff / yuv.length, diff / yuv.length < 4);
		codec.delCodecProcess("venc");
		codec.delCodecProcess("vdec");
	}

	@Test
	public void dataForADeletedOrUnknownUserIsDropped() {
		HDAudioCodecNativeHelper audio = HDAudioCodecNativeHelper.getInstance();
		HDVideoCodecNativeHelper video = HDVideoCodecNativeHelper.getInstance();
		// A push for a user with no coder, a double delete, a push after delete and a delete of an
		// unknown video user must all pass without a callback or an exception.
		audio.pushData(new byte[640], 0, "nobody");
		audio.newCodecProcess(HDAudioCodecType.HD_AUDIO_CODEC_TYPE_ENCODE, 16000, "gone", "room", 32000, this, 0);
		audio.delCodecProcess("gone");
		audio.delCodecProcess("gone");
		audio.pushData(new byte[640], 0, "gone");
		video.newCodecProcess("gone", "room", HDVideoCodecType.HD_VIDEO_CODEC_TYPE_ENCODE, this);
		video.delCodecProcess("gone");
		video.pushData(HDTestMedia.picture(480, 360, 0), 0, "gone");
		video.delCodecProcess("nobody");
		assertTrue(packets.isEmpty());
	}

	@Override
	public void audioNativeEncodeCallback(byte[] data, long timeStamp, String userId) {
		packets.add(data);
		stamps.add(timeStamp);
	}

	@Override
	public void audioNativeDecodeCallback(byte[] data, long timeStamp, String userId) {
		decoded.write(data, 0, data.length);
	}

	@Override
	public void videoNativeEncodeCallback(byte[] h264Data, long timeStamp, boolean isKey, String userId) {
		packets.add(h264Data);
		keys.add(isKey);
	}

	@Override
	public void videoNativeDecodeCallback(byte[] yuvData, long timeStamp, String userId) {
		decoded.write(yuvData, 0, yuvData.length);
	}
}
