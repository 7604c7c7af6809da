/*
 * Renders HTML pages and page pieces: an echo page that prints the query and header maps, two
 * pages with a click-to-play link for a media source, a missing-template error page, and head,
 * script and style snippets. Each public method fills a fresh StringBuilder with fixed text from
 * FRAGMENTS and escaped values. The page methods nest head() and js() inside their own output.
 * register binds each method to a dotted name in a TemplateRegistry through an anonymous ITemplate
 * that casts its positional Object arguments into the typed call.
 */
package com.welvavia.feedly.miro;

import welvavia.miro.ITemplate;
import welvavia.miro.TemplateBase;
import welvavia.miro.TemplateRegistry;

import java.util.Map;

/** templates.nanohttp */
public final class templates_nanohttp extends TemplateBase{
/**
 * Single instance that every wrapper in register calls; this class declares no instance fields, so
 * the one instance is shared by all renders.
 */
public static final templates_nanohttp T = new templates_nanohttp();
    /**
     * Fixed text addressed by index from the methods below; the trailing comment on each entry
     * names its users, so inserting or reordering entries shifts every later index and those
     * methods must be changed to match.
     */
    private final static String[] FRAGMENTS = {
    "\n<title></title>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=1;\"/>\n", // head
    " <script src=\"", "\"></script>\n", // headJS
    " <style type=\"text/css\">\n", // headCSS
    " </style>\n", // headCSS
    " <link rel=\"stylesheet\" href=\"", "\" type=\"text/css\" media=\"screen\">\n", // headCSS
    "\n<html>\n<head>\n", // echo, video, youtube
    "\n</head>\n<body>\nHello World !\n<p>\nQuery:\n<pre>", // echo
    "</pre>\n<p>\nHeaders:\n<pre>", // echo
    "</pre>\n<p>\nAn image from assets\n<p>\n<img src=\"/assets/www/images/mobile-CX-placeholder-XL.png\">\n<p>\nAnother image from assets ...\n<p>\n<img src=\"/assets/www/images/mobile-explain-back.png\">\n</body>\n</html>\n", // echo
    "\n<script>\nfunction playVideo (e) {\nvar url = e.getAttribute(\"data-uri\")\nwindow.parent.document.location.href = url;\n}\n</script>\"\n", // js
    "\n</head>\n<body>\nVideoTag <p>\n<img src=\"/assets/www/images/mobile-CX-placeholder-XL.png\">\n<p>\n<a data-uri='", // video
    "' onclick=\"playVideo(this)\">Click to Play</a>\n<br>\n<b>", // video, youtube
    "</b>\n</body>\n</html>\n", // video, youtube
    "\n</head>\n<body>\nYouTube Video !\n<p>\n<img src=\"/assets/www/images/mobile-CX-placeholder-XL.png\">\n<p>\n<a data-uri='", // youtube
    "\n<html>\n<body>\nError: missing template.\n</body>\n</html>\n", // missing
    "BODY{background-color:#F1F3F3;font-size:11pt;color:#505050;margin:4em;border:3px solid blue;}P{margin-bottom:9px;margin-top:0;}INPUT{font-size:11pt;}IMG{border:none;}div.onmessage{border:1px solid #aaa;font-style:italic;}", // demoCss
    };
    public final String head(){
        StringBuilder $b = new StringBuilder();
        $A($b, FRAGMENTS[0]);
        return $b.toString();
    }
    /**
     * Emits one script tag per entry in order; an empty array gives an empty string, while a null
     * array throws on the for-each.
     */
    public final String headJS(String theme,String[] scripts){
        StringBuilder $b = new StringBuilder();
        for(String s : scripts){
            $A($b, FRAGMENTS[1], s, FRAGMENTS[2]);
        }
        return $b.toString();
    }
    /**
     * Any inline demo block comes before the linked stylesheets, so linked rules can override it.
     */
    public final String headCSS(String theme,String[] styles){
        StringBuilder $b = new StringBuilder();
        // Calling equals on the literal keeps a null theme on the no-inline path instead of
        // throwing.
        if("demo".equals(theme)){
            $A($b, FRAGMENTS[3]);
            $A($b, demoCss());
            $A($b, FRAGMENTS[4]);
        }
        for(String s : styles){
            $A($b, FRAGMENTS[5], s, FRAGMENTS[6]);
        }
        return $b.toString();
    }
    public final String echo(Map param,Map headers){
        StringBuilder $b = new StringBuilder();
        $A($b, FRAGMENTS[7]);
        $A($b, head());
        // String.valueOf turns a null map into the text "null" and otherwise uses the map's
        // toString form, for example {q=1}, which is escaped before it goes inside the pre block.
        $A($b, FRAGMENTS[8],    escapeText(String.valueOf(param)),     FRAGMENTS[9],    escapeText(String.valueOf(headers)),    FRAGMENTS[10]);
        return $b.toString();
    }
    public final String js(){
        StringBuilder $b = new StringBuilder();
        $A($b, FRAGMENTS[11]);
        return $b.toString();
    }
    /**
     * The emitted link carries the screened source in data-uri; the playVideo script from js()
     * reads that attribute on click and sends the parent document there.
     */
    public final String video(Map param,Map headers){
        StringBuilder $b = new StringBuilder();
        $A($b, FRAGMENTS[7]);
        $A($b, head());
        $A($b, js());
        // The source is read twice: mediaUri accepts any object, but the cast for the visible text
        // needs a String or null, and a null param map throws.
        $A($b, FRAGMENTS[12],    escapeAttribute(mediaUri(param.get("src"))),     FRAGMENTS[13],    escapeText((String)param.get("src")),    FRAGMENTS[14]);
        return $b.toString();
    }
    /**
     * Same assembly as video, differing only in the opening body text taken from FRAGMENTS[15].
     */
    public final String youtube(Map param,Map headers){
        StringBuilder $b = new StringBuilder();
        $A($b, FRAGMENTS[7]);
        $A($b, head());
        $A($b, js());
        $A($b, FRAGMENTS[15],    escapeAttribute(mediaUri(param.get("src"))),     FRAGMENTS[13],    escapeText((String)param.get("src")),    FRAGMENTS[14]);
        return $b.toString();
    }
    /**
     * Screens a media source before it is placed in data-uri; null stays null, a javascript:
     * scheme becomes an empty string, and any other value is returned unchanged.
     */
    private static String mediaUri(Object src){
        if(src == null){
            return null;
        }
        String s = src.toString();
        StringBuilder compact = new StringBuilder();
        for(int i = 0; i < s.length(); i++){
            char c = s.charAt(i);
            // Drops spaces and control characters only for the scheme check, so "\tJAVA script:x"
            // compacts to "JAVAscript:x", lowercases to "javascript:x" and is rejected.
            if(c > ' '){
                compact.append(c);
            }
        }
        // Locale.ROOT keeps the lowercasing independent of the device locale.
        if(compact.toString().toLowerCase(java.util.Locale.ROOT).startsWith("javascript:")){
            return "";
        }
        // Returns the original text, not the compacted copy, so accepted sources keep their
        // spacing.
        return s;
    }
    public final String missing(Map param,Map headers){
        StringBuilder $b = new StringBuilder();
        $A($b, FRAGMENTS[16]);
        return $b.toString();
    }
    public final String demoCss(){
        StringBuilder $b = new StringBuilder();
        $A($b, FRAGMENTS[17]);
        return $b.toString();
    }
    /**
     * Each registered name maps to one method; the wrappers cast input by position, so a caller
     * passing too few or wrongly typed arguments gets an ArrayIndexOutOfBoundsException or
     * ClassCastException.
     */
    public static final void register(TemplateRegistry registry){
        registry.register("templates.nanohttp.head", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_nanohttp.T.head();
            }
        });
        registry.register("templates.nanohttp.headJS", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_nanohttp.T.headJS((String)input[0], (String[])input[1]);
            }
        });
        registry.register("templates.nanohttp.headCSS", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_nanohttp.T.headCSS((String)input[0], (String[])input[1]);
            }
        });
        registry.register("templates.nanohttp.echo", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_nanohttp.T.echo((Map)input[0], (Map)input[1]);
            }
        });
        registry.register("templates.nanohttp.js", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_nanohttp.T.js();
            }
        });
        registry.register("templates.nanohttp.video", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_nanohttp.T.video((Map)input[0], (Map)input[1]);
            }
        });
        registry.register("templates.nanohttp.youtube", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_nanohttp.T.youtube((Map)input[0], (Map)input[1]);
            }
        });
        registry.register("templates.nanohttp.missing", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_nanohttp.T.missing((Map)input[0], (Map)input[1]);
            }
        });
        // The name _$T1 is bound to demoCss.
        registry.register("templates.nanohttp._$T1", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_nanohttp.T.demoCss();
            }
        });
    }
}
