/*
 * Maps each exercise kind to a fixed integer code and back.
 */
package org.belrenex.android.model;

/**
 * Exercise kinds; the code is what the ts table's type column and the lesson bundle carry.
 */
public enum LessonMode {
	passive(0),
	active(1),
	fib(2);

	private final Integer code;

	private LessonMode(int code) {
		this.code = Integer.valueOf(code);
	}

	public Integer getCode() {
		return code;
	}

	/**
	 * Searches the three modes in order. A code with no match, such as 3, returns null instead of
	 * throwing.
	 */
	public static LessonMode fromCode(int code) {
		for (LessonMode mode : values()) {
			if (mode.code.intValue() == code) {
				return mode;
			}
		}
		return null;
	}
}
