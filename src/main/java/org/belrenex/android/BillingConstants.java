/*
 * Holds the premium item id sent to the store and the response codes, whose positions in the enum
 * map the store's integer codes to values.
 */
package org.belrenex.android;

/**
 * Values of the store's billing protocol.
 */
public final class BillingConstants {
	public static final String PREMIUM_ITEM_ID = "org.belrenex.android.dictionary_en_id.premium";

	private BillingConstants() {
	}

	/**
	 * Response codes in the order of their numbers.
	 */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * Maps a number by ordinal position: 0 gives RESULT_OK and 3 gives
		 * RESULT_BILLING_UNAVAILABLE. Any out-of-range number, such as -1 or 7, gives RESULT_ERROR
		 * instead of throwing, so reordering the constants changes the mapping.
		 */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}
}
