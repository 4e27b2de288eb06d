package com.arialyy.aria.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/** Stand-in for the changed Aria download library, which no registry serves. */
public class CheckUtil {
	/** The file's MD5 in lower-case hex, or "" when it can't be read. */
	public static String getMD5(String path) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(path);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				md5.update(buf, 0, n);
			}
			in.close();
			return String.format("%032x", new BigInteger(1, md5.digest()));
		} catch (Exception e) {
			return "";
		}
	}
}
