/*
 * Plain data holders for a chapter's text, arranged in three nested levels: sections, the text
 * chunks within a section and the items within a chunk. Each level has an id and start and end
 * positions, and sections and chunks also have start and end times. The classes only hold what
 * their setters receive. Nothing checks that positions or times are ordered, or that inner ranges
 * lie within outer ones.
 */
package org.belrenex.android.model;

import java.util.List;

/**
 * Chapter text: sections of text chunks, each chunk with its items.
 */
public class Chapter {
	private Long id;
	private List<Section> sectionList;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public List<Section> getSectionList() {
		return sectionList;
	}

	/**
	 * Stores the list reference as given, so later changes to that list show through. It stays
	 * null until set, and callers that iterate over the sections must handle that.
	 */
	public void setSectionList(List<Section> sectionList) {
		this.sectionList = sectionList;
	}

	/**
	 * A span of the chapter with a position range and a time range, holding its text chunks.
	 */
	public static class Section {
		private Long id;
		private int positionStart;
		private int positionEnd;
		/**
		 * Times are int here but long in TextChunk, so moving a value from a chunk to a section
		 * needs a narrowing cast.
		 */
		private int timeStart;
		private int timeEnd;
		private List<TextChunk> textChunk;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public int getPositionStart() {
			return positionStart;
		}

		public void setPositionStart(int positionStart) {
			this.positionStart = positionStart;
		}

		public int getPositionEnd() {
			return positionEnd;
		}

		public void setPositionEnd(int positionEnd) {
			this.positionEnd = positionEnd;
		}

		public int getTimeStart() {
			return timeStart;
		}

		public void setTimeStart(int timeStart) {
			this.timeStart = timeStart;
		}

		public int getTimeEnd() {
			return timeEnd;
		}

		public void setTimeEnd(int timeEnd) {
			this.timeEnd = timeEnd;
		}

		public List<TextChunk> getTextChunk() {
			return textChunk;
		}

		public void setTextChunk(List<TextChunk> textChunk) {
			this.textChunk = textChunk;
		}

		/**
		 * A piece of a section's text with its own position and time ranges and the items inside
		 * it.
		 */
		public static class TextChunk {
			private Long id;
			private int positionStart;
			private int positionEnd;
			private String text;
			private long timeStart;
			private long timeEnd;
			/**
			 * Null until set, like the other lists in these classes.
			 */
			private List<ChunkItem> item;

			public Long getId() {
				return id;
			}

			public void setId(Long id) {
				this.id = id;
			}

			public int getPositionStart() {
				return positionStart;
			}

			public void setPositionStart(int positionStart) {
				this.positionStart = positionStart;
			}

			public int getPositionEnd() {
				return positionEnd;
			}

			public void setPositionEnd(int positionEnd) {
				this.positionEnd = positionEnd;
			}

			public String getText() {
				return text;
			}

			public void setText(String text) {
				this.text = text;
			}

			public long getTimeStart() {
				return timeStart;
			}

			public void setTimeStart(long timeStart) {
				this.timeStart = timeStart;
			}

			public long getTimeEnd() {
				return timeEnd;
			}

			public void setTimeEnd(long timeEnd) {
				this.timeEnd = timeEnd;
			}

			public List<ChunkItem> getItem() {
				return item;
			}

			public void setItem(List<ChunkItem> item) {
				this.item = item;
			}

			/**
			 * The innermost level, with only an id and a position range and no text or time.
			 */
			public static class ChunkItem {
				private Long id;
				private int positionStart;
				private int positionEnd;

				public Long getId() {
					return id;
				}

				public void setId(Long id) {
					this.id = id;
				}

				public int getPositionStart() {
					return positionStart;
				}

				public void setPositionStart(int positionStart) {
					this.positionStart = positionStart;
				}

				public int getPositionEnd() {
					return positionEnd;
				}

				public void setPositionEnd(int positionEnd) {
					this.positionEnd = positionEnd;
				}
			}
		}
	}
}
