/*
 * Response type that BindingParser.parse fills from JSON, adding a knowledge list of
 * KnowledgeFilterItem entries to AbstractResponse.
 */
package org.belrenex.android.service.parser;

import java.util.List;

import org.belrenex.android.model.KnowledgeFilterItem;

/**
 * Vocabulary Knowledge Call Response. Extends AbstractResponse.
 */
public class KnowledgeResponse extends AbstractResponse {

	private List<KnowledgeFilterItem> knowledge;

	public List<KnowledgeFilterItem> getKnowledge() {
		return knowledge;
	}

	public void setKnowledge(List<KnowledgeFilterItem> knowledge) {
		this.knowledge = knowledge;
	}
}
