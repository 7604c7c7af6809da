package welvavia.miro;

/**
 * Base of the generated templates: appending parts and escaping HTML.
 */
public abstract class TemplateBase {

	/** Appends each part in order, leaving out nulls. */
	protected static void $A(StringBuilder b, Object... parts) {
		for (Object part : parts) {
			if (part != null) {
				b.append(part);
			}
		}
	}

	/** Escapes element text; null gives "". */
	protected static String escapeText(String s) {
		return escape(s, false);
	}

	/** Escapes an attribute value quoted with either ' or "; null gives "". */
	protected static String escapeAttribute(String s) {
		return escape(s, true);
	}

	private static String escape(String s, boolean attr) {
		if (s == null) return "";
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append(attr ? "&quot;" : "\""); break;
			case '\'': b.append(attr ? "&#39;" : "'"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}
}
