package com.elrira.xiaoer.until;

/**
 * 字符串工具类
 *
 */
public class StringUtil {
	/**
	 * 截取字符串，超过长度时只保留前length个字符
	 * @param str
	 * @param length
	 * @return
	 */
	public static String subString(String str, int length) {
		// A null str comes back as null. For example, ("abcdef", 3) gives "abc" and ("ab", 3)
		// gives "ab".
		if (str == null || str.length() <= length) {
			return str;
		}
		return str.substring(0, length);
	}
}
