package welvavia.common.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The I18n is a parser for external JavaScript sources. It transforms text
 * expressions to call a JavaScript function (default is <code>_L(ID)</code>,
 * see also {@link JavaScriptL10N#setJSFunctionName(String)}) which returns the
 * locale specific message to use instead. It is assumed that I18n values are
 * scoped by <code>@{</code> and <code>}</code> in the JavaScript source. </p>
 * <p>
 * The generated JavaScript function call must be implemented by the calling
 * client. The function has the following signature </p>
 * 
 * <pre>
 *  function _L(aIdentifier, aInput1, aInput2, ...) {
 *     // do som internalization  
 *  }
 * </pre>
 * <p>
 * The first parameter (<code>aIdentifier</code>) specifies the value
 * of an internalization construct. The id for an I18n expressions is mapped by
 * keys supplied during construction. E.g. when the I18n expression
 * 
 * <pre>
 *   var s = @{my.message};
 * </pre>
 * 
 * gets parsed it will result in the mapped identifier. e.g
 * 
 * <pre>
 *  var name = _L(0x23);
 * </pre>
 * 
 * When an I18n expression accepts values they will be passed in as
 * parameter of the function call.
 * 
 * <pre>
 *  var w = @{my.arg(&quot;my value&quot;)}
 * </pre>
 * 
 * resolves to
 * 
 * <pre>
 *  var w = _L(0x24, &quot;my value&quot;);
 * </pre>
 * 
 * <p>
 * Argument expressions are transformed as well, so nested translations are
 * resolved too. </p>
 * <p>
 * The client must implement the <code>_L()</code> function as variable number
 * of argument function: the first parameter of the function is the mapped
 * i18n id an all further parameter represent the transformed arguments of the
 * <code>@{.. }</code> expression.
 * </p>
 * 
 */
public class JavaScriptL10N {

	static String L10N_START = "@{";

	Appendable fOut;

	/** the key to index map to resolve identifier to keys */
	Map<String, String> fKey2Idx;

	/** the JavaScript function to use for output */
	String fJSFunction = "_L";

	/** JavaScript input */
	Tokenizer fTokenizer;

	/** name of input file */
	String mInputName;

	/** pattern to find _L( $ call at end of string */
	Pattern fCallInCall = null;
	
	/** line number offset from external file (when data file is parsed 
	 * starting at line 20, getLineNo() adds that offset to the tokenizer's line).*/
	int mLineNo = 0;

	/**
	 * Create new instance that works on aInput JavaScript source.
	 * 
	 * @param aInput input JavaScript source to translate
	 * @param aKey2Idx key/index map of internal I18n messages
	 * @param aLineNo line number where the input starts
	 */
	public JavaScriptL10N(Reader aInput, Map<String, String> aKey2Idx, int aLineNo) {
		fTokenizer = new Tokenizer(aInput);
		fKey2Idx = aKey2Idx;
		// getLineNo adds the tokenizer's line to this value. With aLineNo 20, a tokenizer line of
		// 1 reports as 20.
		mLineNo = aLineNo - 1;
	}

	/**
	 * Create new instance that works on a JavaScript source supplied by a String.
	 *
	 * @param aInput input JavaScript source to translate
	 * @param aKey2Idx key/index map of internal I18n messages
	 * @param aLineNumber line number where this javascript string literal was found
	 */
	public JavaScriptL10N(String aInput, Map<String, String> aKey2Idx, int aLineNumber) {
		fTokenizer = new Tokenizer(new StringReader(aInput));
		fKey2Idx = aKey2Idx;
		mLineNo = aLineNumber - 1;
		updateCallInCallPattern();
	}
	
	/**
	 * When processing a JavaScript data-file (read in as a string) use this line number mapping to get line number of some parsed scope {@link #L10N_START}.
	 *
	 *  @return the current line number of the input
	 */
	public int getLineNo() {
		return mLineNo + fTokenizer.getLineNo();
	}
	
	/**
	 * Set name of input (e.g. as filename). this value is used for error reporting.
	 * 
	 * @param aInputName name of input set
	 */
	public void setInputName(String aInputName) {
		mInputName = aInputName;
	}

	/**
	 * Set name of JavaScript function used as call id for L10N-expressions returned via {@link #transform(Appendable)}.
	 *
	 * @param aFunction name of JavaScript function to call. This function has to resolve an L10N-id and to return the corresponding localized string optionally further arguments
	 */
	public void setJSFunctionName(String aFunction) {
		fJSFunction = aFunction;
		updateCallInCallPattern();
	}
	
	/**
	 * Update RE pattern for finding _L( )( $ in input
	 */
	void updateCallInCallPattern() {
		fCallInCall = Pattern.compile("\\s*" + fJSFunction + "\\s*\\(\\s*$");
	}

	/**
	 * Run I18n. Reads JavaScript from the constructor supplied input and writes the transformed JavaScript expressions to
	 * <code>aOut</code>.
	 * 
	 * @param aOut output of expressions
	 * @throws IOException from Reader or Appendable
	 */
	public void transform(Appendable aOut) throws IOException {
		fOut = aOut;

		StringBuilder jssb = new StringBuilder();
		while (true) {
			int tt = fTokenizer.nextToken(jssb);
			if (tt == Tokenizer.EOF)
				break;

			if (tt == Tokenizer.STRING) {
				// Only string literals containing the marker are rewritten. The first and last
				// characters (the quotes) are stripped, and the body is turned into plain text
				// before splitting.
				if (jssb.indexOf(L10N_START) < 0) {
					// no localiazation found
					fOut.append(jssb);
				} else
					doMergeString(StringUtils.fromSource(jssb.substring(1, jssb.length() - 1)));
			}

			// Token types other than STRING and CODE are not written to the output.
			if (tt == Tokenizer.CODE) {
				// in this case jssb has the code which has no strings enbedded
				fOut.append(jssb);
			}
		}
	}

	/**
	 * Splits aSource into plain and localized segments and outputs them as one JavaScript expression. aSource is expected
	 * to be converted from JavaScript source to pure text first so that no localization accidentally is broken by
	 * partial replacements.
	 *
	 * @param aSource JavaScript string value without any quoting / escape char
	 * @throws IOExceptions from input / output interfaces
	 */
	private void doMergeString(String aSource) throws IOException {
		List<String> segments = processi18nConstructs(aSource);
		// One segment is written as is, e.g. "@{greet}" becomes just the call. Several segments
		// are joined at runtime. An empty source gives the source form of "".
		if (segments.size() == 1) {
			// only one segment - no concatenation involved
			fOut.append(segments.get(0));
		} else if (segments.size() > 1) {
			// concatenate using the JavaScript array join function
			// [seg1, seg2, ...].join("");
			fOut.append("([");

			boolean seperator = false;
			for (String segment : segments) {
				if (seperator)
					fOut.append(",");
				fOut.append(segment);
				seperator = true;
			}

			fOut.append("]).join(\"\")");
		} else {
			// no output at all (when aSource is empty)
			fOut.append(JavaScriptSource.INSTANCE.toSource(""));
		}
	}

	/**
	 * Split aString in parts of JavaScript string values or resolveable i18n JavaScript expressions.
	 * 
	 * @param aString non-converted strings
	 * @return all parts that concatenated up are the converted form of the original string
	 * @see #pushI18nReference(String, List)
	 */
	List<String> processi18nConstructs(String aString) throws IOException {
		List<String> result = new ArrayList<String>();
		int start = 0;

		// start marks where the next plain text begins. After each construct it points just past
		// the closing '}'.
		int at = aString.indexOf(L10N_START);
		while (at > -1) {
			String value = aString.substring(start, at);
			if (value.length() > 0) {
				String term = JavaScriptSource.INSTANCE.toSource(value);
				result.add(term);
			}

			// found start of i18n construct, not search for closing '}'
			start = StringUtils.findEnd(aString, at, '{', '}');
			if (start == -1) {
				throw new IOLocException("Invalid i18n expression near: " + StringUtils.ellipsis(aString, at, 32) + " '}' not found.",
						getLineNo(), mInputName);
			}

			// valid {...} construct found, extract name identifieres
			int vstart = at + L10N_START.length();
			// For "a@{x(1)}b": at=1, vstart=3 and the closing '}' is at 7, so "x(1)" is pushed.
			// Searching resumes at 8, and "b" is added as the trailing text.
			pushI18nReference(aString.substring(vstart, start), result);

			// proceed looking for next construct ...
			at = aString.indexOf(L10N_START, ++start);
		}

		// When the string ends with '}', start equals the length and no trailing segment is added.
		if (start < aString.length()) {
			// at some remaining characters at to end
			String value = aString.substring(start, aString.length());
			if (value.length() > 0) {
				String term = JavaScriptSource.INSTANCE.toSource(value);
				result.add(term);
			}
		}

		return result;
	}

	/**
	 * Push a i18n reference to aResult. An i18n reference starts with {@link #L10N_START} and ends with '}'.
	 * <code>aReference</code> shall be the part that does not have the scope part. That is it's the
	 * <code>name(args)</code> expression or just <code>name</code>.
	 * 
	 * @param aReference	reference name to look up
	 * @param aResult	result to add value to
	 */
	void pushI18nReference(String aReference, List<String> aResult) throws IOException {
		String s = aReference.trim();
		int ob = s.indexOf('(');
		int cb = s.lastIndexOf(')');

		// ob > 0 requires a name before '(', so "(x)" is rejected. Forcing cb to -1 rejects
		// "f(a)b", and a ')' without '(' is rejected as well.
		if (ob > 0 && cb != s.length() - 1)
			// closing ')' is not the last character, treat pattern as non-matching
			cb = -1;

		if (ob > 0 && cb > 0) {
			// function call kind
			String name = s.substring(0, ob).trim();
			pushI18nReference2(name, s.substring(ob + 1, cb).trim(), aResult);
		} else if (ob < 0 && cb < 0) {
			// just a value
			pushI18nReference2(s, null, aResult);
		} else {
			// uhm, either ( or ) missing
			throw new IOLocException("badly formatted i18n reference:" + StringUtils.ellipsis(s, 0, 32), getLineNo(), mInputName);
		}
	}

	private void pushI18nReference2(String name, String args, List<String> aResult) throws IOException {
		String idx = getKey(name);
		// An unknown key throws instead of being passed through.
		if (idx == null) {
			// key is not in the supplied map
			throw new IOLocException("i18n key \"" + name + "\" not found - this MUST NOT happen.", getLineNo(), mInputName);
		}
		StringBuilder t = new StringBuilder();
		t.append(fJSFunction);
		t.append("(");
		// key/identifer
		t.append(idx);
		if (args != null) {
			// a, b, c, ..., n
			t.append(",");
			// do transform against new, more restricted I18n
			JavaScriptL10N nested = new JavaScriptL10N(args, fKey2Idx, getLineNo());
			nested.setJSFunctionName(fJSFunction);
			nested.setInputName(mInputName);
			nested.transform(t);
		}
		t.append(")");

		aResult.add(t.toString());
	}

	private String getKey(String aName) {
		return fKey2Idx.get(aName);
	}
}
