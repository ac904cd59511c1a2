/*
 * Base64-encodes bytes with the class's own 64-character table and '=' padding, and returns the
 * encoded text as bytes.
 */
package eltario.houmate.util;

/**
 * 按本类自己的64字符码表做Base64编码（码表字符均可直接放入URL）
 * */
public class ObfuseTableBase64 {

	private static final char[] TABLE = "QWERTYUIOPASDFGHJKLZXCVBNMqwertyuiopasdfghjklzxcvbnm0123456789-_".toCharArray();
	private static final char PAD = '=';

	public static byte[] encode(byte[] data) {
		StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
		for (int i = 0; i < data.length; i += 3) {
			// Packs up to three bytes into 24 bits; for example, the single byte 0x4D gives table
			// indices 19 and 16, followed by two pads.
			int n = (data[i] & 0xff) << 16;
			if (i + 1 < data.length) n |= (data[i + 1] & 0xff) << 8;
			if (i + 2 < data.length) n |= data[i + 2] & 0xff;
			sb.append(TABLE[n >> 18 & 63]).append(TABLE[n >> 12 & 63]);
			sb.append(i + 1 < data.length ? TABLE[n >> 6 & 63] : PAD);
			sb.append(i + 2 < data.length ? TABLE[n & 63] : PAD);
		}
		return sb.toString().getBytes();
	}
}
