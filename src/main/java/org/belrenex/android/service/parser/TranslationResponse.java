package org.belrenex.android.service.parser;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.belrenex.android.model.ReaderDictionary;
import org.belrenex.android.model.WordDetail;

/**
 * <b>Dictionary translation call response.</b>
 */
public class TranslationResponse extends AbstractResponse { 
	
	/**
	 * List of sources dictionary have been returned for a word/phrase entry.
	 */
	private List<ReaderDictionary.DictionaryInfo> dictionaryInfo;
	
	/**
	 * List of returned detail for each source dictionary returned for the current tap.
	 */
	private List<WordDetail> worddetails;

	/**
	 * Get List of sources dictionary have been returned for that word/phrase entry.
	 */
	@JsonProperty("dictionaryInfo")
	public List<ReaderDictionary.DictionaryInfo> getDictionaryInfo() {
		// The annotations on both accessors fix the key as "dictionaryInfo", so renaming these
		// methods leaves the JSON format unchanged.
		return dictionaryInfo;
	}

	/**
	 * Set List of sources dictionary have been returned for that word/phrase entry.
	 */
	@JsonProperty("dictionaryInfo")
	public void setDictionaryInfo(List<ReaderDictionary.DictionaryInfo> dictionaryInfo) {
		this.dictionaryInfo = dictionaryInfo;
	}

	/**
	 * Details for tap search.
	 */
	@JsonProperty("worddetails")
	public List<WordDetail> getWorddetails() {
		// The key is all lowercase. A body using "wordDetails" is ignored as unknown, leaving this
		// null.
		return worddetails;
	}

	/**
	 * Set details for tap search.
	 */
	@JsonProperty("worddetails")
	public void setWorddetails(List<WordDetail> WordDetails) {
		this.worddetails = WordDetails;
	}
}
