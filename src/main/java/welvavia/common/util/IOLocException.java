package welvavia.common.util;

import java.io.IOException;

/**
 * Special IO Exception which keeps track with which line data the exception is marked. So external clients are able to present the
 * location again in any suitable format.
 * 
 */
public class IOLocException extends IOException {

	private static final long serialVersionUID = 2243987892770794717L;

	int fLineNo;

	String fFile;

	/**
	 * Values are kept as given. JavaScriptL10N passes its offset line and its input name, which is
	 * null until setInputName is called.
	 */
	public IOLocException(String aMessage, int aLineNo, String aFile) {
		super(aMessage);
		fLineNo = aLineNo;
		fFile = aFile;
	}

	/**
	 * @return return file with that occured
	 */
	public String getName() {
		return fFile;
	}

	/**
	 * @return the line number where the exception was found
	 */
	public int getLine() {
		return fLineNo;
	}
}
