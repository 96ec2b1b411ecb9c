/*
 * Holds the server's answer to exercise creation as a list of CreatedTSList entries, one per
 * translation, read through plain getters once the response is parsed into this bean.
 */
package org.belrenex.android.service.parser;

import java.util.List;

/**
 * Exercise creation response: per translation, the server ids of its direct (passive), backward
 * (active) and fill-in-blank (spelling) exercises.
 */
public class TSCreateResponse extends AbstractResponse {
	private List<CreatedTSList> created;

	public List<CreatedTSList> getCreated() {
		return created;
	}

	public void setCreated(List<CreatedTSList> created) {
		this.created = created;
	}

	public static class CreatedTSList {
		private Long translationId;
		/**
		 * All ids are boxed Long, the translation id included, so any of them can be null when the
		 * answer leaves it out; callers that unbox them must check first.
		 */
		private Long direct;
		private Long backward;
		private Long fillinblank;

		public Long getTranslationId() {
			return translationId;
		}

		public void setTranslationId(Long translationId) {
			this.translationId = translationId;
		}

		public Long getDirect() {
			return direct;
		}

		public void setDirect(Long direct) {
			this.direct = direct;
		}

		public Long getBackward() {
			return backward;
		}

		public void setBackward(Long backward) {
			this.backward = backward;
		}

		public Long getFillinblank() {
			return fillinblank;
		}

		public void setFillinblank(Long fillinblank) {
			this.fillinblank = fillinblank;
		}
	}
}
