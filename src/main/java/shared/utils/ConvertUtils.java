package shared.utils;

/*
 * Conversions used to build ids.
 */
public class ConvertUtils {
	// The int's 32 bits as hexadecimal, left-padded with zeros to digits characters
	public static String hexFormat(int value, int digits) {
		// Negative values give all eight digits, e.g. -1 gives ffffffff. Longer results are never
		// cut.
		String hex=Integer.toHexString(value);
		while (hex.length() < digits) {
			hex="0"+hex;
		}
		return hex;
	}
	// The first four bytes as a big-endian int
	public static int getInt(byte[] bytes) {
		// Needs at least four bytes.
		return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
	}
}
