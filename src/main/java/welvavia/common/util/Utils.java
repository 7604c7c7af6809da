package welvavia.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers.
 */
public class Utils {

	/**
	 * Splits aInput at each match of aSepRegex, leaving out empty tokens.
	 *
	 * @param aInput text to split
	 * @param aSepRegex separator regular expression
	 * @return the non-empty tokens in order
	 */
	public static String[] tokenize(String aInput, String aSepRegex) {
		List<String> result = new ArrayList<String>();
		for (String token : aInput.split(aSepRegex)) {
			if (token.length() > 0)
				result.add(token);
		}
		return result.toArray(new String[result.size()]);
	}
}
