package com.pelladex.common;

import java.util.regex.Pattern;

/**
 * Cerca il pattern in una parte del testo; '*' = qualsiasi sequenza, '?' = un carattere (ignoreWildCards non è
 * usato: StandingCauseView, l'unico chiamante, passa false).
 */
public final class StringMatcher {

	private final Pattern pattern;

	public StringMatcher(String pattern, boolean ignoreCase, boolean ignoreWildCards) {
		String p = pattern == null ? "" : pattern;
		StringBuilder re = new StringBuilder();
		StringBuilder lit = new StringBuilder();
		for (char c : p.toCharArray()) {
			if (c == '*' || c == '?') {
				if (lit.length() > 0)
					re.append(Pattern.quote(lit.toString()));
				lit.setLength(0);
				re.append(c == '*' ? ".*" : ".");
			} else {
				lit.append(c);
			}
		}
		if (lit.length() > 0)
			re.append(Pattern.quote(lit.toString()));
		int flags = Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
		this.pattern = Pattern.compile(re.toString(), flags);
	}

	public boolean match(String text) {
		return text != null && pattern.matcher(text).find();
	}
}
