/*
 * Playback state of one remote user's stream, which decides where decoded audio and video go. In
 * the audio-only state, PCM goes to the shared HDAudioPlayer under this user id. In the video
 * state, audio and video both go to the attached HDVideoPlayer, and in the other two states data
 * is dropped. Starting video with no player parks the stream in the without-view state until
 * setPlayer supplies one. The stats getters return 0 outside the state that has a source for them.
 */
package hd.hdmedia;

class HDStreamElement {

  protected enum HDStreamStatus {
    HD_STREAM_STATUS_NOTPLAY,    //未播放状态
    HD_STREAM_STATUS_AUDIOPLAY,  //仅有声音播放状态
    HD_STREAM_STATUS_VIDEOPLAY,     //视频播放状态
    HD_STREAM_STATUS_VIDEOPLAYWITHOUTVIEW  //没有播放视频，但是有视频发上来，有设view之后可进入视频播放状态
  }

  protected HDStreamElement(String userId) {
    _currentStatus = HDStreamStatus.HD_STREAM_STATUS_NOTPLAY;

    _userId = userId;
  }

  protected HDStreamStatus getCurrentStatus() {
    return _currentStatus;
  }

  protected void startAudioPlay() throws Exception{
    if (_currentStatus != HDStreamStatus.HD_STREAM_STATUS_AUDIOPLAY) {
      // Moving from video to audio stops and discards the video player, so a later startVideoPlay
      // needs a new setPlayer and waits without a view until then.
      if (_currentStatus == HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY) {
        _myPlayer.stopPlay();
          _myPlayer = null;
      }
      _currentStatus = HDStreamStatus.HD_STREAM_STATUS_AUDIOPLAY;
      HDAudioPlayer.getInstance().startPlay(_userId);
    }
  }

  protected boolean stopAudioPlay() {
    // Only the audio state is stopped here; any other state is left as is and false is returned.
    if (_currentStatus == HDStreamStatus.HD_STREAM_STATUS_AUDIOPLAY) {
      HDAudioPlayer.getInstance().stopPlay(_userId);
      _currentStatus = HDStreamStatus.HD_STREAM_STATUS_NOTPLAY;
      return true;
    }
    return false;
  }

  protected void startVideoPlay() throws Exception{
    if (_currentStatus != HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY) {
      if (_currentStatus == HDStreamStatus.HD_STREAM_STATUS_AUDIOPLAY) {
        // Stopping the audio element also removes it from the player map; from here on, audio goes
        // to the video player if one is set.
        HDAudioPlayer.getInstance().stopPlay(_userId);
      }
      if (_myPlayer == null) {
        _currentStatus = HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAYWITHOUTVIEW;
      } else {
        _myPlayer.startPlay();
        _currentStatus = HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY;

      }
    }
  }

	protected boolean stopVideoPlay(){
		// A video stop discards the player; the without-view state just resets. Both return true,
		// and any other state returns false.
		if (_currentStatus == HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY) {
			_myPlayer.stopPlay();
			_myPlayer = null;
			_currentStatus = HDStreamStatus.HD_STREAM_STATUS_NOTPLAY;

			return true;
		}
    else if (_currentStatus == HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAYWITHOUTVIEW) {
      _currentStatus = HDStreamStatus.HD_STREAM_STATUS_NOTPLAY;

      return true;
    }
    return false;

	}

  /**
   * Setting a player during active video stops the previous player and starts the new one.
   */
  protected void setPlayer(HDVideoPlayer hdVideoPlayer) throws Exception {
    // In the idle or audio state the player is only stored, and the next startVideoPlay starts it.
    // In the without-view state it starts at once and the state becomes video.
    if (_currentStatus == HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY) {
      _myPlayer.stopPlay();
    }
    _myPlayer = hdVideoPlayer;
    if (_currentStatus == HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAYWITHOUTVIEW) {
      _myPlayer.startPlay();
      _currentStatus = HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY;
    }
    else {
      if (_currentStatus == HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY) {
        _myPlayer.startPlay();
      }
    }
  }

  protected void putAudio(byte[] pcm, long ptsus) {
    switch (_currentStatus) {
      case HD_STREAM_STATUS_AUDIOPLAY: {
        HDAudioPlayer.getInstance().pushData(pcm, _userId);
        break;
      }
      case HD_STREAM_STATUS_VIDEOPLAY: {
        // Only the video path receives the timestamp; the audio-only path drops it.
        _myPlayer.pushAudio(pcm, ptsus);
        break;
      }
      default:
        break;
    }
  }

  protected void putVideo(byte[] yuv, long ptsus) {
    // Video is dropped in every other state, including without-view, until a player is attached.
    if (_currentStatus == HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY) {
      _myPlayer.pushVideo(yuv, ptsus);
    }
  }

  protected float getCurrentVolumes() {
    switch(_currentStatus) {
      case HD_STREAM_STATUS_AUDIOPLAY:
        return HDAudioPlayer.getInstance().getCurrentVolume(_userId);
      case HD_STREAM_STATUS_VIDEOPLAY:
        return _myPlayer.getCurrentVolume();
      default:
        return 0;
    }
  }

  protected float getBufferTime() {
    switch (_currentStatus) {
      case HD_STREAM_STATUS_AUDIOPLAY:
        // The audio path already returns seconds, converted from the buffered sample count by
        // HDAudioPlayer.
        return HDAudioPlayer.getInstance().getBufferTime(_userId);
      case HD_STREAM_STATUS_VIDEOPLAY:
        return _myPlayer.getBufferTime();
      default:
        return 0;
    }
  }

  protected int getVideoFrame() {
    switch(_currentStatus) {
      case HD_STREAM_STATUS_AUDIOPLAY:
        return 0;
      case HD_STREAM_STATUS_VIDEOPLAY:
        return _myPlayer.getVideoFrames();
      default:
        return 0;
    }
  }

  protected long getAudioTimeStamp() {
    switch(_currentStatus) {
      case HD_STREAM_STATUS_AUDIOPLAY:
        return 0;
      case HD_STREAM_STATUS_VIDEOPLAY:
        return _myPlayer.getAudioTimeStamp();
      default:
        return 0;
    }
  }

  protected long getVideoTimeStamp() {
    switch(_currentStatus) {
      case HD_STREAM_STATUS_AUDIOPLAY:
        return 0;
      case HD_STREAM_STATUS_VIDEOPLAY:
        return _myPlayer.getVideoTimeStamp();
      default:
        return 0;
    }
  }



  protected boolean isVideoPlay() {
    if (_currentStatus == HDStreamStatus.HD_STREAM_STATUS_VIDEOPLAY) return true;
    return false;
  }

	private HDStreamStatus _currentStatus;

  private HDVideoPlayer _myPlayer;

  private String _userId;
}
