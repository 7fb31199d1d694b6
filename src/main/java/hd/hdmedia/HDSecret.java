package hd.hdmedia;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes the app id: AES under the key held here, as lowercase hex. The result namespaces room
 * ids and keys the config request.
 */
class HDSecret {

	/**
	 * 16 bytes, so AES-128.
	 */
	private static final byte[] KEY = "hd.hdmedia.appid".getBytes();

	public static String getAesCode(String appId) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			// PKCS5 pads to whole 16-byte blocks. A 16-character app id becomes 32 bytes, which is
			// 64 hex characters.
			byte[] code = cipher.doFinal(appId.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : code) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			Log.e("wz-secret", e.toString());
			// Null on any failure.
			return null;
		}
	}
}
