/*
 * Streams a file through MD5 in 1 KB reads and returns the digest as hex.
 */
package com.valmerix.mifi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	/**
	 * @return the file's MD5 as 32 lowercase hex digits, the form of the server's mifi.zip.md5
	 */
	public static String computeMd5(File file) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream is = new FileInputStream(file);
		byte[] buffer = new byte[1024];
		int read;
		while ((read = is.read(buffer)) != -1) {
			digest.update(buffer, 0, read);
		}
		is.close();
		// BigInteger with signum 1 reads the digest as a non-negative number, and %032x pads with
		// leading zeros, so a digest starting with a zero byte still gives 32 digits.
		return String.format("%032x", new BigInteger(1, digest.digest()));
	}
}
