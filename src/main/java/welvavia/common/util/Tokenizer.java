package welvavia.common.util;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits a JavaScript source into string literals and the code between them, for {@link JavaScriptL10N}.
 * The texts handed out, joined in order, give the input back. Comments are code, so a quote in a
 * comment opens no string; regular expression literals holding quotes are not recognised.
 */
public class Tokenizer {

	/** a whole string literal, with its quotes and raw escapes */
	public static final int STRING = 1;

	/** a run of code without string literals */
	public static final int CODE = 2;

	/** end of input */
	public static final int EOF = 3;

	Reader fIn;

	/** the character read ahead, or -2 when none */
	int fPeek = -2;

	int fLineNo = 1;

	public Tokenizer(Reader aIn) {
		fIn = aIn;
	}

	/**
	 * @return the 1-based line number of the input read so far
	 */
	public int getLineNo() {
		return fLineNo;
	}

	/**
	 * Reads the next token into aOut (which is cleared first).
	 *
	 * @param aOut receives the source text of the token
	 * @return {@link #STRING}, {@link #CODE} or {@link #EOF}
	 * @throws IOException from the reader
	 */
	public int nextToken(StringBuilder aOut) throws IOException {
		aOut.setLength(0);
		int c = peek();
		if (c < 0)
			return EOF;

		if (c == '"' || c == '\'') {
			int quote = next(aOut);
			while ((c = next(aOut)) >= 0 && c != quote) {
				if (c == '\\')
					next(aOut);
			}
			return STRING;
		}

		while ((c = peek()) >= 0 && c != '"' && c != '\'') {
			next(aOut);
			if (c == '/' && (peek() == '/' || peek() == '*')) {
				if (next(aOut) == '/') {
					while ((c = peek()) >= 0 && c != '\n')
						next(aOut);
				} else {
					int last = 0;
					while ((c = next(aOut)) >= 0 && !(last == '*' && c == '/'))
						last = c;
				}
			}
		}
		return CODE;
	}

	private int peek() throws IOException {
		if (fPeek == -2)
			fPeek = fIn.read();
		return fPeek;
	}

	private int next(StringBuilder aOut) throws IOException {
		int c = peek();
		fPeek = -2;
		if (c >= 0) {
			aOut.append((char) c);
			if (c == '\n')
				fLineNo++;
		}
		return c;
	}
}
