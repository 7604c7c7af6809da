package com.welvavia.nanohtml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The document node built by {@link HTMLParser}: it owns every node under it and indexes them by
 * tag and id, and resolves entities.
 */
public class HTMLDoc extends HTMLNode {

	/** Latin-1 entity names, from code 160 on */
	static final String[] LATIN1 = ("nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr "
			+ "deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest "
			+ "Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc Iuml "
			+ "ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig "
			+ "agrave aacute acirc atilde auml aring aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml "
			+ "eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml").split(" ");

	/** other named entities, name and code */
	static final Object[] OTHERS = { "amp", 38, "lt", 60, "gt", 62, "quot", 34, "apos", 39, "OElig", 338,
			"oelig", 339, "Scaron", 352, "scaron", 353, "Yuml", 376, "fnof", 402, "circ", 710, "tilde", 732,
			"ensp", 8194, "emsp", 8195, "thinsp", 8201, "zwnj", 8204, "zwj", 8205, "lrm", 8206, "rlm", 8207,
			"ndash", 8211, "mdash", 8212, "lsquo", 8216, "rsquo", 8217, "sbquo", 8218, "ldquo", 8220,
			"rdquo", 8221, "bdquo", 8222, "dagger", 8224, "Dagger", 8225, "bull", 8226, "hellip", 8230,
			"permil", 8240, "prime", 8242, "Prime", 8243, "lsaquo", 8249, "rsaquo", 8250, "euro", 8364,
			"trade", 8482 };

	/**
	 * Built once in the static block below from LATIN1 and OTHERS.
	 */
	static final Map<String, String> NAMED = new HashMap<String, String>();
	static {
		for (int i = 0; i < LATIN1.length; i++) {
			// The i-th name is code 160 + i, so "copy" at index 9 is 169; adding or removing a
			// name shifts every later one.
			NAMED.put(LATIN1[i], String.valueOf((char) (160 + i)));
		}
		for (int i = 0; i < OTHERS.length; i += 2) {
			// Every code here is below 65536, so a single char holds it.
			NAMED.put((String) OTHERS[i], String.valueOf((char) ((Integer) OTHERS[i + 1]).intValue()));
		}
	}

	Map<String, List<HTMLNode>> byTag = new HashMap<String, List<HTMLNode>>();
	Map<String, HTMLNode> byId = new HashMap<String, HTMLNode>();
	List<HTMLNode> textNodes = new ArrayList<HTMLNode>();
	Map<String, String> entities = new HashMap<String, String>();

	public HTMLDoc() {
		super(NodeType.document);
		// The document is its own owner.
		owner = this;
	}

	/**
	 * Makes this doc the owner of n and of its descendants not yet owned here, and indexes them.
	 */
	void register(HTMLNode n) {
		// Set before the children are visited; children already owned here are skipped.
		n.owner = this;
		if (n.type == NodeType.element) {
			List<HTMLNode> list = byTag.get(n.tag);
			if (list == null) {
				list = new ArrayList<HTMLNode>();
				byTag.put(n.tag, list);
			}
			list.add(n);
			String id = n.getAttr("id");
			if (id != null) {
				// A later element with the same id replaces the earlier one here.
				byId.put(id, n);
			}
		} else if (n.type == NodeType.text || n.type == NodeType.cdata) {
			textNodes.add(n);
		}
		if (n.children != null) {
			for (HTMLNode c : n.children) {
				if (c.owner != this) {
					register(c);
				}
			}
		}
	}

	/**
	 * Removes n (not its descendants) from the indexes.
	 */
	void unregister(HTMLNode n) {
		List<HTMLNode> list = byTag.get(n.tag);
		if (list != null) {
			list.remove(n);
		}
		String id = n.getAttr("id");
		// Removes the id entry only if it still points at n, so another element with that id stays
		// indexed.
		if (id != null && byId.get(id) == n) {
			byId.remove(id);
		}
		textNodes.remove(n);
	}

	void addEntity(String name, String value) {
		entities.put(name, value);
	}

	/**
	 * @param name entity name without '&' and ';', e.g. "amp" or "#x20ac"
	 * @return its text; an unknown entity gives back its source form
	 */
	String resolveEntity(String name) {
		// Entities the document declares take precedence over the built-in names.
		String value = entities.get(name);
		if (value == null) {
			value = NAMED.get(name);
		}
		if (value == null && name.startsWith("#")) {
			try {
				// "#x20ac" is read as hex 8364, which gives the euro sign; "#169" is read as
				// decimal.
				boolean hex = name.startsWith("#x") || name.startsWith("#X");
				int code = Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10);
				// Codes outside the Unicode range keep the source form; codes above 0xFFFF become
				// a surrogate pair.
				if (Character.isValidCodePoint(code)) {
					value = new String(Character.toChars(code));
				}
			} catch (NumberFormatException e) {
				// not a number: kept as written
			}
		}
		// For example, "foo" comes back as "&foo;".
		return value != null ? value : "&" + name + ";";
	}
}
