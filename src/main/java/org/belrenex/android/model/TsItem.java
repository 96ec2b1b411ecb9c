/*
 * Holds one exercise card: its id, the translation it drills, its lesson type, a timestamp and a
 * nested status. The status groups the learning counters kept for that card.
 */
package org.belrenex.android.model;

/**
 * One exercise card: a translation in one lesson mode (type), with its learning status.
 */
public class TsItem {
	private Long id;
	private CardStatus status;
	/**
	 * A String here while LessonMode codes are integers, so a value must be converted when moving
	 * between the two.
	 */
	private String type;
	private Long translationId;
	private Long timestamp;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public CardStatus getStatus() {
		return status;
	}

	public void setStatus(CardStatus status) {
		this.status = status;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Long getTranslationId() {
		return translationId;
	}

	public void setTranslationId(Long translationId) {
		this.translationId = translationId;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * status 1 marks a known card; cValue counts right answers in a row, up to 3.
	 */
	public static class CardStatus {
		/**
		 * These boxed Integers stay null until set, unlike the primitive flag below, which starts
		 * as false.
		 */
		private Integer status;
		private Integer viewCount;
		private Integer cValue;
		private boolean isnegativefactor;

		public Integer getStatus() {
			return status;
		}

		public void setStatus(Integer status) {
			this.status = status;
		}

		public Integer getViewCount() {
			return viewCount;
		}

		public void setViewCount(Integer viewCount) {
			this.viewCount = viewCount;
		}

		public Integer getcValue() {
			return cValue;
		}

		public void setcValue(Integer cValue) {
			this.cValue = cValue;
		}

		public boolean isIsnegativefactor() {
			return isnegativefactor;
		}

		public void setIsnegativefactor(boolean isnegativefactor) {
			this.isnegativefactor = isnegativefactor;
		}
	}
}
