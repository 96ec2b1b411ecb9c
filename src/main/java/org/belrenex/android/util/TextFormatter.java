/*
 * Joins the lines with a newline only between entries, so ["a", "b"] gives "a\nb"; a null list
 * gives the empty string, as an empty one does.
 */
package org.belrenex.android.util;

import java.util.List;

/**
 * Turns a list of example sentences into the one string the database keeps.
 */
public final class TextFormatter {
	private TextFormatter() {
	}

	/**
	 * One example a line; no examples give an empty string.
	 */
	public static String format(List<String> lines) {
		StringBuilder sb = new StringBuilder();
		if (lines != null) {
			for (String line : lines) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(line);
			}
		}
		return sb.toString();
	}
}
