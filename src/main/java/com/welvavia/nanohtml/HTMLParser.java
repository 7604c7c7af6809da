/*
 * Builds an HTMLDoc tree from a character sequence in one forward pass. parse moves a single
 * cursor, pos, through the input. At each '<' it dispatches to handlers for comments, CDATA,
 * entity declarations, start tags and end tags, and reads everything else as text. A stack holds
 * the open elements, and its top is the parent of every new node. Start and end tags push and pop
 * that stack, with HTML rules for optional and implied closing unless XML mode is on. The scratch
 * buffers and the attr map are shared by the handlers and refilled on each call.
 */
package com.welvavia.nanohtml;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class HTMLParser {

    private static final String[] __LIST_END = new String[]{"ul", "ol", "dir", "menu"};

    /**
     * End tags that, when the open element is an li, close that li and then the enclosing list as
     * well (see endTag).
     */
    static final Set<String> LIST_CLOSE = new HashSet<String>();

    static {
        init(LIST_CLOSE, __LIST_END);
    }

    private static final String[] __P_CLOSE = new String[]{"address", "article", "aside",
            "blockquote", "div", "dl", "fieldset", "footer",
            "form",   "h1",      "h2",        "h3", "h4", "h5", "h6",
            "header", "hr",      "menu",      "nav",
            "ol",     "pre",     "section",   "table", "ul", "p"};

    /**
     * Start tags that close an open p, so the new element becomes the p's sibling instead of its
     * child. p is listed too, which makes consecutive paragraphs siblings.
     */
    static final Set<String> P_CLOSE = new HashSet<String>();

    static {
        init(P_CLOSE, __P_CLOSE);
    }

    private static final String[] __VOID = new String[]{
            "area", "base", "br", "col", "command", "embed", "hr", "img",
            "input", "keygen", "link", "meta", "param", "source",
            "track", "wbr", "basefont", "frame", "isindex"};

    /**
     * Elements that are never pushed on the stack, so they take no children. In HTML mode endTag
     * ignores their end tags.
     */
    static final Set<String> VOID = new HashSet<String>();

    static {
        init(VOID, __VOID);
    }

    static final String[] __SPECIALS = new String[]{"script", "style"};

    /**
     * Elements whose content is raw text: inside them only an end tag counts as markup, and no
     * entities are resolved.
     */
    static final Set<String> SPECIALS = new HashSet<String>();

    static {
        init(SPECIALS, __SPECIALS);
    }

    private static final String[] __KEEP_FORMAT = new String[]{"style", "script", "pre", "code"};

    /**
     * Elements whose direct text keeps its whitespace in HTML mode. Unlike SPECIALS, pre and code
     * content is still parsed for markup and entities.
     */
    static final Set<String> KEEP_FORMAT = new HashSet<String>();

    static {
        init(KEEP_FORMAT, __KEEP_FORMAT);
    }

    private static final String[] __TAGS_WITH_OPTIONAL_CLOSING_TAG = new String[]{"li", "p"};

    // filled in by the constructor
    static final Set<String> TAGS_WITH_OPTIONAL_CLOSING_TAG = new HashSet<String>();

    /**
     * Openers checked by parse at a '<'. parse moves pos past the whole marker before calling the
     * handler, so each handler starts at the content.
     */
    static char[] START_COMMENT = new char[]{'<', '!', '-', '-'};
    static char[] START_ENTITY = new char[]{'<', '!', 'E', 'N', 'T', 'I', 'T', 'Y', ' '};
    static char[] START_CDATA = new char[]{'<', '!', '[', 'C', 'D', 'A', 'T', 'A', '['};

    static char[] END_TAG_START = new char[]{'<', '/'};
    /**
     * Closing markers. collectText stops with pos on their first character, so callers add the
     * marker length to step past them.
     */
    static char[] END_COMMENT = new char[]{'-', '-', '>'};
    static char[] END_CDATA = new char[]{']', ']', '>'};

    static char[] TAG_END = new char[]{'>'};


    /**
     * Per-parse state: the input, the document being built, the cursor into data and the input
     * length. parse resets all four.
     */
    CharSequence data;
    HTMLDoc doc;
    int pos = 0;
    int len = 0;
    /**
     * While true, parseComment consumes comments without adding nodes.
     */
    boolean bIgnoreComments = true;
    boolean bNormalizeWhitespace = true;
    boolean bXMLMode = false;

    /**
     * Adds the optional-closing tags to the shared static set, where a repeated add changes
     * nothing. Each instance gets its own copies of the special and void tag sets and its own
     * reusable buffers.
     */
    public HTMLParser() {
        init(TAGS_WITH_OPTIONAL_CLOSING_TAG, __TAGS_WITH_OPTIONAL_CLOSING_TAG);
        attr = new HashMap<String, String>(11);
        stack = new Stack<HTMLNode>();
        specials = new HashSet(SPECIALS);
        voidTags = new HashSet(VOID);
        textBuffer = new StringBuilder(256);
        entityBuffer = new StringBuilder(256);

    }

    private static void init(Set<String> set, String[] sa) {
        for (String s : sa) {
            set.add(s);
        }
    }

    /**
     * Turning XML mode on also turns whitespace normalization off. Turning it off leaves
     * normalization as it is, so a later setNormalizeWhitespace call decides the final setting.
     */
    public void setXMLMode(boolean mode) {
        bXMLMode = mode;
        if (bXMLMode) {
            bNormalizeWhitespace = false;
        }

    }

    public boolean isXMLMode() {
        return bXMLMode;
    }

    public void setNormalizeWhitespace(boolean yn) {
        bNormalizeWhitespace = yn;
    }

    public boolean isNormalizeWhitespace() {
        return this.bNormalizeWhitespace;
    }

    public void setNormalizeWS(boolean yn) {
        setNormalizeWhitespace(yn);
    }

    /**
     * Returns a new HTMLDoc on each call, with the normalization and XML flags copied from the
     * parser at that moment.
     */
    public HTMLDoc parse(CharSequence html) {
        data = html;
        doc = new HTMLDoc();
        doc.normalizeWS = bNormalizeWhitespace;
        doc.xmlNode = bXMLMode;

        // Seeding the stack with the document makes it the parent of every top-level node.
        stack.push(doc);
        len = data.length();
        pos = 0;

        // Every branch moves pos forward, and the loop ends when peek reports -1 past the input.
        while (true) {
            int ch = peek(0);

            if (ch == -1) break;

            // Inside script or style only an end tag is markup; the rest goes to parseText as raw
            // text, even when the body begins with "<!--".
            if (ch == '<' && (peek(1) == '/' || !specials.contains(stack.peek().getTag()))) {
                int ch1 = peek(1);

                if (ch1 == '!') {
                    if (match(0, START_COMMENT)) {
                        pos += START_COMMENT.length;
                        parseComment();
                        continue;
                    } else if (match(0, START_CDATA)) {
                        pos += START_CDATA.length;
                        parseCData();
                        continue;
                    } else if (match(0, START_ENTITY)) {
                        pos += START_ENTITY.length;
                        parseEntity();
                        continue;
                    }
                    // Any other '<!' form, such as a doctype, is skipped through the next '>'.
                    skipUntil('>');
                } else if (ch1 == '/') {
                    pos += END_TAG_START.length;
                    endTag();
                } else if (ch1 == '?') {
                    // Processing instructions are skipped through the first '>'.
                    skipUntil('>');
                } else if (isTagStart(pos + 1)) {
                    pos++;
                    startTag();
                } else {
                    // A '<' not followed by a name, as in 'a < b', starts a text run that keeps
                    // the '<'.
                    parseText();
                }
            } else {
                parseText();
            }
        }


        // Clearing the stack leaves unclosed elements in the tree, because startTag attaches every
        // node to its parent when it opens.
        data = null;
        stack.clear();

        return doc;
    }

    /**
     * attr is filled by parseMarkup. Bare words go under keys "1", "2" and so on, where "1" is the
     * tag or entity name. Named attributes go under their names, and "/" marks a self-closing tag.
     */
    final Map<String, String> attr;
    final Stack<HTMLNode> stack;
    final Set<String> specials;
    final Set<String> voidTags;
    /**
     * entityBuffer is kept apart from textBuffer because entity() runs while textBuffer still
     * holds a partial result.
     */
    final StringBuilder textBuffer;
    final StringBuilder entityBuffer;

    /**
     * Adds one text node under the current top of the stack.
     */
    void parseText() {
        HTMLNode p = stack.peek();
        String str;

        if (specials.contains(p.getTag())) {
            // Raw text runs until the end tag of the open script or style, matched ignoring case.
            // pos is left on its '<', so parse then handles it as an end tag.
            str = collectText("</" + p.getTag() + ">", false, true);
        } else {
            // Plain text stops before the next markup and uses the parent's normalizeWS flag.
            str = collect(p.normalizeWS);
        }

        HTMLNode node = new HTMLNode(NodeType.text);
        node.xmlNode = bXMLMode;
        node.content = str;

        p.add(node);
    }

    /**
     * pos is already past '<!--'. The comment is consumed up to '-->' even when it is ignored, so
     * the cursor always moves past it.
     */
    void parseComment() {
        String comment = collectText(END_COMMENT, false, false);
        pos += END_COMMENT.length;

        if (bIgnoreComments) return;

        HTMLNode p = stack.peek();
        HTMLNode node = new HTMLNode(NodeType.comment, comment);
        node.xmlNode = bXMLMode;
        p.add(node);
    }

    /**
     * For '<!ENTITY foo "bar">', parseMarkup yields "1" = foo and "2" = the value with its quotes,
     * so dequote strips them before the entity is registered. A declaration lacking either word is
     * dropped.
     */
    void parseEntity() {
        parseMarkup(false);

        String name = attr.get("1");
        String value = attr.get("2");

        if (name != null && value != null) {
            doc.addEntity(name, dequote(value));
        }

    }

    /**
     * CDATA content is kept as written, '&' included, and pos steps over ']]>' afterwards.
     */
    void parseCData() {
        String cdata = collectText(END_CDATA, false, false);

        HTMLNode p = stack.peek();
        HTMLNode node = new HTMLNode(NodeType.cdata, cdata);
        node.xmlNode = bXMLMode;
        p.add(node);

        pos += END_CDATA.length;
    }

    /**
     * pos is on the first letter of the name. Builds an element from the parsed attributes,
     * attaches it to the current parent, and pushes it when it can hold content.
     */
    void startTag() {
        startElement();

        HTMLNode par = stack.peek();

        HTMLNode node = new HTMLNode(NodeType.element);
        node.normalizeWS = par.normalizeWS;
        node.xmlNode = bXMLMode;

        boolean selfClose = false;

        if (attr.containsKey("1")) {
            node.tag = attr.get("1");
        }


        if (attr.containsKey("/")) { //self-closing tag
            attr.remove("/");
            selfClose = true;
        }

        // Removing "1" and "/" leaves the named attributes plus any further bare words under "2",
        // "3" and so on. For example, '<input disabled>' keeps "2" = disabled.
        attr.remove("1"); //remove tag

        if (attr.size() > 0) {
            // The map is copied because attr is cleared and refilled by the next parseMarkup.
            node.attr = new HashMap(attr);
        }

        // XML mode nests strictly: every element that is not self-closing is pushed, with no
        // implied closes.
        if (bXMLMode) {
            if (!selfClose) {
                stack.push(node);
            }
        } else {
            //if not xml mode
            if (TAGS_WITH_OPTIONAL_CLOSING_TAG.contains(node.tag)) {
                // li and p start with no closing tag recorded; endTag sets the flag when one
                // appears.
                node.closingTagPresent = false;
            }

            //check if paragraph is broken
            if ("p".equals(par.tag)) {
                // In '<p>a<div>', the div closes the open p and becomes its sibling, so par is
                // re-read after the pop.
                if (P_CLOSE.contains(node.tag)) {
                    stack.pop();
                    par = stack.peek();
                }
            } else if ("li".equals(par.tag) && "li".equals(node.tag)) {
                // A new li closes the previous one, making list items siblings.
                stack.pop();
                par = stack.peek();
            }

            //normalize whitespace for the new node
            if (isNormalizeWhitespace() && !KEEP_FORMAT.contains(node.tag)) {
                node.normalizeWS = true;
            } else {
                node.normalizeWS = false;
            }


            //add the new node to the stack if not void or self-closing
            if (!voidTags.contains(node.tag) && !selfClose) {
                // Void and self-closing elements are attached but not pushed, so the content after
                // them goes to the parent.
                stack.push(node);
            }
        }

        //append the new node regardless of type
        par.add(node);
    }

    /**
     * pos is just past '</'. The name is read up to '>' and lower-cased, then the '>' is skipped.
     */
    void endTag() {
        String name = collectText('>', false).toLowerCase();
        pos++;

        HTMLNode p = stack.peek();

        if (bXMLMode) {
            // Only an end tag that matches the innermost open element pops it; any other end tag
            // is dropped.
            if (name.equalsIgnoreCase(p.tag)) {
                p.closingTagPresent = true;
                stack.pop();
            }
        } else {
            // '</br>' and the like are ignored, since void elements are never on the stack.
            if (!voidTags.contains(name)) {
                // A name that matches neither the top element nor a list closer leaves the stack
                // unchanged.
                if (name.equalsIgnoreCase(p.tag)) {
                    p.closingTagPresent = true;
                    stack.pop();
                } else if (LIST_CLOSE.contains(name)) { //</li></ul>
                    if ("li".equals(p.tag)) {
                        stack.pop();
                        //pop pending list
                        HTMLNode par = stack.peek();
                        if (LIST_CLOSE.contains(par.tag)) {
                            stack.pop();
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks off characters from the cursor without moving it.
     */
    int peek(int off) {
       return peekAt(pos + off);
    }

    /**
     * Returns -1 outside the input, so callers can look past either end without a bounds check.
     */
    int peekAt(int position) {
        if (position < 0 || position >= len) return -1;
        return data.charAt(position);
    }

    /**
     * Compares sequence against the input at pos+off. Running past the end fails, because -1
     * equals no char.
     */
    boolean match(int off, char[] sequence) {
        for (int i = 0; i < sequence.length; i++) {
            if (peek(off + i) != sequence[i]) {
                return false;
            }
        }

        return true; //all matched
    }

    /**
     * Strips one pair of matching outer quotes, so a double-quoted bar becomes bar. Mixed quotes,
     * or a value shorter than two characters, come back unchanged.
     */
    String dequote(String val) {
        if (val.length() < 2) {
            return val;
        }

        char p0 = val.charAt(0);
        char p1 = val.charAt(val.length() - 1);

        if (p0 != '\'' && p0 != '"') {
            return val;
        }

        if (p1 != p0) {
            return val;
        }

        return val.substring(1, val.length() - 1);
    }

    String collectText(String endSequence, boolean normalizeWS, boolean toLowerCase) {
        return collectText(endSequence.toCharArray(), normalizeWS, toLowerCase);
    }

    /**
     * Consumes through the first end character, so pos lands just after it, or at the end of input
     * if there is none.
     */
    void skipUntil(char end) {
        char ch;

        while (pos < len) {
            ch = data.charAt(pos++);
            if (ch == end) break;
        }
    }

    /**
     * Collects up to, but not including, the end character, leaving pos on it, and resolves
     * entities. With normalizeWS only the first whitespace character of each run is kept, so three
     * spaces between a and b leave one.
     */
    String collectText(char end, boolean normalizeWS) {
        textBuffer.setLength(0);

        int ch0;
        int consecutiveWS = 0;

        while (true) {
            ch0 = peekAt(pos);

            if (ch0 == -1 || ch0 == end) {
                break;
            }

            if (ch0 == '&') {
                entity(textBuffer);
                consecutiveWS = 0;
            } else if (normalizeWS) {
                if (Character.isWhitespace(ch0)) {
                    consecutiveWS++;
                } else {
                    consecutiveWS = 0;
                }

                if (consecutiveWS < 2) {
                    textBuffer.append((char) ch0);
                }
            } else {
                textBuffer.append((char) ch0);
            }

            pos++;
        }

        return textBuffer.toString();
    }

    /**
     * Reads text up to the next markup start and leaves pos on that '<'. A '<' is held in lt until
     * the next character shows whether it opens markup ('!', '/', '?' or a tag name) or is
     * literal. For example, 'x < y' keeps '< ' as text.
     */
    String collect(boolean normalizeWhitespace) {
        textBuffer.setLength(0);

        char ch;
        int ch0;
        int consecutiveWS = 0;
        boolean lt = false;

        while (true) {
            ch0 = peekAt(pos);

            if (ch0 == -1) {
                if (lt) textBuffer.append('<'); //a `<` ending the input is text
                break;
            }

            if (ch0 == '<') {
                if (lt) textBuffer.append('<'); //the earlier `<` of "<<" is text
                lt = true;
                pos++;
                continue;
            }

            if (lt) {
                if (ch0 == '!' || ch0 == '/' || ch0 == '?') {
                    pos--; //push back the `<`
                    break;
                }

                if (isTagStart(pos)) {
                    pos--; //push back the `<`
                    break;
                }
                // The character after a literal '<' is appended as is, outside whitespace
                // collapsing and entity handling.
                lt = false;
                textBuffer.append('<'); //append skipped `<`
                textBuffer.append((char) ch0);
            }else if (ch0 == '&') {
                entity(textBuffer);
                // An entity ends any whitespace run.
                consecutiveWS = 0;
            } else {
                if (normalizeWhitespace) {
                    ch = (char) ch0;
                    if (Character.isWhitespace(ch)) {
                        consecutiveWS++;
                    } else {
                        consecutiveWS = 0;
                    }

                    // Only the first whitespace of a run passes, so two spaces and a tab become
                    // one space.
                    if (consecutiveWS < 2) {
                        textBuffer.append(ch);
                    }

                } else {
                    textBuffer.append((char) ch0);
                }
            }

            pos++;
        }

        return textBuffer.toString();
    }

    /**
     * A tag needs a Java identifier start, then identifier characters, ':' or '-', ending at '>',
     * '/' or whitespace. The local pos shadows the field, so the cursor does not move. '<3', and a
     * '<b' cut off by the end of input, are not tags.
     */
    private boolean isTagStart(int off) {
        int pos = off;
        int ch0 = peekAt(pos);

        if (!Character.isJavaIdentifierStart(ch0)) {
            return false;
        }

        while(true){
            pos++;
            ch0 = peekAt(pos);

            if(ch0 == '>' || ch0 == '/' || Character.isWhitespace(ch0)){
               return true;
            } else if(ch0 == -1){
                return false;
            }

            if(ch0 == ':' || ch0 == '-'){
                continue;
            }

            if(!Character.isJavaIdentifierPart(ch0)){
                return false;
            }
        }
    }


    /**
     * Collects raw text up to the end sequence, leaving pos on its first character, or at the end
     * of input if it never appears. toLowerCase compares the input in lower case, which lets
     * '</SCRIPT>' end a script.
     */
    String collectText(char[] end, boolean normalizeWS, boolean toLowerCase) {
        textBuffer.setLength(0);

        char ch;
        int ch0;
        int i = 0;

        while (true) {
            ch0 = peekAt(pos);
            pos++;

            // end of input: return what was collected without rewinding
            if (ch0 == -1) {
                return textBuffer.toString();
            }

            ch = (char) ch0;

            //short circuit if we don't match
            if ((toLowerCase ? Character.toLowerCase(ch) : ch) != end[i]) {
                //!maybe we're partially matching
                if (i > 0) {
                    // After a partial match, pos goes back to the first matched character, which
                    // is kept as text, and matching restarts one character later. With end '-->'
                    // on '--x-->' the result is '--x'.
                    pos -= (i+1);
                    textBuffer.append((char) peek(0));
                    pos++;
                } else {
                    // Raw text (script, style, comment, CDATA) is kept as written, '&' included.
                    textBuffer.append(ch);
                }
                //either way we want to reset our scanner
                i = 0;
                continue;
            }

            i++;

            if (i == end.length) {
                break;
            }
        }

        // pos is one past the end sequence here. Stepping back leaves it on the sequence's first
        // character for the caller to skip.
        pos -= end.length;

        return textBuffer.toString();
    }

    /**
     * With pos on '&', reads the name after it (identifier characters, ':', '.', '#') up to ';'.
     * On success pos is one past the ';', so '&amp;' gives 'amp'. Any other stop character puts
     * pos back on the '&' and returns null.
     */
    String collectEntity() {
        boolean wellFormedEntity = false;
        int startPos = pos;
        int ch;

        entityBuffer.setLength(0);

        while (true) {
            ch = peekAt(pos);
            pos++;
            // Reaching end of input counts as a terminated entity, so a trailing "&amp" still
            // resolves.
            if (ch == -1 || ch == ';') {
                wellFormedEntity = true;
                break;
            } else if (ch == '&' && (pos - startPos) == 1) {
                continue;
            }

            if (!Character.isJavaIdentifierPart(ch) && ch != ':' && ch != '.' && ch != '#') {
                break;
            } else {
                entityBuffer.append((char) ch);
            }
        }


        if (!wellFormedEntity) {
            entityBuffer.setLength(0);
            pos = startPos;
            return null;
        } else {
            return entityBuffer.toString();
        }
    }

    /**
     * Tag and attribute names are lower-cased except in XML mode.
     */
    void startElement() {
        parseMarkup(!isXMLMode());
    }

    /**
     * Reads from pos to the closing '>' into attr with a character state machine, and leaves pos
     * just past the '>' or at the end of input. Values may be quoted with either quote character,
     * with backslash escapes, or unquoted up to whitespace.
     */
    private void parseMarkup(boolean toLowerCase) {
        StringBuilder localName = new StringBuilder(8);
        StringBuilder value = new StringBuilder(16);

        attr.clear();
        int state = 0; //0:start 1:local_name 2:local_ws 3:local_=
                      //4:value_=, 5: value, 6:value_"

        int ch0 = -1;
        int index = 0;
        boolean isEscaped = false;
        // Holds the opening quote character while in state 6.
        int quotedWith = 'x';

        while (true) {
            ch0 = peekAt(pos);

            if (ch0 == -1) {
                break;
            }

            if (ch0 == '>') {
                // A '>' inside a quoted value is text. Anywhere else it ends the markup, and a '/'
                // just before it records a self-closing tag.
                if (state < 6) {
                    if (peek(-1) == '/') {
                        attr.put("/", "/");
                    }

                    pos++;
                    break;
                }
            }

            switch (state) {
                case 0: //start
                    if (Character.isWhitespace(ch0)) {
                        break;
                    }

                    // Falls through, so this first character also starts the name.
                    state = 1;
                    localName.setLength(0);
                    value.setLength(0);
                case 1://local_name
                    if (ch0 == '&') {
                        entity(localName);
                        break;
                    }

                    if (ch0 == '=') {
                        state = 3;
                        break;
                    }

                    // '/' is left out of names, so in '<br/>' the name is 'br'.
                    if (!Character.isWhitespace(ch0) && ch0 != '/') {
                        if(toLowerCase) {
                            localName.append(Character.toLowerCase((char) ch0));
                        } else {
                            localName.append((char) ch0);
                        }
                        break;
                    }

                    if (Character.isWhitespace(ch0)) {
                        state = 2;
                    }

                    break;
                case 2://local_ws
                    if (Character.isWhitespace(ch0)) {
                        break;
                    }

                    if (ch0 == '=') {
                        state = 3;
                        break;
                    }

                    // A name followed by whitespace and no '=' is a bare word. It is stored under
                    // the next positional key, and the current character is re-read without
                    // advancing pos as the next name's start.
                    attr.put(String.valueOf(++index), localName.toString().intern());
                    state = 0;
                    continue;
                case 3://local_=
                    // Whitespace and '=' between name and value are skipped, and the first other
                    // character is re-read in state 4.
                    if (!Character.isWhitespace(ch0) && ch0 != '=') {
                        state = 4;
                        continue;
                    }
                    break;
                case 4://value_=
                    if (ch0 == '"' || ch0 == '\'') {
                        state = 6;
                        quotedWith = ch0;
                        break;
                    }
                    // The value is unquoted, so control falls through to read this character.
                    state = 5;
                case 5://value
                    if (ch0 == '&') {
                        entity(value);
                        break;
                    }

                    if (Character.isWhitespace(ch0)) {
                        // Whitespace ends an unquoted value, as in a=1 b=2.
                        attr.put(localName.toString().intern(), value.toString());
                        state = 0;
                        break;
                    }

                    value.append((char) ch0);

                    break;
                case 6://value_"
                    if (ch0 == '&') {
                        entity(value);
                        break;
                    }

                    // A backslash makes the next character literal, so the quote character can
                    // appear inside a quoted value.
                    if (isEscaped) {
                        value.append((char) ch0);
                        isEscaped = false;
                        break;
                    }

                    if (ch0 != quotedWith) {
                        if (ch0 == '\\') {
                            isEscaped = true;
                            break;
                        }

                        value.append((char) ch0);

                        break;
                    }


                    attr.put(localName.toString().intern(), value.toString());
                    state = 0;

            }

            pos++;
        }

        // The last pending name is stored here, so '<br>' ends with "1" = br. A pair stored
        // earlier is written again unchanged.
        if (localName.length() > 0) {
            if (value.length() > 0) {
                attr.put(localName.toString().intern(), value.toString());
            } else {
                attr.put(String.valueOf(++index), localName.toString().intern());
            }
        }
    }

    /**
     * Appends the resolved entity, or a literal '&' when none is well-formed. Each caller steps
     * pos by one afterwards. On success pos moves back onto the ';' so that step lands just after
     * it; on failure pos stays on the '&' and the step skips it.
     */
    void entity(StringBuilder out) {
        String ent = collectEntity();

        if (ent == null) {
            out.append("&");
        } else {
            String val = doc.resolveEntity(ent);
            out.append(val);
            pos--;
        }

    }

    void p(String format, Object... args) {
        System.out.printf(format, args);
    }

    public void addIgnoreTags(String... strings) {

    }

}
