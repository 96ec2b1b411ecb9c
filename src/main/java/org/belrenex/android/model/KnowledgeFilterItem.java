package org.belrenex.android.model;

/**
 * One entry of the vocabulary knowledge filter list.
 */
public class KnowledgeFilterItem {
}
