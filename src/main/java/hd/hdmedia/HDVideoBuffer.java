/*
 * Queues video frames and 16-bit audio bytes pushed by producers and hands them back to timed
 * consumers, pacing video against audio. Every push and pop holds the same write lock. Each pop
 * first runs checkPopStatus, which sets two gate flags: audio opens once enough bytes are queued
 * and closes when a request can't be filled, and video is released by frame count or by comparing
 * timestamps with audio. popAudio also records the level of what it returns.
 */
package hd.hdmedia;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class HDVideoBuffer {

	private List<HDMediaDataElement> _audioList;
	private List<HDMediaDataElement> _videoList;
	/**
	 * Number of audio bytes still queued across _audioList; pushAudio adds whole chunks and
	 * popAudio subtracts exactly what it copies out.
	 */
	private long _totalLength;
	private int _sampleRate;
	private float _playLatency;
	private float _maxLatency;
	private boolean _canPopAudio;
	private boolean _canPopVideo;
	private long _currentAudioTimeStamp;
	private long _currentVideoTimeStamp;
	private ReadWriteLock _rwl;
	private boolean _videoOnly;
	private float _currentVolume;
	
	public HDVideoBuffer(int sampleRate, float playLatency,
			float maxLatency, boolean videoOnly) {
		_sampleRate = sampleRate;
		_playLatency = playLatency;
		_maxLatency = maxLatency;
		_audioList = new ArrayList<>();
		_videoList = new ArrayList<>();
		_totalLength = 0;
		_rwl = new ReentrantReadWriteLock();
		_videoOnly = videoOnly;
		_currentAudioTimeStamp = 0;
		_currentVideoTimeStamp = 0;
	}

	public void pushVideo(byte[] videoFrame, long timeStamp) {
		_rwl.writeLock().lock();

		// Frames that arrive while more than 80 are queued are dropped, so the list holds at most
		// 81.
		if (_videoList.size() > 80) {
			_rwl.writeLock().unlock();
			return;
		}

		_videoList.add(new HDMediaDataElement(videoFrame, timeStamp));
		_rwl.writeLock().unlock();
	}

	public byte[] popVideo() {
		byte[] currentVideo;
		_rwl.writeLock().lock();
		checkPopStatus(0);
		if (!_canPopVideo || _videoList.size() <= 0) {
			_rwl.writeLock().unlock();
			return null;
		}

		currentVideo = _videoList.get(0).copyData(0);
		_videoList.remove(0);
		_rwl.writeLock().unlock();
		return currentVideo;
	}

	public void pushAudio(byte[] audioData, long timeStamp) {
		_rwl.writeLock().lock();
		_audioList.add(new HDMediaDataElement(audioData, timeStamp));
		_totalLength += audioData.length;
		_rwl.writeLock().unlock();
	}

	public byte[] popAudio(int length) {
		byte[] currentAudio;
		byte[] tempAudio;
		int wPos = 0;
		int remainLength = 0;

		_rwl.writeLock().lock();

		checkPopStatus(length);

		if (!_canPopAudio) {
			_currentVolume = 0;
			_rwl.writeLock().unlock();
			return null;
		}

		// A new array starts zero-filled, so any part left unfilled when the list runs dry stays
		// silent; the gate check above already requires at least length bytes queued.
		currentAudio = new byte[length];
		while ((wPos < length) && (_audioList.size() > 0)) {
			remainLength = _audioList.get(0).getDataLength();
			
			_currentAudioTimeStamp = _audioList.get(0).getTimeStamp();
			if (remainLength <= (length - wPos)) {
				tempAudio = _audioList.get(0).copyData(remainLength);
				System.arraycopy(tempAudio, 0, currentAudio, wPos, remainLength);
				wPos += remainLength;
				_totalLength -= remainLength;

				_audioList.remove(0);
			} else {
				// The head chunk is larger than the space left, so only length - wPos bytes are
				// taken and the chunk is not removed, leaving it at the head for the next call;
				// setting wPos to length ends the loop.
				tempAudio = _audioList.get(0).copyData(length - wPos);
				System.arraycopy(tempAudio, 0, currentAudio, wPos, (length - wPos));
				_totalLength -= (length - wPos);
				wPos = length;
			}
		}

		_currentVolume = level(currentAudio);
		_rwl.writeLock().unlock();
		return currentAudio;
	}

	/**
	 * RMS of 16-bit little-endian PCM as a fraction of full scale.
	 */
	private static float level(byte[] pcm) {
		double sum = 0;
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
			sum += (double) sample * sample;
		}
		return pcm.length < 2 ? 0 : (float) (Math.sqrt(sum / (pcm.length / 2)) / 32768);
	}

	/**
	 * The audio gate has hysteresis: it opens only when queued bytes exceed sampleRate *
	 * playLatency (for example 16000 * 0.5 = 8000 bytes) and then stays open until fewer than
	 * popLength bytes remain. Video starts closed on every call. Outside video-only mode it opens
	 * when more than 70 frames back up, or when audio is open and the head frame's timestamp is
	 * earlier than the head audio chunk's.
	 */
	private void checkPopStatus(int popLength) {
		_canPopVideo = false;

		if (!_canPopAudio) {
			if (_totalLength > (_sampleRate * _playLatency)) {
				_canPopAudio = true;
			}
		}
		if (_totalLength < popLength) {
			_canPopAudio = false;
		}

		if (_videoOnly) {//只要缓存超过0就可以播放
			if (_videoList.size() > 0) {
				_canPopVideo = true;
				return;
			}
		}else{
			if(_videoList.size() > 70){
				_canPopVideo = true;
				return;
			}
		}

		if (_canPopAudio && _videoList.size() > 0 && _audioList.size() > 0) {
			_currentVideoTimeStamp = _videoList.get(0).getTimeStamp();
			if (_videoList.get(0).getTimeStamp() < _audioList.get(0)
					.getTimeStamp()) {
				_canPopVideo = true;
			}
		}
	}
	
	protected long getAudioCurrentTimeStamp(){
		return _currentAudioTimeStamp;
	}
	
	protected long getVideoCurrentTimeStamp(){
		return _currentVideoTimeStamp;
	}
	
	protected long getAudioBufferTime(){
		return _totalLength;
	}

	protected int getVideoFramesCount(){
		return _videoList.size();
	}

	/**
	 * The level of the audio last popped for the track; 0 while the gate is closed and silence is
	 * written instead.
	 */
	protected float getCurrentVolume(){
		return _currentVolume;
	}
}
