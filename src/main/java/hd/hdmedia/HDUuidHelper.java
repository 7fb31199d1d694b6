package hd.hdmedia;

import java.util.UUID;

/**
 * One random UUID for this process, tagging every status point.
 */
class HDUuidHelper {

	private static final HDUuidHelper _uuidHelper = new HDUuidHelper();

	private final String _uuid;

	private HDUuidHelper() {
		// Made once, when the class loads, and unchanged until the process ends.
		_uuid = UUID.randomUUID().toString();
	}

	public static HDUuidHelper getInstance() {
		return _uuidHelper;
	}

	public String getUuidString() {
		return _uuid;
	}
}
