/*
 * Formats times for display: friendlyTime turns the age of a Date into a relative label, and
 * calculateYears turns a yyyy-MM-dd birth date into completed years as text.
 */
package com.elrira.xiaoer.until;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间工具类
 *
 */
public class TimeUtil {
	/**
	 * 友好的时间显示：刚刚、几分钟前、几小时前、昨天、前天、几天前，更早的显示日期
	 * @param time
	 * @return
	 */
	public static String friendlyTime(Date time) {
		if (time == null) {
			return "";
		}
		long diff = System.currentTimeMillis() - time.getTime();
		long minute = 60 * 1000;
		long hour = 60 * minute;
		long day = 24 * hour;
		// A future time gives a negative diff and so shows as just now; 90 minutes ago gives 90/60
		// = 1 hour.
		if (diff < minute) {
			return "刚刚";
		} else if (diff < hour) {
			return diff / minute + "分钟前";
		} else if (diff < day) {
			return diff / hour + "小时前";
		} else if (diff < 2 * day) {
			return "昨天";
		} else if (diff < 3 * day) {
			return "前天";
		} else if (diff < 10 * day) {
			return diff / day + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(time);
	}

	/**
	 * 根据出生日期（yyyy-MM-dd）计算周岁，日期无法解析时返回""
	 * @param born
	 * @return
	 */
	public static String calculateYears(String born) {
		Date date;
		try {
			date = new SimpleDateFormat("yyyy-MM-dd").parse(born);
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
		Calendar bornCal = Calendar.getInstance();
		bornCal.setTime(date);
		Calendar now = Calendar.getInstance();
		int years = now.get(Calendar.YEAR) - bornCal.get(Calendar.YEAR);
		// Subtracts a year while this year's birthday is still ahead: born on day 20 of a month
		// and checked on day 19 of that month ten years on gives 10 - 1 = 9.
		if (now.get(Calendar.MONTH) < bornCal.get(Calendar.MONTH)
				|| (now.get(Calendar.MONTH) == bornCal.get(Calendar.MONTH)
						&& now.get(Calendar.DAY_OF_MONTH) < bornCal.get(Calendar.DAY_OF_MONTH))) {
			years--;
		}
		return years + "";
	}
}
