/*
 * Computes the MD5 digest of a string and writes it as lowercase hexadecimal, two characters per
 * byte, so a result is 32 characters long; encode chooses the charset and passes the digest bytes
 * to the hex helpers.
 */
package com.privalio.crowcity.sgin;

import java.security.MessageDigest;

/**
 * MD5Util md5加密
 *
 */
public class MD5Util {

	// 返回形式为数字跟字符串
	private static String byteToHexString(byte bByte) {

		// A negative byte such as -1 becomes 255 here, which splits into 15 and 15 and gives "ff".
		int iRet = bByte;
		if (iRet < 0) {
			iRet += 256;
		}
		int iD1 = iRet / 16;
		int iD2 = iRet % 16;

		return hexDigits[iD1] + hexDigits[iD2];
	}

	// 转换字节数组为16进制字串
	private static String byteArrayToHexString(byte[] b) {

		StringBuffer resultSb = new StringBuffer();

		for (int i = 0; i < b.length; i++) {

			resultSb.append(byteToHexString(b[i]));

		}

		return resultSb.toString();
	}

	private static final String[] hexDigits = { "0", "1", "2", "3", "4", "5","6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };

	/**
	 * @param strObj
	 * @param charset
	 *            加密编码字符 ：当为空或者空""值时，默认为后台编码格式
	 * @return String md5 字段串
	 */
	public static String encode(String strObj, String charset) {

		String resultString = null;

		try {

			MessageDigest md = MessageDigest.getInstance("MD5");

			if (charset != null && !"".equals(charset)) {
				resultString = byteArrayToHexString(md.digest(strObj.getBytes(charset)));
			} else

				resultString = byteArrayToHexString(md.digest(strObj.getBytes()));

		} catch (Exception e) {
			// A failure such as an unknown charset name or a null input string gives null instead
			// of an exception.
			resultString = null;
		}

		return resultString;
	}

}
