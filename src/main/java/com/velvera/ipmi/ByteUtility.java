package com.velvera.ipmi;

import java.text.DecimalFormat;

public class ByteUtility {

	/**
	 * @return the size as text with a 1024-based unit, such as "931.5 GB"
	 */
	public static String readableFileSize(long size) {
		if (size <= 0) {
			return "0 B";
		}
		String[] units = { "B", "KB", "MB", "GB", "TB", "PB", "EB" };
		int unit = (int) (Math.log(size) / Math.log(1024));
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, unit)) + " " + units[unit];
	}
}
