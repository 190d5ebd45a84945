/*
 * concat returns a new array of a's bytes followed by b's; a null argument throws
 * NullPointerException.
 */
package common;

public class ByteUtils {
	public static byte[] concat(byte[] a, byte[] b) {
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}
}
