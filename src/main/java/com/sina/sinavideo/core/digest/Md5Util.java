/*
 * Turns text into a lowercase hex MD5 string using one shared MessageDigest created at class load.
 * md5 gets the string's bytes in the platform default charset, and digestBytes hashes them under a
 * class lock, because the shared digest holds state between update and digest. The result is null
 * for null input or when MD5 is unavailable.
 */
package com.sina.sinavideo.core.digest;

import com.sina.sinavideo.util.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 utility class.
 * 
 */
public class Md5Util {
    private static String TAG = "MD5Util";
	private static MessageDigest digest = null;

	static {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Logger.error(TAG, "MessageDigest.init.Exception : " + e.getMessage());
		}

	}

	/**
	 * To compute the MD5 string value of a give string.
	 * 
	 * @param content
	 * @return MD5 result.
	 */
	public static String md5(String content) {
		if (content != null) {
	        return digestBytes(content.getBytes());
		}
		return null;
	}

	private static String digestBytes(byte[] bytesOfRaw) {
		if (digest != null && bytesOfRaw != null) {
			synchronized (Md5Util.class) {
				digest.update(bytesOfRaw);
				byte[] bytesOfDigest = digest.digest();
				if (bytesOfDigest != null) {
					StringBuffer sbuf = new StringBuffer();
					for (int i = 0; i < bytesOfDigest.length; i++) {
						String s = Integer.toHexString(bytesOfDigest[i] & 0xff);
						// Pads bytes below 16 with a leading zero, so 0x0a becomes "0a" and the
						// result is always 32 characters.
						if (s.length() < 2) {
							sbuf.append(0);
						}
						sbuf.append(s);
					}
					return sbuf.toString();
				}
			}
		}
		return null;
	}
}
