package hd.hdmedia;

/**
 * One queued chunk of media and its timestamp; copyData hands the held bytes out from the front.
 */
class HDMediaDataElement {

	private byte[] _data;
	private int _offset;
	private long _timeStamp;

	public HDMediaDataElement(byte[] data, long timeStamp) {
		// The element keeps the caller's array itself, so later writes to that array change what
		// is handed out.
		_data = data;
		_offset = 0;
		_timeStamp = timeStamp;
	}

	/**
	 * Hands out and consumes the first length bytes still held; 0 means all that is left.
	 */
	public byte[] copyData(int length) {
		// Out of range means the rest. With 6 bytes held, copyData(4) gives 4 bytes and a second
		// call gives 2.
		if (length <= 0 || length > getDataLength()) {
			length = getDataLength();
		}
		byte[] out = new byte[length];
		System.arraycopy(_data, _offset, out, 0, length);
		_offset += length;
		return out;
	}

	public int getDataLength() {
		return _data.length - _offset;
	}

	public long getTimeStamp() {
		return _timeStamp;
	}
}
