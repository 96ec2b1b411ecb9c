/*
 * Plain mutable bean: each setter stores its argument unchanged, null included, and the matching
 * getter returns it.
 */
package org.belrenex.android.model;

/**
 * Copyright text of a dictionary.
 */
public class Copyright {
	private Long id;
	private String copyright;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}
}
