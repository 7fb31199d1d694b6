/*
 * Checks HDAudioBuffer and HDVideoBuffer directly: the audio play-latency gate, splitting of
 * queued chunks, the video frame cap, and how video waits on audio timestamps unless the buffer is
 * video-only.
 */
package hd.hdmedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The rules that the playback buffers carry. */
public class HDBufferTest {

	@Test
	public void audioGateOpensPastPlayLatencyAndClosesWhenAPopCannotBeFilled() {
		// 1000 Hz at 1 s: the gate needs more than 1000 bytes.
		HDAudioBuffer buffer = new HDAudioBuffer(1000, 1f, 2f);
		buffer.pushData(new byte[1000]);
		assertNull(buffer.popData(400));
		// 1002 bytes now pass the gate; after the pop below 602 remain, which getBufferTime
		// reports as 301 samples.
		buffer.pushData(new byte[2]);
		assertEquals(400, buffer.popData(400).length);
		assertEquals(301, buffer.getBufferTime());
		assertEquals(400, buffer.popData(400).length);
		assertNull("202 bytes left cannot fill 400", buffer.popData(400));
		buffer.pushData(new byte[300]);
		assertNull("once closed, the gate waits for play latency again", buffer.popData(400));
	}

	@Test
	public void popSplitsAChunkAndKeepsItsRest() {
		// Rate 1 at 1 s of latency means the gate needs more than 1 byte, so six bytes open it at
		// once.
		HDAudioBuffer buffer = new HDAudioBuffer(1, 1f, 2f);
		buffer.pushData(new byte[] {1, 2, 3, 4, 5, 6});
		assertArrayEquals(new byte[] {1, 2, 3, 4}, buffer.popData(4));
		// The next pop spans the end of the first chunk and the start of this one.
		buffer.pushData(new byte[] {7, 8});
		assertArrayEquals(new byte[] {5, 6, 7, 8}, buffer.popData(4));
	}

	@Test
	public void videoIsCappedAt81FramesAndReleasedPast70WithoutAudio() {
		HDVideoBuffer buffer = new HDVideoBuffer(16000, 0.5f, 3f, false);
		for (int i = 0; i < 70; i++) {
			// Frame i is stamped i.
			buffer.pushVideo(new byte[] {(byte) i}, i);
		}
		assertNull("70 frames wait for audio", buffer.popVideo());
		for (int i = 70; i < 90; i++) {
			buffer.pushVideo(new byte[] {(byte) i}, i);
		}
		assertEquals(81, buffer.getVideoFramesCount());
		// The earliest frame is still at the head, so the pushes past 81 did not push it out.
		assertArrayEquals(new byte[] {0}, buffer.popVideo());
	}

	@Test
	public void videoWaitsUntilItIsBehindTheHeadAudio() {
		HDVideoBuffer buffer = new HDVideoBuffer(1, 1f, 3f, false);
		buffer.pushAudio(new byte[4], 200);
		buffer.pushVideo(new byte[] {1}, 300);
		assertNull("video ahead of audio waits", buffer.popVideo());
		assertEquals(300, buffer.getVideoCurrentTimeStamp());
		buffer.pushAudio(new byte[4], 400);
		// Popping the audio stamped 200 leaves audio stamped 400 at the head, and the video at 300
		// is now behind it.
		assertNotNull(buffer.popAudio(4));
		assertArrayEquals(new byte[] {1}, buffer.popVideo());
	}

	@Test
	public void videoOnlyBufferReleasesAnyQueuedFrame() {
		// The last argument true marks a video-only buffer, which needs no audio.
		HDVideoBuffer buffer = new HDVideoBuffer(16000, 0.5f, 3f, true);
		buffer.pushVideo(new byte[] {9}, 0);
		assertArrayEquals(new byte[] {9}, buffer.popVideo());
	}
}
