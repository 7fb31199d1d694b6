package hd.hdmedia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;

/**
 * The app's part, with Robolectric as the Android host: one phone of a room on the stand-in
 * server. -Drole= says which:
 *   publish  bindPreview and startVideoRecord: camera and microphone go to the room as alice
 *   speak    startAudioRecord: the microphone alone goes to the room as alice
 *   watch    startVideoPlay and bindViewToUserId: bob watches and hears alice
 *   hear     startAudioPlay: bob hears alice
 * for -Dseconds= seconds (20). The camera gives a moving test picture at 15 frames a second and
 * the microphone a tone, both at real-time pace.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HDMediaExample.FeedableCamera.class)
public class HDMediaExample {

	static final String APP_ID = "hdmediaexample01", ROOM = "demo", PUBLISHER = "alice", WATCHER = "bob";

	/** Robolectric's camera, remembering the one that previews so that frames can be fed to it. */
	@Implements(Camera.class)
	public static class FeedableCamera extends ShadowCamera {
		/**
		 * Set on whichever thread starts the preview and read by the feed loop on the test thread,
		 * hence volatile.
		 */
		static volatile Camera previewing;
		@RealObject private Camera camera;

		@Implementation
		@Override
		protected void startPreview() {
			// Robolectric's own preview state is set first, so the camera already counts as
			// previewing when the loop feeds it.
			super.startPreview();
			previewing = camera;
		}
	}

	@Test
	public void run() throws Exception {
		String role = System.getProperty("role", "publish");
		int seconds = Integer.getInteger("seconds", 20);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HDMediaModule module = HDMediaModule.getInstance();
		module.setAppId(APP_ID);
		module.setRoomStatusListener((room, user, video, audio, event) ->
				System.out.println(role + ": event " + event + " from " + user));
		AtomicLong played = new AtomicLong();
		// Counts bytes written to every AudioTrack, so the watch and hear roles can show that
		// playback runs.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
		ShadowAudioRecord.setSource(HDTestMedia.microphone(false));
		Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Camera id 0 faces back and id 1 faces front.
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);

		switch (role) {
			case "publish":
				module.bindPreview(new SurfaceView(activity), new GLSurfaceView(activity), 4f / 3);
				module.startVideoRecord(ROOM, PUBLISHER);
				break;
			case "speak":
				module.startAudioRecord(ROOM, PUBLISHER);
				break;
			case "watch":
				module.startVideoPlay(ROOM, new ArrayList<>(Collections.singletonList(PUBLISHER)), WATCHER);
				module.bindViewToUserId(ROOM, PUBLISHER, new GLSurfaceView(activity), 4f / 3);
				break;
			case "hear":
				module.startAudioPlay(ROOM, PUBLISHER, WATCHER);
				break;
			default:
				throw new IllegalArgumentException("role is publish, speak, watch or hear");
		}
		System.out.println(role + ": started in room " + ROOM);

		int frames = 0;
		// Fifteen ticks make one reported second. sleep(1000 / 15) is 66 ms, so each tick runs
		// slightly short of a real frame time.
		for (int tick = 1; tick <= seconds * 15; tick++) {
			Thread.sleep(1000 / 15);
			// Frames go only to a camera that previews. Until then a tick feeds nothing, and
			// frames falls behind tick.
			if (FeedableCamera.previewing != null) {
				// The phase 4 * tick moves the test picture from frame to frame.
				shadowOf(FeedableCamera.previewing).invokePreviewCallback(HDTestMedia.picture(640, 480, 4 * tick));
				frames++;
			}
			if (tick % 15 != 0) continue;
			if (role.equals("publish") || role.equals("speak")) {
				System.out.printf("%s: %d s, camera gave %d frames and microphone %d s, sent as %s%n",
						role, tick / 15, frames, tick / 15, PUBLISHER);
			} else {
				System.out.printf("%s: %d s, track played %d bytes, %s's volume %.3f, buffer %.2f s%n", role,
						tick / 15, played.get(), PUBLISHER, module.getCurrentVolumes(PUBLISHER), module.getBufferTime(PUBLISHER));
			}
		}
		// All four stops run whatever the role.
		module.stopVideoRecord();
		module.stopAudioRecord();
		module.stopVideoPlay();
		module.stopAudioPlay();
		System.out.println(role + ": stopped");
	}
}
