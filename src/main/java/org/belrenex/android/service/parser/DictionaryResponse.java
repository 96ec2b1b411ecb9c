/*
 * Response type that BindingParser.parse fills from JSON, adding one lookupDictionary property to
 * what AbstractResponse carries.
 */
package org.belrenex.android.service.parser;

import org.belrenex.android.model.ReaderDictionary;

/**
 * ReaderDictionary Call Response object. Extends AbstractResponse.
 */
public class DictionaryResponse extends AbstractResponse{

	private ReaderDictionary lookupDictionary;

	public ReaderDictionary getLookupDictionary() {
		return lookupDictionary;
	}

	public void setLookupDictionary(ReaderDictionary lookupDictionary) {
		this.lookupDictionary = lookupDictionary;
	}

}
