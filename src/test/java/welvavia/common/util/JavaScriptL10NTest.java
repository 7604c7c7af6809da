/*
 * Checks that JavaScriptL10N rewrites "@{key}" markers inside double-quoted JavaScript strings
 * into calls that take the mapped key values. Single-quoted strings and comments stay as written.
 * Unknown keys raise IOLocException with a line counted from the given start line.
 */
package welvavia.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class JavaScriptL10NTest {

	static Map<String, String> keys() {
		Map<String, String> keys = new HashMap<String, String>();
		// Mapped values are written verbatim as the call's first argument, so "0x23" stays "0x23".
		keys.put("my.message", "0x23");
		keys.put("greet", "7");
		return keys;
	}

	@Test
	public void turnsMarkedStringsIntoCalls() throws Exception {
		String js = "var s = \"@{my.message}\"; // don't\n"
				+ "var t = 'plain \\'q\\'', c = /* \" */ 1;\n"
				+ "var u = \"Hi @{greet(\\\"@{my.message}\\\")}!\";";
		StringBuilder out = new StringBuilder();
		new JavaScriptL10N(js, keys(), 1).transform(out);
		// A string that is only a marker becomes a bare call. A string mixing text and markers
		// becomes an array joined with "". A quote inside a comment does not open a string.
		assertEquals("var s = _L(0x23); // don't\n"
				+ "var t = 'plain \\'q\\'', c = /* \" */ 1;\n"
				+ "var u = ([\"Hi \",_L(7,_L(0x23)),\"!\"]).join(\"\");", out.toString());
	}

	@Test
	public void nestedCallsUseTheSetFunctionNameAndLine() throws Exception {
		JavaScriptL10N l10n = new JavaScriptL10N("var u = \"@{greet(\\\"@{my.message}\\\")}\";", keys(), 1);
		// setJSFunctionName replaces the default "_L" for outer and nested calls alike.
		l10n.setJSFunctionName("tr");
		StringBuilder out = new StringBuilder();
		l10n.transform(out);
		assertEquals("var u = tr(7,tr(0x23));", out.toString());
		try {
			new JavaScriptL10N("\nvar u = \"@{greet(\\\"@{nope}\\\")}\";", keys(), 5).transform(new StringBuilder());
			fail();
		} catch (IOLocException e) {
			assertEquals(6, e.getLine());
		}
	}

	@Test
	public void reportsUnknownKeyWithItsLine() throws Exception {
		try {
			new JavaScriptL10N("var a = 'x';\nvar b = \"@{nope}\";", keys(), 5).transform(new StringBuilder());
			fail();
		} catch (IOLocException e) {
			assertEquals(6, e.getLine());
			assertEquals("i18n key \"nope\" not found - this MUST NOT happen.", e.getMessage());
		}
	}
}
