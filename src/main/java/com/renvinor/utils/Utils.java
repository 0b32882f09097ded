package com.renvinor.utils;

/**
 * Small helpers shared by the library.
 */
public class Utils {
	/**
	 * The smallest power of two that is at least value; 1 for values up to 1. Example: 100 gives
	 * 128, 128 gives 128.
	 */
	public static int upperPow2(int value) {
		int pow2 = 1;
		while (pow2 < value) {
			pow2 <<= 1;
		}
		return pow2;
	}

	/**
	 * Turns a string of hex digit pairs (either case, as SQL's hex() gives) into the bytes they
	 * stand for. Example: "01FF" gives { 0x01, (byte) 0xFF }.
	 */
	public static byte[] hexStringToByteArray(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(i * 2), 16);
			int low = Character.digit(hex.charAt(i * 2 + 1), 16);
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}
}
