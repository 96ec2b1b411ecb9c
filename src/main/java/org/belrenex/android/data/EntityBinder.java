/*
 * Maps the app's model objects to and from SQLite rows. toContentValues turns a supported entity
 * into ContentValues keyed by column name, and fromCursor builds a bean of the requested class
 * from the current row of a Cursor. Both public methods dispatch on the exact class to one private
 * converter per type. Writers for child rows take the parent key from the caller and store it as a
 * foreign-key column. Readers pick columns by position, so each one depends on the column order of
 * the query that produced the cursor; some types can only be read, and Long, String and Integer
 * read just column 0.
 */
package org.belrenex.android.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.belrenex.android.model.Chapter;
import org.belrenex.android.model.Copyright;
import org.belrenex.android.model.ReaderDictionary;
import org.belrenex.android.model.TsItem;
import org.belrenex.android.model.WordDetail;
import org.belrenex.android.util.TextFormatter;
import org.belrenex.android.service.parser.ExerciseReqInfo;
import org.belrenex.android.service.parser.StatisticsRequest;

/**
 * Has no fields; every member is static, so nothing is kept between calls.
 */
public class EntityBinder {

	/**
	 * Create content values which contain given entity to insert it into database.
	 * @param anEntity instance of entity to insert
	 * @param aParentId is key of parent entity which must be supplied by user
	 * @return values to insert
	 */
	@SuppressWarnings("unchecked")
	public static ContentValues toContentValues(Object anEntity, Long aParentId) {
		ContentValues result = null;

		// Classes are compared with ==, so a subclass of a supported model is not matched and ends
		// in the IllegalArgumentException below; a null entity fails earlier with a
		// NullPointerException from getClass().
		if (Chapter.Section.TextChunk.class == anEntity.getClass()) { // TextChunk
			// aParentId is used only for TextChunk, Section, ChunkItem and TsItem; the other
			// converters ignore it, so callers may pass null for them.
			result = textChunkToValues(
					(Chapter.Section.TextChunk) anEntity, aParentId);
		} else if (Chapter.class == anEntity.getClass()) // ChapterText
			result = chapterTextToValues((Chapter) anEntity
			);

		else if (Chapter.Section.class == anEntity.getClass()) //Section
			result = sectionToValues((Chapter.Section) anEntity,
					aParentId);

		else if (Chapter.Section.TextChunk.ChunkItem.class == anEntity
				.getClass()) //ChunkItem
			result = chunkItemToValues(
					(Chapter.Section.TextChunk.ChunkItem) anEntity,
					aParentId);

		else if (ReaderDictionary.class == anEntity.getClass()) //ReaderDictionary
			result = readerDictionaryToValues((ReaderDictionary) anEntity);

		else if (WordDetail.class == anEntity.getClass()) //TextItemWordInfo
			result = wordInfoToValues((WordDetail) anEntity);

		else if (TsItem.class == anEntity.getClass())
			result = wordStatisticToValues((TsItem) anEntity, aParentId);
		else if (Copyright.class == anEntity.getClass())
			result = copyrightToValues((Copyright) anEntity);
		else {
			// Types that fromCursor can read but that have no writer here, such as
			// ReaderDictionary.TextItemLink, StatisticsRequest.Items or ExerciseReqInfo, also land
			// in this branch.
			throw new IllegalArgumentException("Can not bind entity to the bin: " + anEntity);
		}
		return result;
	}

	/**
	 * Get instances of entity classes from database. Database cursor must
	 * already be moved to the row to read.
	 * @param cursor is cursor already prepared and moved to the row
	 * @param beanClass is class of bean which will be returned
	 * @return bean read from the cursor, or null if cursor is null
	 */
	@SuppressWarnings("unchecked")
	public static <T> T fromCursor(Cursor cursor, Class<T> beanClass) {
		Object result = null;
		// A null cursor yields null rather than an exception; otherwise the cursor must already
		// sit on a valid row, because every converter reads by column index without moving it.
		if (cursor == null)
			return null;

		// The scalar branches further down read only column 0, which suits queries such as a
		// count; they use isAssignableFrom, but since Long, String and Integer are final classes
		// this matches only those exact classes.
		if (Chapter.Section.TextChunk.class == beanClass)
			result = textChunkFromCursor(cursor);

		else if (Chapter.class == beanClass) //ChapterText
			result = chapterTextFromCursor(cursor);

		else if (Chapter.Section.class == beanClass) //Section
			result = sectionFromCursor(cursor);

		else if (Chapter.Section.TextChunk.ChunkItem.class == beanClass) //ChunkItem
			result = chunkItemFromCursor(cursor);

		else if (ReaderDictionary.class == beanClass) //ReaderDictionary
			result = readerDictionaryFromCursor(cursor);

		else if (ReaderDictionary.TextItemLink.class == beanClass) //TextItemLink
			result = textItemLinkFromCursor(cursor);

		else if (WordDetail.class == beanClass) //TextItemWordInfo
			result = wordInfoFromCursor(cursor);

		else if (TsItem.class == beanClass) // WordStatistic
			result = wordStatisticFromCursor(cursor);

		else if (StatisticsRequest.Items.class.equals(beanClass) ) // statistics item
			result = statisticsItemFromCursor(cursor);

		else if (Long.class.isAssignableFrom(beanClass)) // single column value (e.g. count selected)
			result = cursor.getLong(0);

		else if (String.class.isAssignableFrom(beanClass)) // single column value
			result = cursor.getString(0);

		else if (Integer.class.isAssignableFrom(beanClass)) // single column value (e.g. count selected)
			result = cursor.getInt(0);

		else if (Copyright.class == beanClass) // Copyright
			result = copyrightFromCursor(cursor);

		else if (ExerciseReqInfo.class.equals(beanClass))
			result = exerciseRequestFromCursor(cursor);

		else {
			throw new IllegalArgumentException("Can not unbind entity : " + beanClass + " to the bean.");
		}
		// The cast is unchecked; each branch builds an object of the class it tested for, so the
		// returned value matches beanClass.
		return (T) result;
	}


	// ---------------------- ChapterText converters ---------------
	private static ContentValues chapterTextToValues(Chapter aChapterText) {
		ContentValues result = new ContentValues();
		// Only the key is written, and chapterTextFromCursor likewise restores only the id, from
		// column 0.
		result.put("_id", aChapterText.getId());
		return result;
	}


	private static Chapter chapterTextFromCursor(Cursor cursor) {
		Chapter result = new Chapter();
		result.setId(cursor.getLong(0));
		return result;
	}

	// ---------------------- Section converters ---------------------
	private static ContentValues sectionToValues(Chapter.Section aSection, Long aChapterTextId) {
		// No _id is put, so the database assigns the section key; aChapterTextId becomes
		// chtext_id, which sectionFromCursor does not read back.
		ContentValues result = new ContentValues();
		result.put("sctn_pos_start", aSection.getPositionStart() );
		result.put("sctn_pos_end" , aSection.getPositionEnd() );
		result.put("sctn_time_start" , aSection.getTimeStart() );
		result.put("sctn_time_end" , aSection.getTimeEnd() );
		result.put("chtext_id", aChapterTextId );
		return result;
	}

	private static Chapter.Section sectionFromCursor(Cursor cursor) {
		Chapter.Section result = new Chapter.Section();
		// Expects the columns in the order id, position start, position end, time start, time end.
		result.setId(cursor.getLong(0));
		result.setPositionStart(cursor.getInt(1));
		result.setPositionEnd(cursor.getInt(2));
		result.setTimeStart(cursor.getInt(3));
		result.setTimeEnd(cursor.getInt(4));
		return result;
	}

	// ---------------------- TextChunk converters --------------------------

	private static ContentValues textChunkToValues(Chapter.Section.TextChunk aTextChunk, Long aParentId) {
		// As with sections, no _id is written; cht_id carries the key supplied by the caller.
		ContentValues result = new ContentValues();
		result.put("pos_start", aTextChunk.getPositionStart() );
		result.put("pos_end", aTextChunk.getPositionEnd() );
		result.put("text", aTextChunk.getText() );
		result.put("time_start", aTextChunk.getTimeStart() );
		result.put("time_end", aTextChunk.getTimeEnd() );
		result.put("cht_id", aParentId);
		return result;
	}

	private static Chapter.Section.TextChunk textChunkFromCursor(Cursor cursor) {
		Chapter.Section.TextChunk result = new Chapter.Section.TextChunk();
		// Expects id, position start, position end, text, time start and time end in columns 0 to
		// 5; times are read as long while positions are read as int.
		result.setId(cursor.getLong(0));
		result.setPositionStart( cursor.getInt(1));
		result.setPositionEnd(cursor.getInt(2));
		result.setText(cursor.getString(3));
		result.setTimeStart(cursor.getLong(4));
		result.setTimeEnd(cursor.getLong(5));

		return result;
	}

	// --------------- ChunkItem converters ---------------------------
	private static ContentValues chunkItemToValues(Chapter.Section.TextChunk.ChunkItem aItem, Long aParentId) {
		ContentValues result = new ContentValues();
		// Unlike sections and text chunks, a chunk item writes its own _id; the parent key goes to
		// tc_id, which chunkItemFromCursor does not read.
		result.put("_id", aItem.getId() );
		result.put("pos_start", aItem.getPositionStart() );
		result.put("pos_end", aItem.getPositionEnd() );
		result.put("tc_id", aParentId );
		return result;
	}

	private static Chapter.Section.TextChunk.ChunkItem chunkItemFromCursor(Cursor cursor) {
		Chapter.Section.TextChunk.ChunkItem result = new Chapter.Section.TextChunk.ChunkItem();
		result.setId(cursor.getLong(0));
		result.setPositionStart(cursor.getInt(1));
		result.setPositionEnd(cursor.getInt(2));
		return result;
	}

	// ------------- ReaderDictionary converters --------------------------
	private static ContentValues readerDictionaryToValues(ReaderDictionary aReaderDictionary) {
		ContentValues result = new ContentValues();

		List<ReaderDictionary.DictionaryInfo> dictionaryInfo = aReaderDictionary.getDictionaryInfo();
		// dictionaryId takes the id of the first entry in list order whose id is not null, and
		// stays null if no entry has one.
		Long dictionaryId = null;
		if (dictionaryInfo != null) {
			for(ReaderDictionary.DictionaryInfo curDictionaryInfo : dictionaryInfo) {
			    if(curDictionaryInfo.getId() != null){
	                dictionaryId = curDictionaryInfo.getId().longValue();
	                break;
	            }
			}
		}

		result.put("_id", aReaderDictionary.getId() );
		// Both dictionary columns are put only for a non-empty list; a null or empty list leaves
		// them out of the values entirely.
		if(dictionaryInfo != null && dictionaryInfo.size()>0)
		{
			ReaderDictionary.DictionaryInfo info = dictionaryInfo.get(0);
			result.put("dict_id", dictionaryId);
			result.put("dict_name", info.getName()  );
		}
		return result;
	}

	private static ReaderDictionary readerDictionaryFromCursor(Cursor cursor) {
		ReaderDictionary result = new ReaderDictionary();
		result.setId(cursor.getLong(0));
		// A null name in column 2 is taken to mean the row has no dictionary, and the bean then
		// gets a null list rather than an empty one; otherwise a one-entry list is built with the
		// id from column 1.
		if (cursor.getString(2) != null) {
			ReaderDictionary.DictionaryInfo dInfo = new ReaderDictionary.DictionaryInfo();
			dInfo.setId(cursor.getInt(1));
			dInfo.setName(cursor.getString(2));
			ArrayList<ReaderDictionary.DictionaryInfo> infos = new ArrayList<ReaderDictionary.DictionaryInfo>();
			infos.add(dInfo);
			result.setDictionaryInfo(infos);
		} else {
			result.setDictionaryInfo(null);
		}
		return result;
	}

	private static ReaderDictionary.TextItemLink textItemLinkFromCursor(Cursor cursor) {
		ReaderDictionary.TextItemLink result = new ReaderDictionary.TextItemLink();
		// Reads the link id from column 0 and the text item id from column 1.
		result.set_id(cursor.getInt(0));
		result.setTextItemId(cursor.getInt(1));
		return result;
	}

	// ------------------ TextItemWordInfo converters --------------------------
	private static ContentValues wordInfoToValues(WordDetail aTextItemWordInfo) {
		ContentValues result = new ContentValues();
		// The translation id is written to both _id and tr_id; wordInfoFromCursor reads column 0
		// as the id and copies it into translationId, so the two stay equal after a round trip.
		result.put("_id", aTextItemWordInfo.getTranslationId() );
		result.put("b_form", aTextItemWordInfo.getBaseform() );
		result.put("definition", aTextItemWordInfo.getDefinition());
		result.put("dic_id", aTextItemWordInfo.getDictionaryId() );
		// Only the example goes through TextFormatter.format before storage; the reader hands the
		// stored string to setExampleStr.
		result.put("example", TextFormatter.format(aTextItemWordInfo.getExample() ) );
		result.put("inflection", aTextItemWordInfo.getInflection() );
		result.put("lexeme_id" , aTextItemWordInfo.getLexemeId() );
		result.put("partfspeech" , aTextItemWordInfo.getPartfspeech() );
		result.put("translation" , aTextItemWordInfo.getTranslation() );
		result.put("tr_def", aTextItemWordInfo.getTranslationdefinition() );
		result.put("tr_ex" , aTextItemWordInfo.getTranslationexample() );
		result.put("tr_mean" , aTextItemWordInfo.getTranslationmeaning() );
		result.put("tr_id", aTextItemWordInfo.getTranslationId() );
		return result;
	}

	private static WordDetail wordInfoFromCursor(Cursor cursor) {
		WordDetail result = new WordDetail();
		result.setId(cursor.getLong(0));
		result.setBaseform( cursor.getString(1));
		result.setDefinition( cursor.getString(2) );
		result.setDictionaryId( cursor.getInt(3) );
		result.setExampleStr( cursor.getString(4) );
		result.setInflection( cursor.getString(5) );
		result.setLexemeId( cursor.getLong(6));
		result.setPartfspeech( cursor.getString(7) );
		result.setTranslation( cursor.getString(8));
		result.setTranslationdefinition(cursor.getString(9));
		result.setTranslationexample( cursor.getString(10) );
		result.setTranslationmeaning( cursor.getString(11) );
		result.setTranslationId(result.getId());
		return result;
	}

	/**
	 * Convert card status to create card status objects in db
	 * @param aWordStatistic card status to convert
	 * @param aParentId key of parent entity
	 * @return values to insert
	 */
	private static ContentValues wordStatisticToValues(TsItem aWordStatistic, Long aParentId) {
		ContentValues result = new ContentValues();
		// The entity id goes to server_id, not _id, so the table keeps its own row key.
		result.put("server_id", aWordStatistic.getId() );
		// The four status columns are put only when a status object is present; st and st_new both
		// receive the same status value.
		if (aWordStatistic.getStatus() != null) {
			result.put("st", aWordStatistic.getStatus().getStatus()  );
			result.put("st_new", aWordStatistic.getStatus().getStatus()  );
			result.put("st_view_count", aWordStatistic.getStatus().getViewCount()  );
			// st_c_value is capped at 3: a cValue of 5 is stored as 3, while a cValue of 2 stays
			// 2.
			result.put("st_c_value", Integer.valueOf(Math.min(aWordStatistic.getStatus().getcValue().intValue(), 3)) );
		}
		result.put("type", aWordStatistic.getType()  );
		result.put("lex_id", aWordStatistic.getTranslationId()  );
		result.put("timestamp", aWordStatistic.getTimestamp() );
		return result;
	}

	private static TsItem wordStatisticFromCursor(Cursor cursor) {
		TsItem result = new TsItem();
		// Reads by position: 0 id, 3 view count, 4 c value, 5 type, 6 translation id and 10
		// timestamp.
		result.setId(cursor.getLong(0));
		TsItem.CardStatus status = new TsItem.CardStatus();
		status.setStatus(cursor.getInt(2));
		status.setViewCount(cursor.getInt(3));
		status.setcValue(cursor.getInt(4));
		result.setStatus(status);
		result.setType(cursor.getString(5));
		result.setTranslationId(cursor.getLong(6));
		result.setTimestamp(cursor.getLong(10));
		status.setStatus(cursor.getInt(7));

		return result;
	}

	private static ContentValues copyrightToValues(Copyright aCopyright) {
		ContentValues result = new ContentValues();
		result.put("_id", aCopyright.getId()  );
		result.put("copyright_info", aCopyright.getCopyright() );
		return result;
	}

	private static Copyright copyrightFromCursor(Cursor cursor) {
		Copyright result = new Copyright();
		result.setId(cursor.getLong(0));
		result.setCopyright(cursor.getString(1));
		return result;
	}

    private static ExerciseReqInfo exerciseRequestFromCursor(Cursor cursor) {
        ExerciseReqInfo result = new ExerciseReqInfo();
        // Column 0 is read as the translation and column 1 as the timestamp.
        result.setTranslation(cursor.getLong(0));
        result.setTimestamp(cursor.getLong(1));
        return result;
    }

    private static StatisticsRequest.Items statisticsItemFromCursor(Cursor cursor) {
        StatisticsRequest.Items item = new StatisticsRequest.Items();
        // Reads ts from column 0, tc from column 3 and the view count from column 4.
        item.setTs(cursor.getLong(0));
        Integer status = cursor.getInt(1);
        item.setStatus(status);
        // negative_factor is true when the status in column 1 is lower than the value in column 2:
        // status 1 against 3 gives true, while 3 against 3 gives false.
        item.setNegative_factor(status<cursor.getInt(2));
        item.setTc(cursor.getInt(3));
        item.setViewcnt(cursor.getInt(4));
        return item;
    }

}
