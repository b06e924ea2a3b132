/*
 * Keeps only an entry's text; the constructor drops title and time.
 */
package com.elrivo.browser;

public class SearchSuggestion {
	private String text;
	public SearchSuggestion() {}
	public SearchSuggestion(String title, String text, long time) {
		this.text = text;
	}
	public String getText() {
		return text;
	}
}
