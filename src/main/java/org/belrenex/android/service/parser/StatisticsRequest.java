/*
 * Holds the statistics call's body as a list of Items, each a plain bean filled through its
 * setters and read back through its getters; nothing here checks or converts the values.
 */
package org.belrenex.android.service.parser;

import java.util.List;

/**
 * Body of the statistics call: one item per exercise with its server id (ts).
 */
public class StatisticsRequest {
	private List<Items> items;

	public List<Items> getItems() {
		return items;
	}

	public void setItems(List<Items> items) {
		this.items = items;
	}

	public static class Items {
		private long ts;
		/**
		 * Boxed, unlike the other fields, so an item can carry no status at all, and getStatus can
		 * return null.
		 */
		private Integer status;
		private boolean negative_factor;
		private int tc;
		private int viewcnt;

		public long getTs() {
			return ts;
		}

		public void setTs(long ts) {
			this.ts = ts;
		}

		public Integer getStatus() {
			return status;
		}

		public void setStatus(Integer status) {
			this.status = status;
		}

		public boolean isNegative_factor() {
			return negative_factor;
		}

		public void setNegative_factor(boolean negative_factor) {
			this.negative_factor = negative_factor;
		}

		public int getTc() {
			return tc;
		}

		public void setTc(int tc) {
			this.tc = tc;
		}

		public int getViewcnt() {
			return viewcnt;
		}

		public void setViewcnt(int viewcnt) {
			this.viewcnt = viewcnt;
		}
	}
}
