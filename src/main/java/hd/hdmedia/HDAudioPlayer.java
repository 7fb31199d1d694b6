/*
 * Singleton that keeps one HDAudioElement per stream id in a HashMap, built at a fixed 16000 Hz
 * with the module's play and max latency. The other methods forward to the element for that id and
 * do nothing, or return 0, for unknown ids. stopPlay and stopPlayAll stop elements and remove them
 * from the map.
 */
package hd.hdmedia;

import java.util.HashMap;
import java.util.Map;

class HDAudioPlayer {

	private static final HDAudioPlayer _HDAudioPlay = new HDAudioPlayer();

	private Map<String, HDAudioElement> _playMap;

	private HDAudioPlayer() {
		_playMap = new HashMap<String, HDAudioElement>();
	}
	
	protected static HDAudioPlayer getInstance() {
		return _HDAudioPlay;
	}

	protected void startPlay(String id) throws Exception{
		// An element is created only on the first start for an id; later starts reuse it, and the
		// element ignores a start while it is already playing.
		if (!_playMap.containsKey(id)) {
      HDAudioElement newElement = new HDAudioElement(_sampleRate, HDMediaModule.getInstance()._audioPlayLatency, HDMediaModule.getInstance()._audioMaxLatency);
      _playMap.put(id, newElement);
    }
		_playMap.get(id).startPlay();
	}

	protected void stopPlay(String id) {
		if (_playMap.containsKey(id)) {
			_playMap.get(id).stopPlay();
      // Removing the entry after stopping means the next startPlay for this id builds a fresh
      // element and a fresh buffer.
      _playMap.remove(id);
		}
	}

  protected void stopPlayAll() {
    for (String id : _playMap.keySet())
    {
      _playMap.get(id).stopPlay();
    }
    _playMap.clear();
  }

	protected void pushData(byte[] data, String id) {
		if (_playMap.containsKey(id)) {
			_playMap.get(id).pushData(data);
		}
	}

	protected float getCurrentVolume(String id) {
		if (_playMap.containsKey(id)) {
			return _playMap.get(id).getCurrentVolume();
		}
		return 0;
	}

  /**
   * Converts the buffer's sample count to seconds: 8000 samples at 16000 Hz gives 0.5.
   */
  protected float getBufferTime(String id) {
    if (_playMap.containsKey(id)) {
      return (float) _playMap.get(id).getBufferTime() / _sampleRate;
    }
    else return 0.0f;
  }

	private int _sampleRate = 16000;
}
