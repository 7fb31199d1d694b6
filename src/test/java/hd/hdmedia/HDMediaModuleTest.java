/*
 * Drives HDMediaModule end to end against HDStandIn: its server, its Phone clients that send and
 * receive room packets, and its encode helper. setUp gives every test two cameras and a microphone
 * through Robolectric shadows and queues each room event as [user, event]; tearDown stops all four
 * record and play paths and resets changed settings. Internals the public API hides, such as the
 * recorder's camera, are read by reflection through field.
 */
package hd.hdmedia;

import static hd.hdmedia.HDStandIn.AUDIO;
import static hd.hdmedia.HDStandIn.VIDEO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.SurfaceView;

import hd.hdmedia.HDMediaModule.HDEvent;
import hd.hdmedia.HDStandIn.Packet;
import hd.hdmedia.HDStandIn.Phone;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

/** Each use of the library through HDMediaModule, against the stand-in server and a second phone. */
@RunWith(RobolectricTestRunner.class)
public class HDMediaModuleTest {

	private HDMediaModule module;
	private Activity activity;
	/**
	 * Filled by the room status listener on whatever thread raises the event, so tests poll it
	 * with a timeout.
	 */
	private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

	@Before
	public void setUp() throws Exception {
		module = HDStandIn.module();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowAudioRecord.setSource(HDTestMedia.microphone(false));
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Back is id 0 at 90 degrees, front id 1 at 270; the camera tests check these ids against
		// the last opened camera.
		back.orientation = 90;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		module.setRoomStatusListener((room, user, video, audio, event) -> events.add(new Object[] {user, event}));
	}

	@After
	public void tearDown() throws Exception {
		// The listener goes first, so the stops below raise no events into this test's queue.
		module.setRoomStatusListener(null);
		module.stopAudioRecord();
		module.stopVideoRecord();
		module.stopVideoPlay();
		module.stopAudioPlay();
		// Resets the play latency and audio bit rate that tests change.
		module.setAudioPlayLatency(0.5f);
		module.setAudioBitRate(26);
		HDAudioRecorder.SetMainActivity(null);
		Thread.sleep(200);
	}

	@Test
	public void setAppIdAppliesTheServedConfigAndTakesOneIdOfSixteen() throws Exception {
		// Clearing the app id lets setAppId run again, and 300000 is set so that the served 400000
		// shows the config was applied.
		module._appId = null;
		module._videoBitRate = 300000;
		try {
			module.setAppId("fifteen-chars-x");
			fail("an id of 15 is refused");
		} catch (IllegalArgumentException expected) {
		}
		module.setAppId(HDStandIn.APP_ID);
		// The config arrives on a background thread, so the test waits for its effect instead of
		// checking at once.
		HDStandIn.await("config applied", () -> module._videoBitRate == 400000, 5000);
		assertEquals(0.25f, module._audioPlayLatency, 0);
		assertEquals(0.5f, module._videoPlayLatency, 0);
		try {
			module.setAppId(HDStandIn.APP_ID);
			fail("a second call is refused");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void voiceReachesTheNamespacedRoomAsThatUserAndASecondStartRestartsIt() throws Exception {
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<>());
		// Exceptions on the recorder's threads would not fail the test by themselves, so they are
		// gathered here and asserted empty after the stop.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try (Phone bob = new Phone("bob", "r1")) {
			assertFalse(module.startAudioRecord(null, "alice"));
			assertTrue(module.startAudioRecord("r1", "alice"));
			Packet p = bob.await(AUDIO, 5000);
			assertNotNull(p);
			assertEquals("alice", p.userId);
			// The room id on the wire is the app id's AES code, an underscore and the room name.
			assertEquals(HDSecret.getAesCode(HDStandIn.APP_ID) + "_r1", p.roomId);
			assertEquals("no video beside it", 0, p.flag);
			// Packets in 2 s before the restart, the base for the ratio below.
			double before = audioPackets(bob, 2000);
			assertTrue(module.startAudioRecord("r1", "alice"));
			Thread.sleep(300);
			// Two recording threads would roughly double the count, giving a ratio near 2 instead
			// of 1.
			assertEquals("one thread records after the restart", 1, audioPackets(bob, 2000) / before, 0.25);
			// Taken before the stop so the same AudioRecord can be checked afterwards.
			AudioRecord recorder = (AudioRecord) field(HDAudioRecorder.getInstance(16000), "_recorder");
			module.stopAudioRecord();
			Thread.sleep(500);
			assertEquals(Collections.emptyList(), uncaught);
			assertEquals("the microphone is released", AudioRecord.STATE_UNINITIALIZED, recorder.getState());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	/** The audio packets that reach the phone in the next ms. */
	private static int audioPackets(Phone phone, long ms) throws InterruptedException {
		// Cleared first so only packets that arrive during the wait are counted.
		phone.received.clear();
		Thread.sleep(ms);
		return (int) phone.received.stream().filter(p -> p.type == AUDIO).count();
	}

	@Test
	public void microphoneFailureRaisesItsEvent() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				// Every read fails, which the recorder must turn into a room event.
				return AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		module.startAudioRecord("r1", "alice");
		Object[] event = events.poll(5, TimeUnit.SECONDS);
		assertNotNull(event);
		assertEquals(HDEvent.HD_EVENT_AUDIO_RECORD_ERROR_INVALID_OPERATION, event[1]);
	}

	@Test
	public void othersVoiceIsPlayedAndGivesItsLevelAndStatusPoints() throws Exception {
		List<byte[]> opus = HDStandIn.encode(false, Collections.singletonList(HDTestMedia.tone(16000, 8000)));
		// alice is this phone's own user id and is also in the list; its level must stay 0 below.
		module.startAudioPlay("r1", new ArrayList<>(Arrays.asList("bob", "alice")), "alice");
		// Leaving and joining again restarts the status loop.
		HDRoomStatusHelper.getInstance().stopSendLoop();
		HDRoomStatusHelper.getInstance().startSendLoop(HDMediaModule.SERVER_HOST);
		try (Phone bob = new Phone("bob", "r1")) {
			Thread.sleep(200);
			for (int i = 0; i < opus.size(); i++) {
				// Packets 20 ms apart, stamped in microseconds; the tone's level, about 5657 /
				// 32768 or 0.173, must come within 0.03 of 0.17.
				bob.send(AUDIO, 0, i * 20000L, opus.get(i));
			}
			// The tone's RMS is 8000 / sqrt(2) of 32768.
			HDStandIn.await("the tone is played", () -> Math.abs(module.getCurrentVolumes("bob") - 0.17f) < 0.03f, 5000);
			assertEquals(0f, module.getCurrentVolumes("alice"), 0);
			// Status points are sent on a loop, so this waits up to 12 s for one carrying the
			// buffer-time metric.
			assertNotNull("status points reach the server",
					HDStandIn.awaitLine("\"metric\":\"media.audioBufferTime\"", 12000));
		}
	}

	@Test
	public void audioPlayLatencyHoldsPlaybackAndBufferTimeIsInSeconds() throws Exception {
		List<byte[]> opus = HDStandIn.encode(false, Collections.singletonList(HDTestMedia.tone(16000, 8000)));
		// The later value, 2 s, is the latency in force when playback starts.
		module.setAudioPlayLatency(20f);
		module.setAudioPlayLatency(2f);
		module.startAudioPlay("r1", "bob", "alice");
		try (Phone bob = new Phone("bob", "r1")) {
			Thread.sleep(200);
			// 25 packets of 20 ms make 0.5 s, below the 2 s gate, so nothing is released.
			for (int i = 0; i < 25; i++) {
				bob.send(AUDIO, 0, i * 20000L, opus.get(i));
			}
			HDStandIn.await("half a second is queued", () -> module.getBufferTime("bob") == 0.5f, 5000);
			// After another 300 ms the queue still holds 0.5 s and the level is 0, showing no
			// audio was popped.
			Thread.sleep(300);
			assertEquals("2 s of latency holds 0.5 s", 0.5f, module.getBufferTime("bob"), 0);
			assertEquals(0f, module.getCurrentVolumes("bob"), 0);
		}
	}

	@Test
	public void bitRatesInKilobitsReachTheEncoder() throws Exception {
		// The later values count: 64 kbit/s for audio and 400 kbit/s for video, which the module
		// keeps as 400000 bit/s.
		module.setAudioBitRate(100);
		module.setAudioBitRate(64);
		module.setVideoBitRate(1000);
		module.setVideoBitRate(400);
		assertEquals(400000, module._videoBitRate);
		ShadowAudioRecord.setSource(HDTestMedia.microphone(true));
		try (Phone bob = new Phone("bob", "r1")) {
			module.startAudioRecord("r1", "alice");
			int bytes = 0;
			for (int i = 0; i < 20; i++) {
				bytes += bob.await(AUDIO, 5000).data.length;
			}
			// 64 kbit/s is 160 bytes in 20 ms.
			assertTrue("mean packet " + bytes / 20, bytes / 20 > 120);
		}
	}

	@Test
	public void cameraFramesReachTheRoomAsH264BesideTheVoice() throws Exception {
		try (Phone bob = new Phone("bob", "r1")) {
			module.bindPreview(new SurfaceView(activity), new GLSurfaceView(activity), 4f / 3);
			assertTrue(module.startVideoRecord("r1", "alice"));
			Camera camera = awaitCamera();
			// Three preview frames are fed by hand, since Robolectric's camera makes none of its
			// own.
			for (int i = 0; i < 3; i++) {
				shadowOf(camera).invokePreviewCallback(HDTestMedia.picture(640, 480, i));
			}
			// The flag marks a key frame on video packets and, on audio packets, a sender that
			// also records video.
			Packet video = bob.await(VIDEO, 5000);
			assertNotNull(video);
			assertEquals("alice", video.userId);
			assertEquals("a key frame first", 1, video.flag);
			Packet audio = bob.await(AUDIO, 5000);
			assertEquals("video beside it", 1, audio.flag);
		}
	}

	@Test
	public void videoRecordStartedBeforeThePreviewStartsWhenThePreviewComes() throws Exception {
		module.bindPreview(new SurfaceView(activity), new GLSurfaceView(activity), 4f / 3);
		module.startVideoRecord("r1", "alice");
		module.stopVideoRecord();
		Thread.sleep(300);
		assertEquals("a stop at once releases the camera", null, camera());
		// With no preview bound after the stop, a new start returns false and opens no camera, yet
		// a later bindPreview still brings the camera up.
		assertFalse(module.startVideoRecord("r1", "alice"));
		assertEquals(null, camera());
		module.bindPreview(new SurfaceView(activity), new GLSurfaceView(activity), 4f / 3);
		awaitCamera();
	}

	@Test
	public void cameraSwitchesFacingAndTheTorchLightsOnlyOnTheBack() throws Exception {
		module.bindPreview(new SurfaceView(activity), new GLSurfaceView(activity), 4f / 3);
		module.startVideoRecord("r1", "alice");
		awaitCamera();
		// The torch goes on and then off on the back camera, id 0.
		module.changeTorchStatus();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
		module.changeTorchStatus();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, module.changeCameraPosition());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// On the front camera, id 1, a torch request must not set torch mode.
		module.changeTorchStatus();
		assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, module.changeCameraPosition());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void othersVideoIsDecodedAndDrawnAndRaisesTheFirstFrameEvent() throws Exception {
		List<byte[]> frames = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			frames.add(HDTestMedia.picture(480, 360, i));
		}
		// Five pictures at 480 x 360 become H.264 packets, and one second of tone becomes 50 Opus
		// packets.
		List<byte[]> h264 = HDStandIn.encode(true, frames);
		List<byte[]> opus = HDStandIn.encode(false, Collections.singletonList(HDTestMedia.tone(16000, 8000)));
		module.setVideoPlayLatency(0.5f);
		module.startVideoPlay("r1", new ArrayList<>(Collections.singletonList("bob")), "alice");
		module.bindViewToUserId("r1", "bob", new GLSurfaceView(activity), 4f / 3);
		try (Phone bob = new Phone("bob", "r1")) {
			Thread.sleep(200);
			for (int i = 0; i < opus.size(); i++) {
				bob.send(AUDIO, 1, i * 20000L, opus.get(i));
				// Every third audio packet, so every 60 ms, is joined by a video frame with the
				// same stamp until all five are sent; only the first is marked key, and audio flag
				// 1 says video is present.
				if (i % 3 == 0 && i / 3 < h264.size()) bob.send(VIDEO, i == 0 ? 1 : 0, i * 20000L, h264.get(i / 3));
			}
			Object[] event = events.poll(5, TimeUnit.SECONDS);
			assertNotNull(event);
			assertEquals("bob", event[0]);
			assertEquals(HDEvent.HD_EVENT_FIRST_VIDEO_FRAME, event[1]);
			// All 50 audio packets sent together make 1 s.
			assertTrue("at most the 1 s sent is buffered", module.getBufferTime("bob") <= 1f);
			// The player bob's stream holds before the view is bound again, kept to check it was
			// stopped.
			Object first = field(module._streamMap.get("bob"), "_myPlayer");
			module.bindViewToUserId("r1", "bob", new GLSurfaceView(activity), 4f / 3);
			assertEquals("a new view stops the old player", false, field(first, "isPlaying"));
			module.stopAudioPlay();
			assertTrue("stopping voice leaves the video", module._streamMap.containsKey("bob") && module._streamMap.get("bob").isVideoPlay());
		}
	}

	@Test
	public void headsetCarriesTheRecordingOnceScoConnects() throws Exception {
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Reports Bluetooth SCO as usable off call on the shadow AudioManager.
		shadowOf(audioManager).setIsBluetoothScoAvailableOffCall(true);
		HDAudioRecorder.SetMainActivity(activity);
		Intent sco = new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		// A sticky broadcast reaches any receiver registered later, so the recorder sees a
		// DISCONNECTED state already present when it starts.
		activity.sendStickyBroadcast(new Intent(sco).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
		module.startAudioRecord("r1", "alice");
		module.stopAudioRecord();
		assertEquals("the stop unregisters the receiver", 0, shadowOf(activity.getApplication()).getReceiversForIntent(sco).size());
		long start = System.currentTimeMillis();
		module.startAudioRecord("r1", "alice");
		activity.sendBroadcast(new Intent(sco).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTING));
		// Idling the main looper delivers the broadcast before the elapsed time is measured.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("neither the old state nor connecting restarts the link", System.currentTimeMillis() - start < 1000);
		activity.sendBroadcast(new Intent(sco).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		// Only after CONNECTED do the checks expect SCO on and communication mode.
		assertTrue(audioManager.isBluetoothScoOn());
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
	}

	/** The recorder's camera, once its preview runs and the preview player has started after it. */
	private Camera awaitCamera() throws Exception {
		HDStandIn.await("the camera previews", () -> camera() != null && shadowOf(camera()).isPreviewing(), 5000);
		Thread.sleep(300);
		return camera();
	}

	private static Camera camera() {
		// HDVideoRecorder's private _camera, null while no camera is open.
		return (Camera) field(HDVideoRecorder.getInstance(), "_camera");
	}

	/** A field of owner's own class that the library keeps to itself. */
	private static Object field(Object owner, String name) {
		try {
			// getDeclaredField looks only at the owner's own class, not its superclasses, so the
			// field must be declared there.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			// A missing or unreadable field fails the test as an AssertionError.
			throw new AssertionError(e);
		}
	}
}
