/*
 * Response bound from JSON by BindingParser.parse, adding a ts list of TsItem entries.
 */
package org.belrenex.android.service.parser;

import java.util.List;

import org.belrenex.android.model.TsItem;

/**
 * TS lesson call response.
 */
public class TSLessonResponse extends AbstractResponse {

	private List<TsItem> ts;

	public List<TsItem> getTs() {
		return ts;
	}

	public void setTs(List<TsItem> ts) {
		this.ts = ts;
	}	

}
