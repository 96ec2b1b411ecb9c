/*
 * Holds the answer to a dictionary lookup: the dictionaries consulted, each with an integer id and
 * a name, and for each text item a link carrying its word details.
 */
package org.belrenex.android.model;

import java.util.List;

/**
 * A dictionary lookup: the source dictionaries and, per looked-up item, its word details.
 */
public class ReaderDictionary {
	private Long id;
	private List<DictionaryInfo> dictionaryInfo;
	private List<TextItemLink> textItemWordInfo;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public List<DictionaryInfo> getDictionaryInfo() {
		return dictionaryInfo;
	}

	public void setDictionaryInfo(List<DictionaryInfo> dictionaryInfo) {
		this.dictionaryInfo = dictionaryInfo;
	}

	public List<TextItemLink> getTextItemWordInfo() {
		return textItemWordInfo;
	}

	public void setTextItemWordInfo(List<TextItemLink> textItemWordInfo) {
		this.textItemWordInfo = textItemWordInfo;
	}

	public static class DictionaryInfo {
		/**
		 * Integer, matching the Integer dictionaryId that each WordDetail carries, while the
		 * lookup's own id is a Long.
		 */
		private Integer id;
		private String name;

		public Integer getId() {
			return id;
		}

		public void setId(Integer id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * Ties one text item, through textItemId, to the WordDetail translations found for it. _id is
	 * the link's own id and is separate from textItemId.
	 */
	public static class TextItemLink {
		private int _id;
		private int textItemId;
		/**
		 * Null until set, so a text item with no details may arrive as null and not as an empty
		 * list.
		 */
		private List<WordDetail> worddetails;

		public int get_id() {
			return _id;
		}

		public void set_id(int _id) {
			this._id = _id;
		}

		public int getTextItemId() {
			return textItemId;
		}

		public void setTextItemId(int textItemId) {
			this.textItemId = textItemId;
		}

		public List<WordDetail> getWorddetails() {
			return worddetails;
		}

		public void setWorddetails(List<WordDetail> worddetails) {
			this.worddetails = worddetails;
		}
	}
}
