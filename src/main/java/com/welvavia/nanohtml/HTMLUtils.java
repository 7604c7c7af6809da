/*
 * Static debugging helpers that escape text as ASCII HTML or as a Java string literal, and print a
 * node tree or a document's images and links to standard output. Both escapers build hex digits
 * with toHex, and the printers share p and indent.
 */
package com.welvavia.nanohtml;

public class HTMLUtils {

    /**
     * Each UTF-16 char is escaped separately, so a character outside the Basic Multilingual Plane
     * becomes two references. ASCII passes through unchanged, '<' and '&' included.
     */
    public static String asciiSource(String text) {
        StringBuilder buf = new StringBuilder(text.length());
        int len = text.length();
        char ch;

        for (int i = 0; i < len; i++) {
            ch = text.charAt(i);

            // Non-ASCII characters become four hex digits after "&#x", e.g. 'é' (0xE9) gives
            // "&#x00e9;".
            if (ch > 0x7f) {
                buf.append("&#x");
                buf.append(toHex(ch >> 12 & 0xf));
                buf.append(toHex(ch >> 8 & 0xf));
                buf.append(toHex(ch >> 4 & 0xf));
                buf.append(toHex(ch & 0xf));
                buf.append(";");
            } else {
                buf.append(ch);
            }
        }

        return buf.toString();

    }

    /**
     * Prints a header line, then the tree from root at depth 0.
     */
    public static void dump(HTMLNode root) {
        p("====== HTML TREE DUMP =====\n");
        dump(root, 0);
    }

    /**
     * Elements recurse one level deeper and are marked '+' when they have children. Other nodes
     * print on one indented line with their value.
     */
    private static void dump(HTMLNode n, int level) {
        indent(level);
        p("%c%s\n", n.length() > 0? '+': ' ', n);
        int len = n.length();
        HTMLNode ch;
        for (int i = 0; i < len; i++) {
            ch = n.getNChild(i);
            if (ch.getType() == NodeType.element) {
                dump(ch, level + 1);
            } else {
                indent(level + 1);
                p(" %s: (%s)\n", ch, ch.getValue());
            }
        }
    }

    /**
     * Lists each img and a element the document returns. A null document prints nothing.
     */
    public static void dumpItems(HTMLDoc doc) {
        if (doc == null) return;

        p("images: \n");

        Iterable<HTMLNode> images = doc.getElementsByTag("img");
        for (HTMLNode li : images) {
            p(" + %s\n", li);
        }

        p("links: \n");

        Iterable<HTMLNode> links = doc.getElementsByTag("a");
        for (HTMLNode li : links) {
            p(" + %s\n", li);
        }

    }

    /**
     * Two spaces per level.
     */
    static void indent(int lvl) {
        for (int i = 0; i < lvl; i++) {
            System.out.print("  ");
        }

    }

    /**
     * Returns input as a double-quoted Java literal, or the bare word null for null.
     */
    public static String toSource(String input) {
        if (input == null) {
            return "null";
        }

        StringBuilder buf = new StringBuilder(input.length());
        buf.append('"');
        char c;

        for (int i = 0; i < input.length(); i++) {
            c = input.charAt(i);

            // Every char from '>' (62) to '~' (126) is printable and needs no escape except the
            // backslash, so this path handles most text. Lower chars go through the switch.
            if (c > 61 && c < 127) {
                if (c == '\\') {
                    buf.append('\\');
                    buf.append('\\');
                } else {
                    buf.append(c);
                }
            } else {
                switch (c) {
                    case '\t': //9
                        buf.append('\\');
                        buf.append('t');
                        break;
                    case '\n': //10
                        buf.append('\\');
                        buf.append('n');
                        break;
                    case '\f': //12
                        buf.append('\\');
                        buf.append('f');
                        break;
                    case '\r': //13
                        buf.append('\\');
                        buf.append('r');
                        break;
                    case '"': //34
                        buf.append('\\');
                        buf.append('"');
                        break;
                    default:
                        // Other chars become a backslash, 'u' and four hex digits; for example,
                        // 233 gives 00e9.
                        if (c >= 32 && c <= 126) {
                            buf.append(c);
                        } else {
                            buf.append('\\');
                            buf.append('u');
                            buf.append(toHex(c >> 12 & 0xf));
                            buf.append(toHex(c >> 8 & 0xf));
                            buf.append(toHex(c >> 4 & 0xf));
                            buf.append(toHex(c & 0xf));
                        }
                }
            }
        }
        buf.append('"');
        return buf.toString();
    }

    private static final char[] hexDigit = new char[]{'0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Masks to the low four bits, so any int maps to one lower-case digit.
     */
    static char toHex(int nibble) {
        return hexDigit[(nibble & 0xF)];
    }

    static void p(String format, Object...args) {
        System.out.printf(format, args);
    }



}
