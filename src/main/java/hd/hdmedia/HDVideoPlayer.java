/*
 * Plays a buffered audio/video stream: producers push frames and PCM into an HDVideoBuffer, and
 * startPlay starts three single-thread schedulers that drain it. The first draws a blank first
 * view after 50 ms. The second pops a YUV frame every 20 ms and hands its planes to the
 * GLFrameRenderer. The third writes one buffer of PCM to a mono 16-bit AudioTrack at the rate the
 * track plays it, or silence when the buffer withholds audio. stopPlay shuts all three down and
 * releases the track, so a later startPlay builds new ones.
 */
package hd.hdmedia;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class HDVideoPlayer {

	private AudioTrack audioTrack;
	private HDVideoBuffer videoBuffer;
	private ScheduledExecutorService audioScheduler;
	private ScheduledExecutorService videoScheduler;
	private ScheduledExecutorService firstViewScheduler;
	private int _minBufferSize;
	private int _sampleRate;
	private boolean isPlaying;
	private GLFrameRenderer _renderer;
	private int _videoWidth, _videoHight;
	private int _yLength;
	private int _uLength;
	private int _vLenght;
	private boolean _isSemi;
	private byte[] y, u, v;
	private byte[] zeroBuffer;

	private boolean _videoOnly;
	private boolean _firstVideo;
	private String _userId;
	
	public HDVideoPlayer(int sampleRate, float playLatency, float maxLatency,
			int videoWidth, int videoHight, GLSurfaceView surfaceView, float aspectRatio, boolean videoOnly, String userId) {
		_renderer = new GLFrameRenderer(surfaceView, aspectRatio);
		_minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);

		// When the platform can't report a minimum size, 1280 bytes are used; that size is both
		// the AudioTrack buffer and the length of each audio pop.
		if (_minBufferSize == AudioTrack.ERROR_BAD_VALUE
				|| _minBufferSize == AudioTrack.ERROR || _minBufferSize <= 0) {
			_minBufferSize = 1280;
		}

		_sampleRate = sampleRate;
		videoBuffer = new HDVideoBuffer(sampleRate, playLatency, maxLatency, videoOnly);
		_videoHight = videoHight;
		_videoWidth = videoWidth;
		_yLength = _videoHight * _videoWidth;
		_uLength = _yLength / 4;
		_vLenght = _uLength;
		// The videoOnly argument reaches only the buffer; here the flag is always false, so
		// pushAudio always queues and startPlay always creates a track.
		_videoOnly = false;
		_isSemi = false;
		_firstVideo = true;
		_userId = userId;
		y = new byte[_yLength];
		u = new byte[_uLength];
		v = new byte[_vLenght];
		
		// Chroma of -128 (0x80, neutral) with luma left at 0 makes drawFirstView show a black
		// frame.
		for(int i = 0; i < _uLength; i++){
			u[i] = -128;
			v[i] = -128;
		}
		
		zeroBuffer = new byte[_minBufferSize];
	}

	public GLFrameRenderer getRender() {
		return _renderer;
	}

	public void pushVideo(byte[] videoFrame, long timeStamp) {
		videoBuffer.pushVideo(videoFrame, timeStamp);
	}

	public void pushAudio(byte[] audioData, long timeStamp) {
		if (_videoOnly) {
			return;
		}
		videoBuffer.pushAudio(audioData, timeStamp);
	}

	public void startPlay() throws Exception {
		if (isPlaying) {
			return;
		}

		isPlaying = true;
		_renderer.update(_videoWidth, _videoHight);

		firstViewScheduler = Executors.newScheduledThreadPool(1);
		firstViewScheduler.schedule(drawFirstView, 50, TimeUnit.MILLISECONDS);

		videoScheduler = Executors.newScheduledThreadPool(1);
		videoScheduler.scheduleWithFixedDelay(videoLoop, 100, 20,
				TimeUnit.MILLISECONDS);

		if (!_videoOnly) {
			if (audioTrack != null) {
				audioTrack.release();
				audioTrack = null;
			}

			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, _sampleRate,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, _minBufferSize,
					AudioTrack.MODE_STREAM);

			Log.d("wz", "after new_+_+_+_+_+_+_+_+_+_+_+_+");
			audioTrack.play();
			audioScheduler = Executors.newScheduledThreadPool(1);
			// The period is the playback time of one buffer: bytes * 500 / rate equals (bytes / 2
			// samples) * 1000 / rate ms. For example, 1280 * 500 / 16000 = 40 ms; integer division
			// truncates the result.
			audioScheduler.scheduleAtFixedRate(audioLoop, 0, _minBufferSize
					* 500 / _sampleRate, TimeUnit.MILLISECONDS);
		}

		
	}

	public void stopPlay() {
		if (isPlaying) {
			isPlaying = false;
			_firstVideo = true;
			// This assumes the audio scheduler and track exist.
			firstViewScheduler.shutdown();
			firstViewScheduler = null;
			audioScheduler.shutdown();
			audioScheduler = null;
			videoScheduler.shutdown();
			videoScheduler = null;
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}
	}

	private Runnable audioLoop = new Runnable() {
		@Override
		public void run() {
			byte[] buffer = videoBuffer.popAudio(_minBufferSize);
			if (buffer != null) {
				int writeReturn = audioTrack.write(buffer, 0, buffer.length);
				if (writeReturn != buffer.length) {
					Log.d("wz- write err", "err code is " + writeReturn);
				}
			}else{
				// Writing silence while audio is gated keeps the track fed on every tick.
				audioTrack.write(zeroBuffer, 0, _minBufferSize);
			}
		}
	};

	private Runnable drawFirstView = new Runnable() {
		@Override
		public void run() {
			if (_renderer != null) {
				_renderer.update(y, u, v);
			}
		}
	};
	private Runnable videoLoop = new Runnable() {
		@Override
		public void run() {
			byte[] yuvBuf = videoBuffer.popVideo();

			if (yuvBuf == null) {
				return;
			}

			// Only frames of exactly Y + U + V = width * height * 1.5 bytes are shown; at 480x360
			// that is 259200 bytes.
			if (yuvBuf.length != (_yLength + _uLength + _vLenght)) {
				Log.d("wz-videoloop", "yuv buffer size is err, is "
						+ yuvBuf.length);
				return;
			}

			// The first-frame notice fires once per play session, because stopPlay resets
			// _firstVideo.
			if (_firstVideo) {
				HDRoomStatusHelper.getInstance().drawFirstFrame(_userId);
				_firstVideo = false;
			}
			// The frame is planar I420: the Y plane, then U, then V, copied into the reused plane
			// arrays.
			System.arraycopy(yuvBuf, 0, y, 0, _yLength);
			System.arraycopy(yuvBuf, _yLength, u, 0, _uLength);
			System.arraycopy(yuvBuf, _yLength + _uLength, v, 0, _vLenght);

			if (_renderer != null) {
				_renderer.update(y, u, v);
			}
		}
	};

	protected float getCurrentVolume() {
		return videoBuffer.getCurrentVolume();
	}
	
	protected float getBufferTime() {
		// The buffer counts bytes of 16-bit mono PCM.
		return (float) videoBuffer.getAudioBufferTime() / 2 / _sampleRate;
	}

	protected int getVideoFrames() {
		return videoBuffer.getVideoFramesCount();
	}
	
	protected long getAudioTimeStamp(){
		return videoBuffer.getAudioCurrentTimeStamp();
	}
	
	protected long getVideoTimeStamp(){
		return videoBuffer.getVideoCurrentTimeStamp();
	}
}
