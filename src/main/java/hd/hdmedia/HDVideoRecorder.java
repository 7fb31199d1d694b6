/*
 * Captures camera preview frames, crops and rotates each into an I420 frame, and sends it to a
 * preview HDVideoPlayer and to a data callback. One shared instance is used. startRecord opens the
 * camera and schedules run after 100 ms; run attaches the preview surface, configures NV21 preview
 * through initCamera and starts the preview player. From then on the camera calls onPreviewFrame
 * for each frame. changeCameraFacing reopens a camera of the other facing through facingChanged,
 * stopRecord tears down the camera and player, and currentOrientation selects the rotation
 * cutFrame applies.
 */
package hd.hdmedia;

import android.annotation.SuppressLint;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("deprecation")
class HDVideoRecorder implements Camera.PreviewCallback, Runnable {
	private HDVideoRecorder() {
	}

	private static final HDVideoRecorder _hdvideoRecorder = new HDVideoRecorder();

	private long startTime = -1;

	private Camera _camera;
	private int fps;
	private int fpsC;
	private long lastTimeS;
	private long lastTime;
	private long frameCount;
	private HDVideoRecordDataCallback _callback;
	private HDVideoPlayer _previewPlay;

	/**
	 * The camera delivers videoRawWidth x videoRawHeight NV21 frames, and cutFrame copies an
	 * outWidth x outHeight window at offset (xPos, yPos) of the rotated image. The window must fit
	 * inside the raw frame, or indexing goes out of bounds.
	 */
	protected int videoRawWidth = 640, videoRawHeight = 480;
	protected int xPos = 0, yPos = 0, outWidth = 480, outHeight = 360;

	private SurfaceHolder holder = null;
	private int currentOrientation;
	private int currentFacing;
	private SurfaceView preView;
	private boolean flashOn;
	private ScheduledExecutorService recordScheduler;
	/*
	 * 0=未录制，2=准备录制，1=录制中
	 */
	private int isRecording;

	public static HDVideoRecorder getInstance() {
		return _hdvideoRecorder;
	}

	/**
	 * @Description 录制线程
	 */
	@Override
	public void run() {
		// 在run中开始录制
		if (isRecording == 2) {
			isRecording = 1;

			// 获取摄像头控制权
			holder = preView.getHolder();
			try {
				initCamera(holder);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// Exceptions from camera setup are only printed, so the preview player is started even
			// if initCamera failed.
			try {
				_previewPlay.startPlay();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * @param surfaceView
	 *            打开摄像头，创建录制线程
	 * @throws Exception
	 */
	public void startRecord(SurfaceView surfaceView, HDVideoPlayer previewPlay)
			throws Exception {
		isRecording = 2;
		preView = surfaceView;
		_previewPlay = previewPlay;
		startTime = -1;
		// 定时线程
		recordScheduler = Executors.newScheduledThreadPool(1);
		// Camera.open() with no id opens the first back-facing camera, the same camera initCamera
		// reads its orientation from.
		_camera = Camera.open();
		Log.i("Camera", "surface open");
		recordScheduler.schedule(this, 100, TimeUnit.MILLISECONDS);
	}

	/**
	 * @return 摄像头朝向
	 * @throws Exception
	 */
	protected int changeCameraFacing() throws Exception {

		// Before run or setSurface has set the holder, or after stopRecord clears it, nothing is
		// switched and 0 is returned, which is also the value of CAMERA_FACING_BACK.
		if (holder == null) {
			return 0;
		}

		if (currentFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
			currentFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		} else {
			currentFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
		}
		facingChanged(holder, currentFacing);
		return currentFacing;
	}

	/**
	 * @Description 停止发送视频流，关闭摄像头
	 */
	public void stopRecord() {

		if (isRecording == 0) {
			return;
		}

		// The state becomes 0 before shutdown, so a pending run that the executor still fires
		// fails its state-2 check and leaves the camera alone.
		isRecording = 0;
		recordScheduler.shutdown();
		stopCamera();
		holder = null;
		this._previewPlay.stopPlay();
	}

	protected void changeFlash() {
		if (_camera == null) {
			return;
		}
		
		if (flashOn) {
			Camera.Parameters parameters = _camera.getParameters();
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			_camera.setParameters(parameters);
			flashOn = false;
		} else {
			// The torch is turned on only for the back camera; turning it off works on either
			// facing.
			if (currentFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				Camera.Parameters parameters = _camera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				_camera.setParameters(parameters);
				flashOn = true;
			}
		}
	}

	public void setDataCallback(HDVideoRecordDataCallback videoCallback) {
		_callback = videoCallback;
	}

	public void setSurface(SurfaceView surfaceView) {
		// Setting the holder here lets changeCameraFacing work before run has taken the preview
		// surface's holder.
		holder = surfaceView.getHolder(); 
	}

	@SuppressLint("NewApi")
	private void initCamera(SurfaceHolder holder) throws IOException {
		_camera.setPreviewDisplay(holder);
		Camera.Parameters parameters = _camera.getParameters();
		List<Integer> suppf = parameters.getSupportedPreviewFormats();
		// NV21 is requested because cutFrame reads a full Y plane followed by interleaved V/U byte
		// pairs.
		parameters.setPreviewFormat(ImageFormat.NV21);
		List<int[]> suppFps = parameters.getSupportedPreviewFpsRange();
		List<Camera.Size> supSize = parameters.getSupportedPreviewSizes();
		parameters.getSupportedPictureSizes();
		parameters.getSupportedVideoSizes();
		Log.i("wz-videoRecord", "sup preview formates:" + suppf.toString());
		Log.i("wz-videoRecord", "sup preview fps : " + suppFps.toString());
		Log.i("wz-videoRecord", "sup preview size : " + supSize.toString());
		// The preview size is forced to the raw dimensions cutFrame assumes; the supported lists
		// above are only logged.
		parameters.setPreviewSize(videoRawWidth, videoRawHeight);
		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		_camera.setParameters(parameters);
		_camera.setPreviewCallback(this);

		// Orientation
		int numberOfCameras = Camera.getNumberOfCameras();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraId = 0;
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraId = i;
				break;
			}
		}

		Camera.getCameraInfo(cameraId, cameraInfo);
		// degrees stays 0, so a back camera's rotation is its sensor orientation (for example 90).
		// A front camera gets the mirrored (360 - orientation) % 360, so 270 gives 90.
		int rotation = 0;
		int degrees = 0;
		currentOrientation = cameraInfo.orientation;
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			rotation = (cameraInfo.orientation + degrees) % 360;
			rotation = (360 - rotation) % 360; // compensate the mirror
		} else { // back-facing
			rotation = (cameraInfo.orientation - degrees + 360) % 360;
		}
		_camera.setDisplayOrientation(rotation);
		_camera.startPreview();
	}

	protected void facingChanged(SurfaceHolder holder, int facing)
			throws Exception {

		stopCamera();

		int cameraCount = Camera.getNumberOfCameras(); 
		for (int i = 0; i < cameraCount; i++) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(i, cameraInfo);
			// The first camera that matches is opened. If none matches, _camera stays null and the
			// next call fails.
			if (cameraInfo.facing == facing) {
				_camera = Camera.open(i);
				break;
			}

		}

		// Same setup as initCamera but for the chosen facing, and without setting a focus mode.
		_camera.setPreviewDisplay(holder);

		Camera.Parameters parameters = _camera.getParameters();
		List<Integer> suppf = parameters.getSupportedPreviewFormats();
		parameters.setPreviewFormat(ImageFormat.NV21);
		List<int[]> suppFps = parameters.getSupportedPreviewFpsRange();
		List<Camera.Size> supSize = parameters.getSupportedPreviewSizes();
		parameters.getSupportedPictureSizes();
		parameters.getSupportedVideoSizes();
		Log.i("wz-videoRecord", "sup preview formates:" + suppf.toString());
		Log.i("wz-videoRecord", "sup preview fps : " + suppFps.toString());
		Log.i("wz-videoRecord", "sup preview size : " + supSize.toString());
		parameters.setPreviewSize(videoRawWidth, videoRawHeight);
		_camera.setParameters(parameters);
		_camera.setPreviewCallback(this);

		// Orientation
		int numberOfCameras = Camera.getNumberOfCameras();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraId = 0;
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == facing) {
				cameraId = i;
				break;
			}
		}

		Camera.getCameraInfo(cameraId, cameraInfo);
		currentOrientation = cameraInfo.orientation;
		int rotation = 0;
		int degrees = 0;
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			rotation = (cameraInfo.orientation + degrees) % 360;
			rotation = (360 - rotation) % 360; // compensate the mirror
		} else { // back-facing
			rotation = (cameraInfo.orientation - degrees + 360) % 360;
		}
		_camera.setDisplayOrientation(rotation);
		_camera.startPreview();
	}

	private void stopCamera() {
		if (_camera != null) {
			// The preview callback is detached first, so onPreviewFrame is no longer wired to the
			// camera that is then stopped and released.
			_camera.setPreviewCallback(null);
			_camera.stopPreview();
			_camera.lock();
			_camera.release();
		}
		_camera = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		byte[] dataCuted;
		long nowTime = System.currentTimeMillis();
		if (startTime < 0) {
			startTime = nowTime;
		}
		// Timestamps are milliseconds since the first frame multiplied by 1000, that is
		// microseconds: a frame 40 ms after the first gets 40000.
		nowTime = nowTime - startTime;
		nowTime *= 1000;

		dataCuted = cutFrame(data);

		if (_previewPlay != null) {
			// The preview copy is queued with timestamp 0; only the callback receives the relative
			// time.
			_previewPlay.pushVideo(dataCuted, 0);
		}

		if (_callback != null) {
			_callback.videoRecordDataCallback(dataCuted, nowTime);
		}
	}

	// 按摄像头方向从 NV21 原始帧裁剪并旋转出 I420 (YUV420 平面) 帧
	private byte[] cutFrame(byte[] rawData) {
		// The output is I420: outWidth * outHeight luma bytes, then a quarter-size U plane at
		// offset w*h and a V plane at w*h*5/4. At 480x360 that gives 259200 bytes.
		byte[] cutedFrame = new byte[(int) (outHeight * outWidth * 1.5)];
		int i, j;
		switch (currentOrientation) {
		// Orientation 0 is a plain crop: each luma row is copied from raw row yPos + i at column
		// xPos. In each NV21 chroma row, the odd byte of a pair goes to U and the even byte to V.
		case 0:
			for (i = 0; i < outHeight; i++) {
				System.arraycopy(rawData, ((yPos + i) * videoRawWidth) + xPos,
						cutedFrame, i * outWidth, outWidth);
			}
			for (i = 0; i < outHeight / 2; i++) {
				for (j = 0; j < outWidth / 2; j++) {
					cutedFrame[(outHeight * outWidth) + (i * outWidth / 2) + j] = rawData[(videoRawWidth * videoRawHeight)
							+ ((i + yPos / 2) * videoRawWidth)
							+ (j * 2 + 1)
							+ xPos];
					cutedFrame[(outHeight * outWidth * 5 / 4) + (i * outWidth / 2) + j] = rawData[(videoRawWidth * videoRawHeight)
							+ ((i + yPos / 2) * videoRawWidth)
							+ (j * 2)
							+ xPos];
				}
			}
			break;
		// Orientation 90 rotates clockwise: output (i, j) reads raw row videoRawHeight - xPos - j
		// - 1 at column yPos + i. With zero offsets, the top-left output pixel comes from raw
		// (479, 0), the bottom-left corner.
		case 90:
			for (i = 0; i < outHeight; i++) {
				for (j = 0; j < outWidth; j++) {
					cutedFrame[i * outWidth + j] = rawData[(videoRawHeight - xPos - j - 1)
							* videoRawWidth + yPos + i];
				}
			}
			for (i = 0; i < outHeight / 2; i++) {
				for (j = 0; j < outWidth / 2; j++) {
					cutedFrame[(outHeight * outWidth) + (i * outWidth / 2) + j] = rawData[(videoRawWidth * videoRawHeight)
							+ ((videoRawHeight / 2 - xPos / 2 - j - 1) * videoRawWidth)
							+ (i * 2 + 1) + yPos];
					cutedFrame[(outHeight * outWidth * 5 / 4) + (i * outWidth / 2) + j] = rawData[(videoRawWidth * videoRawHeight)
							+ ((videoRawHeight / 2 - xPos / 2 - j - 1) * videoRawWidth)
							+ (i * 2) + yPos];
				}
			}
			break;
		// Orientation 180 flips both axes: with zero offsets, output (0, 0) reads raw (479, 639).
		// Chroma pairs are read backwards, with U at -1 and V at -2 from the mirrored column.
		case 180:
			for (i = 0; i < outHeight; i++) {
				for (j = 0; j < outWidth; j++) {
					cutedFrame[i * outWidth + j] = rawData[(videoRawHeight - yPos - i - 1)
							* videoRawWidth + videoRawWidth - xPos - 1 - j];
				}
			}

			for (i = 0; i < outHeight / 2; i++) {
				for (j = 0; j < outWidth / 2; j++) {
					cutedFrame[(outHeight * outWidth) + (i * outWidth / 2) + j] = rawData[(videoRawWidth * videoRawHeight)
							+ ((videoRawHeight / 2 - yPos / 2 - i - 1) * videoRawWidth)
							+ videoRawWidth - xPos - j * 2 - 1];

					cutedFrame[(outHeight * outWidth * 5 / 4) + (i * outWidth / 2) + j] = rawData[(videoRawWidth * videoRawHeight)
							+ ((videoRawHeight / 2 - yPos / 2 - i - 1) * videoRawWidth)
							+ videoRawWidth - xPos - j * 2 - 2];
				}
			}
			break;
		// Orientation 270 rotates counter-clockwise: output (i, j) reads raw row j + xPos at
		// column videoRawWidth - yPos - i - 1. With zero offsets, output (0, 0) comes from raw (0,
		// 639), the top-right corner.
		case 270:
			for (i = 0; i < outHeight; i++) {
				for (j = 0; j < outWidth; j++) {
					cutedFrame[i * outWidth + j] = rawData[(j + xPos) * videoRawWidth
							+ videoRawWidth - yPos - i - 1];
				}
			}
			for (i = 0; i < outHeight / 2; i++) {
				for (j = 0; j < outWidth / 2; j++) {
					cutedFrame[(outHeight * outWidth) + (i * outWidth / 2) + j] = rawData[(videoRawWidth * videoRawHeight)
							+ ((j + xPos / 2) * videoRawWidth)
							+ videoRawWidth
							- yPos
							- i * 2 - 1];

					cutedFrame[(outHeight * outWidth * 5 / 4) + (i * outWidth / 2) + j] = rawData[(videoRawWidth * videoRawHeight)
							+ ((j + xPos / 2) * videoRawWidth)
							+ videoRawWidth
							- yPos
							- i * 2 - 2];
				}
			}
			break;
		// Any other orientation leaves the frame all zeros, and it is still returned and sent on.
		default:
			Log.e("wz-cutFrame", "currentOrientation is err value :"
					+ currentOrientation);
			break;
		}
		return cutedFrame;
	}

	/**
	 * Receives each cropped I420 frame with its timestamp in microseconds since the session's
	 * first frame.
	 */
	public interface HDVideoRecordDataCallback {
		public void videoRecordDataCallback(byte[] data, long timeStamp);
	}
}
