package org.belrenex.android.service.parser;

/**
 * Copyright call response.
 */
public class CopyrightResponse extends AbstractResponse {
	private String copyright;

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}
}
