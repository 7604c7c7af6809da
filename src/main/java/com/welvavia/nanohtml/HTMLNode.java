package com.welvavia.nanohtml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a node in the DOM.
 */
public class HTMLNode {
	static String[] EMPTY_ITEMS = new String[0];
	HTMLDoc owner = null;
	HTMLNode parent = null;
	List<HTMLNode> children = null;
	Map<String, String> attr = null;
	boolean normalizeWS = false;

	/**
	 * This keeps track of whether the parser found a closing tag or not. This will
	 * be missing in a few cases.
	 */
	boolean closingTagPresent = true;

	/**
	 * If true this node is written as a self-closing tag when it has no children.
	 */
	boolean xmlNode = false;

	final NodeType type;

	String content = null;

	/**
	 * The HTML tag such as div or such for this element. For text and #document
	 * this is not set.
	 */
	String tag;

	/**
	 * Create a new node.
	 * 
	 * @param type
	 *            the Node type
	 */
	public HTMLNode(NodeType type) {
		this.type = type;
		// Elements start with the placeholder tag "?" until setTag is called, while other types
		// keep a null tag.
		if (this.type == NodeType.element) {
			tag = "?";
		}
	}

	/**
	 * constructor for non element types
	 */
	public HTMLNode(NodeType type, String content) {
		this(type);
		this.content = content;
	}

	public NodeType getType() {
		return this.type;
	}

	/**
	 * number of child nodes. This should not be used for TEXT or CDATA
	 * 
	 * @return
	 */
	public int length() {
		return children != null ? children.size() : 0;
	}

	/**
	 * get the nth child. Returns null if n is out of range.
	 * 
	 * @param n
	 * @return a HTMLNode or null
	 */
	public HTMLNode getNChild(int n) {
		if (children != null && n < children.size()) {
			return children.get(n);
		}
		return null;
	}

	/**
	 * get the parent node.
	 * 
	 * @return the parent or null
	 */
	public HTMLNode parentNode() {
		return parent;
	}

	/**
	 * get an attribute by name.
	 * 
	 * @param name
	 * @return the attribute value or null if not found.
	 */
	public String getAttr(String name) {
		if (attr == null) {
			return null;
		}
		return attr.get(name);
	}

	private Map<String, String> makeOrGetAttribs() {
		if (attr == null) {
			attr = new HashMap<>(6, .85f);
		}
		return attr;
	}

	/**
	 * set an attribute
	 * 
	 * @param key
	 * @param value
	 */
	public void setAttr(String key, String value) {
		// A null value is stored as an empty string, so the attribute still renders as key="".
		if (value == null) {
			value = "";
		}
		this.makeOrGetAttribs();
		attr.put(key, value);
	}

	public String removeAttr(String key) {
		if (attr == null) {
			return null;
		}
		this.makeOrGetAttribs();
		return attr.remove(key);
	}

	/**
	 * appends a value to an attribute, separated from any existing value by sep.
	 * Does nothing if value is null.
	 */
	public void appendAttr(String key, String value, char sep) {
		if (value == null) {
			return;
		}
		this.makeOrGetAttribs();
		String old = attr.get(key);
		if (old != null) {
			// For example, appending "b" to "a" with a sep of ' ' gives "a b".
			attr.put(key, old + sep + value);
		} else {
			attr.put(key, value);
		}
	}

	/**
	 * get the attribute names of this node.
	 * 
	 * @return the attibute names that this node has or an empty array if none.
	 */
	public String[] attributes() {
		// This returns the shared empty array, so callers must not rely on getting a distinct
		// array instance.
		if (attr == null) {
			return EMPTY_ITEMS;
		}
		Set<String> keys = attr.keySet();
		return keys.toArray(new String[keys.size()]);
	}

	/**
	 * returns the tag for this element. For text this will be null.
	 * 
	 * @return
	 */
	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * get the text value. This will recurse and concat if there are multiple
	 * children.
	 * 
	 * @return a String value or null
	 */
	public String getValue() {
		// A node's own content takes precedence. Otherwise the children's values are concatenated
		// recursively, skipping null values. A childless element returns null.
		if (this.content != null) {
			return this.content;
		}
		if (children != null) {
			StringBuilder buf = new StringBuilder();
			for (int i = 0, len = this.length(); i < len; i++) {
				String value = children.get(i).getValue();
				if (value != null) {
					buf.append(value);
				}
			}
			return buf.toString();
		}
		return null;
	}

	/**
	 * moves a node, including all of its children, into this node.
	 * 
	 * @param node
	 */
	public void importNode(HTMLNode node) {
		// A node that has a parent is taken out of it first; a node without a parent (freshly
		// created, removed or a root) is added directly.
		if (node.parent != null) {
			node.parent.remove(node);
			node.parent = null;
		}
		add(node);
	}

	/**
	 * adds a node to the end of this node's children.
	 * 
	 * @param n
	 */
	public void add(HTMLNode n) {
		addBefore(n, null);
	}

	/**
	 * adds a node as the first node before refNode. If refNode is null this is the
	 * same as calling add.
	 * 
	 * @param n
	 * @param refNode
	 */
	public void addBefore(HTMLNode n, HTMLNode refNode) {
		// A node that already has a parent is silently ignored rather than moved, so moving a node
		// must go through importNode or remove first. This node's owner must be set, or the
		// register call throws.
		if (n.parent == null) {
			n.parent = this;
			if (children == null) {
				children = new ArrayList<>();
				children.add(n);
			} else {
				// indexOf uses equals, and a null or unknown refNode gives -1, so the node is
				// appended at the end.
				int pos = children.indexOf(refNode);
				if (pos < 0) {
					children.add(n);
				} else {
					children.add(pos, n);
				}
			}
			owner.register(n);
		}
	}

	/**
	 * removes the node from its parent and unregisters it from its doc.
	 * 
	 * @param n
	 */
	public void remove(HTMLNode n) {
		HTMLNode parent = n.parent;
		if (parent != null && parent.children != null) {
			// This removes n from n's own parent, not from this node, so calling it on any node
			// detaches n wherever it sits.
			parent.children.remove(n);
		}
		if (n.owner != null) {
			n.owner.unregister(n);
		}
		n.parent = null;
	}

	/**
	 * Every child must have an owner, because unregister is called without a null check. Only the
	 * direct children are unregistered here; their descendants keep their registrations.
	 */
	public void removeAll() {
		if (children != null) {
			for (HTMLNode n : children) {
				n.owner.unregister(n);
				n.parent = null;
			}
			children.clear();
		}
	}

	public List<HTMLNode> getElementsByTag(String tag) {
		// This looks up the whole owning document, not just this subtree, and returns the owner's
		// live list rather than a copy.
		List<HTMLNode> nodes = owner.byTag.get(tag);
		if (nodes == null) {
			return Collections.emptyList();
		}
		return nodes;
	}

	public HTMLNode getElementById(String id) {
		return owner.byId.get(id);
	}

	/**
	 * gets a list of all text or cdata nodes in the document. Do not modify!
	 */
	public List<HTMLNode> getTextAndCDataNodes() {
		return owner.textNodes;
	}

	/**
	 * query for all elements, not including the document element or text.
	 * 
	 * @return a list of element matches. The list will be empty if no match is
	 *         found.
	 */
	public List<HTMLNode> allElements() {
		Map<String, List<HTMLNode>> nodes = owner.byTag;
		// The size hint assumes about ten nodes per tag. It only affects capacity, not the result.
		List<HTMLNode> list = new ArrayList<HTMLNode>(nodes.size() * 10);
		for (List<HTMLNode> found : nodes.values()) {
			list.addAll(found);
		}
		return list;
	}

	/**
	 * Values are always written inside double quotes, so only '"' needs escaping to keep the
	 * attribute from ending early. '&' and '<' pass through unchanged.
	 */
	private void appendSafeHTMLAttr(StringBuilder buf, String s) {
		/* note only " is escaped. */
		final int pos = s.indexOf('"');
		if (pos < 0) {
			buf.append(s);
		} else {
			final char DQUOT = '"';
			for (int i = 0, len = s.length(); i < len; i++) {
				char c = s.charAt(i);
				if (c == DQUOT) {
					buf.append("&quot;");
				} else {
					buf.append(c);
				}
			}
		}
	}

	private void appendSafeHTML(StringBuilder buf, String s) {
		final int pos = s.indexOf('<');
		final int amp = s.indexOf('&');
		final int quot = s.indexOf('"');
		// This is a fast path that appends the string unchanged when none of the three escaped
		// characters occur. For example, "a<b" becomes "a&lt;b". '>' is never escaped.
		if (pos < 0 && amp < 0 && quot < 0) {
			buf.append(s);
		} else {
			final char LT = '<';
			final char AMP = '&';
			final char DQUOT = '"';
			for (int i = 0, len = s.length(); i < len; i++) {
				char c = s.charAt(i);
				if (c == LT) {
					buf.append("&lt;");
				} else if (c == AMP) {
					buf.append("&amp;");
				} else if (c == DQUOT) {
					buf.append("&quot;");
				} else {
					buf.append(c);
				}
			}
		}
	}

	/**
	 * @param maxDepth
	 *            the maximum depth to recurse to
	 * @param depth
	 *            the current depth in the recursion
	 * @param mode
	 *            use -1 for raw text content only, 0 to omit tags and cdata but
	 *            render escaped text, and 1 to render tags and escaped text.
	 */
	protected void buildSrc(StringBuilder buf, final int maxDepth, final int depth, final int mode,
			final boolean pretty) {
		// Going past maxDepth writes a marker comment instead of the subtree, even in text modes.
		// With maxDepth 0, the root's children are replaced by markers.
		if (depth > maxDepth) {
			if (pretty) {
				prettyIndent(buf, depth);
			}
			buf.append("<!-- nanohtml max depth reached -->");
			return;
		}

		// Any node with content is treated as a leaf, and its children are never rendered. A
		// content-bearing node that is neither cdata nor text renders nothing.
		if (content != null) {
			if (type == NodeType.cdata) {
				/* cdata is only rendered together with tags */
				if (mode > 0) {
					if (pretty) {
						prettyIndent(buf, depth);
					}
					buf.append(HTMLParser.START_CDATA);
					buf.append(content);
					buf.append(HTMLParser.END_CDATA);
					if (pretty) {
						buf.append('\n');
					}
				}
			} else if (type == NodeType.text) {
				if (pretty) {
					prettyIndent(buf, depth);
				}
				if (mode >= 0) {
					appendSafeHTML(buf, content);
				} else {
					buf.append(content);
				}

				// Multi-line text is left without a trailing newline so that pretty output does
				// not add blank lines.
				if (pretty && content.indexOf('\n') < 0) {
					buf.append('\n');
				}
			}
			return;
		}

		if (type == NodeType.element && mode > 0) {
			if (pretty) {
				prettyIndent(buf, depth);
			}
			buf.append('<');
			buf.append(tag);

			if (attr != null && attr.size() > 0) {
				for (Map.Entry<String, String> e : attr.entrySet()) {
					buf.append(' ');
					buf.append(e.getKey());
					buf.append('=');
					buf.append('"');
					appendSafeHTMLAttr(buf, e.getValue());
					buf.append('"');
				}
			}

			// With no children, an xmlNode renders as <tag/>, and its end tag is skipped further
			// down.
			if (children == null || children.size() == 0) {
				if (xmlNode) {
					buf.append('/');
				}
			}

			buf.append('>');
			if (pretty) {
				buf.append('\n');
			}
		}

		if (children != null) {
			for (HTMLNode n : children) {
				n.buildSrc(buf, maxDepth, depth + 1, mode, pretty);
			}
		}

		if (type == NodeType.element && mode > 0) {
			if (xmlNode) {
				/**
				 * don't render closing xml tag unless there is something to close.
				 */
				if (children != null && children.size() > 0) {
					buildEndTag(buf, depth, pretty);
				}
			} else {
				// Void tags never get an end tag. Tags whose closing tag is optional only get one
				// if the parser actually saw it, so the output round-trips the source form.
				if (!(HTMLParser.VOID.contains(tag)
						|| (!closingTagPresent && HTMLParser.TAGS_WITH_OPTIONAL_CLOSING_TAG.contains(tag)))) {
					buildEndTag(buf, depth, pretty);
				}
			}
		}
	}

	private void buildEndTag(StringBuilder buf, final int depth, final boolean pretty) {
		if (pretty) {
			prettyIndent(buf, depth);
		}
		buf.append("</");
		buf.append(tag);
		buf.append('>');
		if (pretty) {
			buf.append('\n');
		}
	}

	private void prettyIndent(StringBuilder buf, final int depth) {
		for (int i = 0; i < depth; i++) {
			buf.append("  "); /* this is two spaces */
		}
	}

	/**
	 * This returns a copy, so callers such as innerHTML can move nodes out while iterating without
	 * a ConcurrentModificationException.
	 */
	List<HTMLNode> children() {
		if (children == null) {
			return Collections.emptyList();
		}
		return new ArrayList<>(children);
	}

	/**
	 * generate an html fragment for this doc sub tree.
	 * @param maxDepth the max depth to recurse to
	 * 
	 * @return
	 */
	public String html(int maxDepth) {
		final StringBuilder buf = new StringBuilder();
		// Mode 1 renders tags and escaped text, mode 0 renders escaped text only, and mode -1
		// renders raw text. Depth starts at 0, so maxDepth counts levels below this node.
		buildSrc(buf, maxDepth, 0, 1, false);
		return buf.toString();
	}

	/**
	 * generate an html fragment for this doc sub tree.
	 * 
	 * @return
	 */
	public String html() {
		return html(1024);
	}

	public String prettyHtml(int maxDepth) {
		final StringBuilder buf = new StringBuilder();
		buildSrc(buf, maxDepth, 0, 1, true);
		return buf.toString();
	}

	public String prettyHtml() {
		return prettyHtml(1024);
	}

	/**
	 * gets only the content data, no tags.
	 * 
	 * @return
	 */
	public String text(int maxDepth) {
		final StringBuilder buf = new StringBuilder();
		buildSrc(buf, maxDepth, 0, -1, false);
		return buf.toString();
	}

	public String text() {
		return text(1024);
	}

	/**
	 * generate the html-escaped text of this doc sub tree, without any tags.
	 * 
	 * @return
	 */
	public String textHtml(int maxDepth) {
		final StringBuilder buf = new StringBuilder();
		buildSrc(buf, maxDepth, 0, 0, false);
		return buf.toString();
	}

	public String textHtml() {
		return textHtml(1024);
	}

	public void innerHTML(String html) {
		if (type == NodeType.element || type == NodeType.document) {
			HTMLParser parser = new HTMLParser();
			HTMLDoc fd = parser.parse(html);
			// Nodes are imported in document order from the parsed doc's children, and each one is
			// appended after any existing children. Nothing already present is cleared first.
			for (HTMLNode n : fd.children()) {
				this.importNode(n);
			}
		} else {
			// For text and cdata nodes, the string is stored as raw content without being parsed.
			this.content = html;
		}
	}

	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("{Node");
		s.append(",#");
		s.append(this.type);
		if (tag != null) {
			s.append(",tag=");
			s.append(tag);
		}
		if (attr != null) {
			s.append(",attr=");
			s.append(attr);
		}
		if (children != null) {
			s.append(",children=");
			s.append(children.size());
		}
		s.append("}");
		return s.toString();
	}
}
