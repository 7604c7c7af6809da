/*
 * Checks that HTMLParser indexes a page by tag and by id, decodes named and hex entities in text,
 * leaves the bodies of script and style unparsed, writes the tree back with html(), and
 * re-attaches a removed node. It also checks that HTMLUtils.asciiSource escapes non-ASCII text.
 */
package com.welvavia.nanohtml;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HTMLParserTest {

	@Test
	public void parsesIndexesAndWritesBackAPage() {
		String page = "<html><body><div id=\"main\"><p>Tom &amp; Jerry</p><p>caf&eacute; &#x20ac;1</p>"
				+ "<img src=\"a.png\"><a href=\"x.html\">link</a></div></body></html>";
		HTMLDoc doc = new HTMLParser().parse(page);
		assertEquals(2, doc.getElementsByTag("p").size());
		assertEquals("caf\u00e9 \u20ac1", doc.getElementsByTag("p").get(1).text());
		HTMLNode main = doc.getElementById("main");
		assertEquals("div", main.getTag());
		assertEquals("a.png", doc.getElementsByTag("img").get(0).getAttr("src"));
		// html() reproduces the source except that decoded references become characters; "&amp;"
		// stays escaped.
		assertEquals(page.replace("&eacute; &#x20ac;", "\u00e9 \u20ac"), doc.html());
	}

	@Test
	public void keepsScriptAndStyleBodiesAsWritten() {
		HTMLDoc doc = new HTMLParser().parse("<script><!-- if (a && b) x(); --></script><style>p{} &amp; </style>");
		assertEquals("<!-- if (a && b) x(); -->", doc.getElementsByTag("script").get(0).text());
		assertEquals("p{} &amp; ", doc.getElementsByTag("style").get(0).text());
	}

	@Test
	public void importsANodeThatHasNoParent() {
		HTMLDoc doc = new HTMLParser().parse("<div id=\"a\"></div><p>x</p>");
		HTMLNode p = doc.getElementsByTag("p").get(0);
		// remove detaches p, so importNode receives a node with no parent.
		doc.remove(p);
		doc.getElementById("a").importNode(p);
		assertEquals("<div id=\"a\"><p>x</p></div>", doc.html());
	}

	@Test
	public void asciiSourceWritesHexReferences() {
		// Each non-ASCII character becomes "&#x" followed by four hex digits, so é (U+00E9) gives
		// "&#x00e9;".
		assertEquals("caf&#x00e9;", HTMLUtils.asciiSource("caf\u00e9"));
	}
}
