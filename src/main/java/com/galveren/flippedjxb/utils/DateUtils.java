package com.galveren.flippedjxb.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
	/**
	 * 将字符串转换为毫秒数
	 * @param dateStr
	 * @param pattern
	 * @return
	 */
	public static long stringToLong(String dateStr, String pattern) throws ParseException {
		// A string that cannot be parsed surfaces as ParseException, not as 0.
		Date date = stringToDate(dateStr, pattern);
		if (date == null) {
			return 0;
		} else {
			return dateToLong(date);
		}
	}

	/**
	 * 字符串转换为日期
	 * @param dateStr
	 * @param pattern
	 * @return
	 * @throws ParseException
	 */
	public static Date stringToDate(String dateStr, String pattern) throws ParseException {
		// A new formatter on each call, because SimpleDateFormat is not thread-safe. Parsing uses
		// the device's default time zone and locale.
		return new SimpleDateFormat(pattern).parse(dateStr);
	}

	/**
	 * Date转换为毫秒数
	 * @param date
	 * @return
	 */
	public static long dateToLong(Date date) {
		return date.getTime();
	}
}
