/*
 * Plain holder for one translation entry. It carries a word's base form, part of speech,
 * inflection and definition, the translated text with its own definition, example and meaning, and
 * the ids that link the entry to a dictionary, a lexeme and a translation.
 */
package org.belrenex.android.model;

import java.util.List;

/**
 * One translation of a word as the server sends it and the worddetails table keeps it. The
 * examples come as a list and are stored as one formatted string (exampleStr).
 */
public class WordDetail {
	/**
	 * The worddetails table has a matching column for each field except example and lemmaHeader.
	 * b_form, tr_def, tr_ex, tr_mean and tr_id hold baseform, the three translation texts and
	 * translationId.
	 */
	private Long id;
	private String baseform;
	private String definition;
	private Integer dictionaryId;
	/**
	 * The list form of the examples. Nothing in this class builds exampleStr from it, so the two
	 * are filled separately and can disagree.
	 */
	private List<String> example;
	private String exampleStr;
	private String inflection;
	private Long lexemeId;
	private String partfspeech;
	private String translation;
	private String translationdefinition;
	private String translationexample;
	private String translationmeaning;
	private Long translationId;
	/**
	 * The worddetails table has no column for this flag.
	 */
	private boolean lemmaHeader;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getBaseform() {
		return baseform;
	}

	public void setBaseform(String baseform) {
		this.baseform = baseform;
	}

	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}

	public Integer getDictionaryId() {
		return dictionaryId;
	}

	public void setDictionaryId(Integer dictionaryId) {
		this.dictionaryId = dictionaryId;
	}

	public List<String> getExample() {
		return example;
	}

	public void setExample(List<String> example) {
		this.example = example;
	}

	public String getExampleStr() {
		return exampleStr;
	}

	public void setExampleStr(String exampleStr) {
		this.exampleStr = exampleStr;
	}

	public String getInflection() {
		return inflection;
	}

	public void setInflection(String inflection) {
		this.inflection = inflection;
	}

	public Long getLexemeId() {
		return lexemeId;
	}

	public void setLexemeId(Long lexemeId) {
		this.lexemeId = lexemeId;
	}

	public String getPartfspeech() {
		return partfspeech;
	}

	public void setPartfspeech(String partfspeech) {
		this.partfspeech = partfspeech;
	}

	public String getTranslation() {
		return translation;
	}

	public void setTranslation(String translation) {
		this.translation = translation;
	}

	public String getTranslationdefinition() {
		return translationdefinition;
	}

	public void setTranslationdefinition(String translationdefinition) {
		this.translationdefinition = translationdefinition;
	}

	public String getTranslationexample() {
		return translationexample;
	}

	public void setTranslationexample(String translationexample) {
		this.translationexample = translationexample;
	}

	public String getTranslationmeaning() {
		return translationmeaning;
	}

	public void setTranslationmeaning(String translationmeaning) {
		this.translationmeaning = translationmeaning;
	}

	public Long getTranslationId() {
		return translationId;
	}

	public void setTranslationId(Long translationId) {
		this.translationId = translationId;
	}

	public boolean isLemmaHeader() {
		return lemmaHeader;
	}

	public void setLemmaHeader(boolean lemmaHeader) {
		this.lemmaHeader = lemmaHeader;
	}
}
