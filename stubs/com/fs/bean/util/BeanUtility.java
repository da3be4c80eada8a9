// Stands in for the maker's com.fs.bean.util.BeanUtility (not available): the current date and time as SQL values.
package com.fs.bean.util;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;

public class BeanUtility {
	private BeanUtility() {
	}

	public static Date getCurrentDate() {
		return Date.valueOf(LocalDate.now());
	}

	public static Time getCurrentTime() {
		return Time.valueOf(LocalTime.now());
	}

	public static Timestamp getCurrentTimestamp() {
		return new Timestamp(System.currentTimeMillis());
	}
}
