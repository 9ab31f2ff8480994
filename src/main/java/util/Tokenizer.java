package util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a text at each occurrence of a delimiter. Empty tokens count, so "a||b" has three tokens.
 */
public final class Tokenizer {
	private final String text;
	private final String delimiter;
	private final List<Integer> starts = new ArrayList<Integer>();
	
	public Tokenizer(String text, String delimiter) {
		this.text = text == null ? "" : text;
		this.delimiter = delimiter;
		int start = 0;
		// The first token always starts at 0, so an empty or null text has one empty token.
		starts.add(0);
		int next;
		while ((next = this.text.indexOf(delimiter, start)) >= 0) {
			// The search goes on after the whole delimiter, so overlapping matches are not
			// counted. "aaa" split at "aa" gives "" and "a".
			start = next + delimiter.length();
			starts.add(start);
		}
	}
	
	public int countTokens() {
		return starts.size();
	}
	
	/**
	 * @return token number index (from 0), or null when there is no such token
	 */
	public String getToken(int index) {
		if (index < 0 || index >= starts.size())
			return null;
		int start = starts.get(index);
		// A token ends just before the next token's delimiter. In "a||b", token 1 runs from 2 to 3
		// - 1 = 2 and is "".
		int end = index + 1 < starts.size() ? starts.get(index + 1) - delimiter.length() : text.length();
		return text.substring(start, end);
	}
	
	public String getToken(int index, String defaultValue) {
		String token = getToken(index);
		return token == null ? defaultValue : token;
	}
	
	/**
	 * @return the raw text after token number index, delimiters included, or null when no token follows it
	 */
	public String remainderAfter(int index) {
		// For example, in "a|b|c" remainderAfter(0) is "b|c".
		if (index + 1 >= starts.size())
			return null;
		return text.substring(starts.get(index + 1));
	}
}
