/*
 * Builds HTML pages and page pieces for web views as strings. It joins fixed text from a static
 * fragment table with names, snippets, stylesheet URLs and script URLs passed in by the caller.
 * The page builders main, demo and shell each assemble a head, stylesheet links, a bridge script
 * that names the view, a body and script tags in a fixed order, calling the smaller builders for
 * each part. Every method starts its own StringBuilder and reads only the static table, so calls
 * need no set order and share no mutable state. register binds each builder to a string key in a
 * TemplateRegistry and unpacks positional arguments by cast.
 */
package com.welvavia.feedly.miro;

import welvavia.miro.ITemplate;
import welvavia.miro.TemplateBase;
import welvavia.miro.TemplateRegistry;

/**
 * The class has no instance fields, so one instance can serve every caller; all output comes from
 * the static fragment table and the method arguments.
 */
public final class templates_wm  extends TemplateBase {

    /**
     * Shared instance that every registry entry in register calls through, so the anonymous
     * templates need no instance of their own.
     */
    public static final templates_wm T = new templates_wm();

    /**
     * Methods read these entries by position, so inserting, removing or reordering an entry
     * changes what every method using a later index emits. Entry 9 is a lone newline used as a
     * separator. Entries 7 and 8 wrap the view name in a setName call and then set MAIN, ONEVENT
     * and ONAPPEVENT to empty functions. Scripts emitted after them, such as the log script, can
     * replace those handlers.
     */
    private static final String[] fragments = {
      "\n<title></title>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>\n<meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=1;\"/>\n"
    , " <script src=\"", "\"></script>\n"
    , " <style type=\"text/css\">\n"
    , " </style>\n"
    , " <link rel=\"stylesheet\" href=\"", "\" type=\"text/css\" media=\"screen\">\n"
    , "\n<script type=\"text/javascript\">\n$B.core.wm.setName(\""
    , "\")\nMAIN=ONEVENT=ONAPPEVENT = function () {}\n</script>\n"
    , "\n"
    , "\n<html>\n<head>\n"
    , "\n</head>\n<body>\n"
    , "\n</body>\n</html>\n"
    , "\n<div>\nThis is a sample WebView demonstrating the inter-webview communication !\n</div>\n<p>\n<script type=\"text/javascript\">\n"
    , "</script>\n<input type=\"button\" onclick=\"_countDown()\" value=\"<<<\"> &nbsp;\nwm-name: <b id=\"counter\">0</b> &nbsp;\n<input type=\"button\" onclick=\"_countUp()\" value=\">>>\"><br>\nremember to <b>show</b> after open <br>\n<input type=\"button\" onclick=\"_open()\" value=\"Open\">\n<input type=\"button\" onclick=\"_close()\" value=\"Close\">\n<input type=\"button\" onclick=\"_show()\" value=\"Show\">\n<input type=\"button\" onclick=\"_hide()\" value=\"Hide\"><br>\npost message to ...<br>\n<input type=\"button\" onclick=\"_postMessageTo('self')\" value=\"PostTo(self)\">\n<input type=\"button\" onclick=\"_postMessageTo(_id())\" value=\"PostTo()\"> <br>\nHide+Show <br>\n<input type=\"button\" onclick=\"_hideThenShow('self')\" value=\"HS(self)\">\n<input type=\"button\" onclick=\"_hideThenShow(_id())\" value=\"HS()\"> <br>\nClose this View <input type=\"button\" onclick=\"$B.core.wm.close('self')\" value=\"Close\">\n</p>\n<div id=\"onmsg\" class=\"onmessage\">&nbsp;</div>\n<div style=\"height: 400px;\">\n</div>\n"
    , "\n<style type=\"text/css\">\n"
    , "\n<script type=\"application/javascript\">\n"
    , " </script>\n</head>\n<body>\n"
    , "\n<script type=\"text/javascript\">\n"
    , "</script>\nJS Console <br>\n<textarea id=\"js\" class=\"onmessage\" rows=\"3\" cols=\"80\"></textarea>\n<br>\n<input type=\"button\" onclick=\"evalJS(EL('js').value)\" value=\"Eval\">\n<p>\n1-button-tests: <input type=\"button\" onclick=\"openWM()\" value=\"wm.testview\"> |\n<input type=\"button\" onclick=\"SIGN(new Date().toString())\" value=\"sign.test\"> |\n<input type=\"button\" onclick=\"openTwitter()\" value=\"twitter\"> |\n<input type=\"button\" onclick=\"openModalTest()\" value=\"center.modal\"> <br>\n<input type=\"button\" onclick=\"openHbox('hbox')\" value=\"hbox.open\">\n<input type=\"button\" onclick=\"closeHbox('hbox')\" value=\"hbox.close\"> |\n<input type=\"button\" onclick=\"openHbox('hbox2')\" value=\"hbox2.open\">\n<input type=\"button\" onclick=\"closeHbox('hbox2')\" value=\"hbox2.close\"> |\n<input type=\"button\" onclick=\"openPromptActivity()\" value=\"prompt.activity\">\n<br>\n<input type=\"button\" onclick=\"openOAuth2()\" value=\"oauth2\"> |\n<br>\njumping points: <input type=\"button\" onclick=\"openMain()\" value=\"feedly.open\"> |\n<input type=\"button\" onclick=\"hideShowSelf()\" value=\"close.self\">\n<p> output:\n<input type=\"button\" onclick=\"EL('onmsg').innerHTML='';\" value=\"Clear\">\n<ol id=\"onmsg\" class=\"onmessage\"></ol>\n"
    , "\n</head>\n<body>\n<h1>OAuth2 Captured</h1>\n</body>\n</html>\n"
    , "BODY{background-color:#F1F3F3;font-size:11pt;color:#505050;margin:4em;border:3px solid blue;}P{margin-bottom:9px;margin-top:0;}INPUT{font-size:11pt;}IMG{border:none;}div.onmessage{border:1px solid #aaa;font-style:italic;}"
    , "var ID=0;function _countUp(){ID++;document.getElementById(\"counter\").innerHTML=_id()}function _countDown(){if(ID>0){ID--}document.getElementById(\"counter\").innerHTML=_id()}function _id(){return\"wm\"+ID}function _open(){$feedly(\"_open() called -- \"+ID);var a=[\"fadein\",\"zoom\",\"slideup\",\"none\"];var c=[\"#ee0000\",\"#00ee00\",\"#0000ee\",\"#eeee00\",\"#ee00ee\",\"#eeeeee\"];var b=[\"http://www.google.com/\",\"http://search.yahoo.com/\",\"http://www.bing.com/\"];$B.core.wm.open(_id(),b[ID%b.length],{foo:\"main json for id=\"+_id()},{css:[\"mobile/selector.css\"],js:[],gravity:\"center|bottom\",width:\"95%\",height:\"40%\",borderRadius:10,borderWidth:3,borderColor:c[ID%c.length],marginBottom:80,shadowColor:\"#111111\",shadowOffset:4,shadowRadius:17,bounces:\"none\",effectName:a[ID%a.length],effectDuration:1})\n}function _close(){$feedly(\"_close called!!!\");$B.core.wm.close(_id());$feedly(\"_close - OK\")}function _hide(){$feedly(\"_hide called!!!\");$B.core.wm.hide(_id());$feedly(\"_hide - OK\")}function _show(){$feedly(\"_show called!!!\");$B.core.wm.show(_id());$feedly(\"_show - OK\")}function _hideThenShow(a){$feedly(\"_hideThenShow called - \"+a);$B.core.wm.hide(a);setTimeout(function(){$feedly(\"showing \"+a);$B.core.wm.show(a)},1000)}function _postMessageTo(a){$feedly(\"_postMessageTo called !!\");$B.core.wm.postMessage(a,{content:\"Hello - message TO \"+a,now:new Date()});\n$feedly(\"_postMessageTo - OK\")};"
    , "function LOG(b){var c=EL(\"onmsg\");if(c){var a=document.createElement(\"li\");a.innerHTML=b;c.appendChild(a)}}function MAIN(a){$feedly(\"main called, got \"+JSON.stringify(a));a.ack_main=\"from \"+$B.core.wm.getName();$feedly(\"[before postMessage] \"+JSON.stringify(a));$B.core.wm.postMessage(\"parent\",a)}function ONEVENT(a){if(!a.type){return}LOG(\"ONEVENT: \"+JSON.stringify(a));$feedly(\"ONEVENT - \"+JSON.stringify(a));$feedly(\"calling back 'parent' [ adding ack ]\");a.ack_onevent=\"Ack from ....\"+$B.core.wm.getName();$feedly(\"[before postMessage] \"+JSON.stringify(a));\n$B.core.wm.postMessage(\"parent\",a)}function ONAPPEVENT(a){if(!a.type){return}LOG(\"ONAPPEVENT: \"+JSON.stringify(a));$feedly(\"ONAPPEVENT - \"+JSON.stringify(a))};"
    , "\nfunction EL(id) {\n    return document.getElementById(id)\n}\n\nfunction openWM () {\n   $B.core.wm.open(\"demo\", \"miro://templates.wm.demo/\", {},\n                {  effectName: \"slideup\",\n                   effectDuration : 1\n                   });\n   $B.core.wm.show(\"demo\");\n}\n\nfunction openMain () {\n   $B.core.wm.open(\"main\", \"ctrl://main/\", {}, { effectName: \"fadein\" });\n   $B.core.wm.show(\"main\");\n}\n\nfunction  openOAuth2() {\n    $B.core.wm.open(\"oauth2\",\"miro://assets/oauth2.html\", {}, {effectName: \"fadein\"});\n    $B.core.wm.show(\"oauth2\");\n}\n\nfunction openTwitter() {\n    $B.core.wm.open(\"twitter\",\n            \"ctrl://twitter/\",\n            {},\n            { effectName: \"slideup\",\n                    gravity: \"center\",\n                    width: 480,\n                    height: 320,\n                    shadowColor: \"#222222\"\n\n                }\n    );\n    $B.core.wm.show(\"twitter\");\n}\n\nfunction openHbox ( name ) {\n    $B.core.wm.open( name,\n                    \"ctrl://hbox/?asset=hbox.html\",\n\n                    {},  // main args\n\n                    { effectName: \"slideup\",\n                      gravity: \"bottom|center\",\n                      marginBottom: 50,\n                      width: 600,\n                      height: 420,\n                      shadowColor: \"#222222\",\n\n                      pageCount: 7,\n                      viewCount: 3\n\n                    }\n\n                    );\n    $B.core.wm.show( name );\n}\n\nfunction closeHbox ( name ) {\n    $B.core.wm.close( name );\n}\n\nfunction hideShowSelf () {\n   $B.core.wm.hide(\"self\");\n   setTimeout(\"$B.core.wm.show('self')\",1000);\n}\n\nfunction openModalTest () {\n    $B.core.wm.open(\n\n                    \"modal\",                        // name\n                    \"miro://assets/modal.html\",     // asset\n\n                    {one:1, two: 2},                // main args\n\n            {\n                     effectName: \"slideup\",         // layout args\n                        gravity: \"center\",\n                          width: \"50%\",\n                         height: \"30%\",\n                    shadowColor: \"#118811\",\n\n                    borderRadius: 10,\n                     borderWidth: 4,\n                         padding: 2,\n                          margin: 2,\n                     borderColor: \"#000000\",\n\n                         bounces: \"none\",\n                  effectDuration: 1.0\n\n            }\n);\n\n\n    $B.core.wm.show(\"modal\");\n}\n\n\nfunction openPromptActivity () {\n\n    $B.core.wm.open(\n\n            \"prompt\",                   // name\n\n            \"miro://assets/prompt.html\",    // asset\n\n            { message:\"Category Name\",\n                label: \"Create\"},           // main args\n\n            {effectName: \"fadein\",          // layout args\n                gravity: \"center\",\n                  width: 240,\n                 height: 260,               // how can we make this be \"auto\" ... ?\n            shadowColor: \"#111111\",\n\n            borderRadius: 10,\n             borderWidth: 2,\n             borderColor: \"#000000\",\n\n                 bounces: \"none\",\n          effectDuration: 0.5\n       }\n    );\n\n\n}\n\nfunction notImplemented() {\n   alert(\"Not Implemented Yet.\");\n}\n\nfunction SIGN (html, displayDuration ) {\n    $B.core.wm.sign(html,displayDuration);\n}\n\nfunction evalJS ( js ) {\n    LOG(\"result: \"+eval(js));\n}\n"

    };

    /**
     * Returns the fixed title, content-type and viewport meta block; it takes no input, so every
     * call yields the same text.
     */
    public final String head() {
        StringBuilder b = new StringBuilder();
        $A(b,fragments[0]);
        return b.toString();
    }

    /**
     * Emits one script tag per entry, in array order; webviewName does not affect the result. An
     * empty array gives an empty string, and a null array throws NullPointerException in the
     * for-each loop.
     */
    public final String headJS(String webviewName, String[] scripts) {
        StringBuilder b = new StringBuilder();
        for(String script : scripts) {
            $A(b,fragments[1],script,fragments[2]);
        }
        return b.toString();
    }

    /**
     * Emits link tags for the given stylesheets in array order. Only a view named exactly "demo"
     * also gets the built-in stylesheet inline, placed first. For example, name "demo" with two
     * sheets gives one style block followed by two link tags.
     */
    public final String headCSS(String webviewName, String[] stylesheets) {
        StringBuilder b = new StringBuilder();
        // Constant-first equals, so a null name simply skips the inline style.
        if("demo".equals(webviewName)) {
            $A(b,fragments[3]);
            $A(b,stylesheet());
            $A(b,fragments[4]);
        }
        for(String sheet : stylesheets) {
            $A(b,fragments[5],sheet,fragments[6]);
        }
        return b.toString();
    }

    /**
     * Output is the shared bridge text followed by a script that registers myName. myName is
     * placed between entries 7 and 8 as given, with no escaping.
     */
    public final String bridge(String myName) {
        StringBuilder b = new StringBuilder();
        $A(b,templates.T.bridge());
        // Must come after the shared bridge text, because the setName call and the placeholder
        // handlers go through the $B.core.wm object that the page script uses.
        $A(b,fragments[7],myName,fragments[8]);
        return b.toString();
    }

    // splices the bridge in at the marker if present, otherwise wraps the snippet in a full page
    public final String main(String myName, String jsRawMain, String[] stylesheets, String[] scripts) {
        // Only the first marker is replaced; any later copy stays in the tail unchanged. A null
        // jsRawMain throws NullPointerException at indexOf.
        StringBuilder b = new StringBuilder();
        String injectBridge = "<!--inject.bridge-->";
        // The marker is 20 characters long. For "A<!--inject.bridge-->B", pi is 1, the head part
        // is "A" and the tail starts at index 21, giving "A", newline, injected tags, newline,
        // "B", newline.
        int pi = jsRawMain.indexOf(injectBridge);
        if (pi >= 0) {
          // Text before the marker is copied as is, so the caller's own page supplies the html and
          // head tags around the injected block.
          $A(b,jsRawMain.substring(0,pi),fragments[9]);
          $A(b,mainInjectBridge(myName,stylesheets,scripts));
          $A(b,fragments[9],jsRawMain.substring( pi + injectBridge.length() ),fragments[9]);
        } else {
          // With no marker the snippet is treated as body content and wrapped in a complete
          // generated page.
          $A(b,mainUsingHtmlSnippet(myName,jsRawMain,stylesheets,scripts));
        }
        return b.toString();
    }

    /**
     * Emits stylesheets, then the bridge, then script tags. Script tags come after the bridge, so
     * scripts loaded here can use the name and handlers it sets up.
     */
    public final String mainInjectBridge(String myName, String[] stylesheets, String[] scripts) {
        StringBuilder b = new StringBuilder();
        $A(b,headCSS(myName,stylesheets));
        $A(b,bridge(myName));
        $A(b,headJS(myName,scripts));
        return b.toString();
    }

    /**
     * Builds a whole document. The head holds the meta block, stylesheets and bridge. Entry 11
     * closes the head and opens the body, then the snippet follows. The script tags from headJS
     * come after the snippet, inside the body, before entry 12 closes body and html.
     */
    public final String mainUsingHtmlSnippet(String myName, String jsRawMain, String[] stylesheets, String[] scripts) {
        StringBuilder b = new StringBuilder();
        $A(b,fragments[10]);
        $A(b,head());
        $A(b,headCSS(myName,stylesheets));
        $A(b,bridge(myName));
        // The snippet follows the bridge, so functions it defines named MAIN, ONEVENT or
        // ONAPPEVENT replace the empty placeholders.
        $A(b,fragments[11],jsRawMain,fragments[9]);
        $A(b,headJS(myName,scripts));
        $A(b,fragments[12]);
        return b.toString();
    }

    /**
     * Returns only the bridge and the raw snippet between newlines, with no html, head or body
     * wrapper. The stylesheet and script arrays do not reach the output.
     */
    public final String main_alt(String myName, String jsRawMain, String[] stylesheets, String[] scripts) {
        StringBuilder b = new StringBuilder();
        $A(b,bridge(myName));
        $A(b,fragments[9],jsRawMain,fragments[9]);
        return b.toString();
    }

    /**
     * Same frame as mainUsingHtmlSnippet, but the body is the built-in counter demo from m()
     * instead of jsRawMain.
     */
    public final String demo(String myName, String jsRawMain, String[] stylesheets, String[] scripts) {
        StringBuilder b = new StringBuilder();
        $A(b,fragments[10]);
        $A(b,head());
        $A(b,headCSS(myName,stylesheets));
        $A(b,bridge(myName));
        $A(b,fragments[11]);
        $A(b,m());
        $A(b,headJS(myName,scripts));
        $A(b,fragments[12]);
        return b.toString();
    }

    /**
     * The script opened by entry 13 defines the functions that the buttons in entry 14 call
     * through onclick. The script and the markup must stay together, or the buttons call undefined
     * functions.
     */
    public final String m() {
        StringBuilder b = new StringBuilder();
        $A(b,fragments[13]);
        $A(b,demoScript());
        $A(b,fragments[14]);
        return b.toString();
    }

    /**
     * The built-in stylesheet is always written inline here between entries 15 and 4. For a view
     * named "demo", headCSS adds it a second time. jsRawMain does not reach the output.
     */
    public final String shell(String myName, String jsRawMain, String[] stylesheets, String[] scripts) {
        StringBuilder b = new StringBuilder();
        $A(b,fragments[10]);
        $A(b,head());
        $A(b,fragments[15]);
        $A(b,stylesheet());
        $A(b,fragments[4]);
        $A(b,headCSS(myName,stylesheets));
        $A(b,bridge(myName));
        $A(b,fragments[16]);
        // The log script comes after the bridge on purpose: its MAIN, ONEVENT and ONAPPEVENT
        // replace the empty placeholders. Each handler echoes the received object back to "parent"
        // with an ack field added.
        $A(b,logScript());
        $A(b,fragments[17]);
        // Body content goes between entry 17, which closes head and opens body, and the script
        // tags from headJS.
        $A(b,shellBody());
        $A(b,headJS(myName,scripts));
        $A(b,fragments[12]);
        return b.toString();
    }

    /**
     * Entry 18 opens a script, mainScript defines EL and the open/close helpers, and entry 19
     * closes it and adds the console, buttons and the "onmsg" list. LOG in the log script writes
     * into that list. It checks whether the element exists, so messages logged before the list is
     * parsed are dropped.
     */
    public final String shellBody() {
        StringBuilder b = new StringBuilder();
        $A(b,fragments[18]);
        $A(b,mainScript());
        $A(b,fragments[19]);
        return b.toString();
    }

    /**
     * A fixed confirmation page with the meta block only. It has no bridge or view name, so it
     * cannot call $B.core.wm.
     */
    public final String oauth2capture() {
        StringBuilder b = new StringBuilder();
        $A(b,fragments[10]);
        $A(b,head());
        $A(b,fragments[20]);
        return b.toString();
    }

    /**
     * Minified CSS shared by headCSS, for the "demo" view, and by shell.
     */
    public final String stylesheet() {
        StringBuilder b = new StringBuilder();
        $A(b,fragments[21]);
        return b.toString();
    }

    /**
     * Defines a counter ID and the view names "wm0", "wm1" and so on. _open picks the effect,
     * border colour and URL by ID modulo each array's length. For ID 5 that is effect index 1
     * ("zoom"), colour index 5 and URL index 2.
     */
    public final String demoScript() {
        StringBuilder b = new StringBuilder();
        $A(b,fragments[22]);
        return b.toString();
    }

    /**
     * Defines LOG and the three handlers. ONEVENT and ONAPPEVENT return at once when the object
     * has no type field.
     */
    public final String logScript() {
        StringBuilder b = new StringBuilder();
        $A(b,fragments[23]);
        return b.toString();
    }

    /**
     * Defines EL and the helpers behind the shell buttons. Each helper opens a named view with
     * layout options and then shows it, apart from openPromptActivity, which only opens.
     */
    public final String mainScript() {
        StringBuilder b = new StringBuilder();
        $A(b,fragments[24]);
        return b.toString();
    }

    //================================================================================
    // registry registration
    //================================================================================

     public static final void register(TemplateRegistry registry) {

         // Each key maps to an anonymous ITemplate that forwards to the shared instance.
         // Argument-free templates ignore vals entirely.
         registry.register("templates.wm.head", new ITemplate() {
            public String process(Object ... vals) {
                return templates_wm.T.head();
            }
        });
         registry.register("templates.wm.headJS", new ITemplate() {
            public String process(Object ... vals) {
                // Arguments are positional: a view name, then a String array. A wrong type throws
                // ClassCastException, and too few arguments throw ArrayIndexOutOfBoundsException.
                return templates_wm.T.headJS((String)vals[0], (String[])vals[1]);
            }
        });
         registry.register("templates.wm.headCSS", new ITemplate() {
            public String process(Object ... vals) {
                return templates_wm.T.headCSS((String)vals[0], (String[])vals[1]);
            }
        });
         registry.register("templates.wm.bridge", new ITemplate() {
            public String process(Object ... vals) {
                return templates_wm.T.bridge((String)vals[0]);
            }
        });
         registry.register("templates.wm.main", new ITemplate() {
            public String process(Object ... vals) {
                // Expects name, raw page or snippet, stylesheet array, script array, in that
                // order. The same four-argument order applies to mainUsingHtmlSnippet, main_alt,
                // demo and shell.
                return templates_wm.T.main((String)vals[0], (String)vals[1], (String[])vals[2], (String[])vals[3]);
            }
        });
         registry.register("templates.wm.mainInjectBridge", new ITemplate() {
            public String process(Object ... vals) {
                // Three arguments only: name, stylesheet array, script array; there is no snippet
                // slot.
                return templates_wm.T.mainInjectBridge((String)vals[0], (String[])vals[1], (String[])vals[2]);
            }
        });
         registry.register("templates.wm.mainUsingHtmlSnippet", new ITemplate() {
            public String process(Object ... vals) {
                return templates_wm.T.mainUsingHtmlSnippet((String)vals[0], (String)vals[1], (String[])vals[2], (String[])vals[3]);
            }
        });
         registry.register("templates.wm.main_alt", new ITemplate() {
            public String process(Object ... vals) {
                return templates_wm.T.main_alt((String)vals[0], (String)vals[1], (String[])vals[2], (String[])vals[3]);
            }
        });
         registry.register("templates.wm.demo", new ITemplate() {
            public String process(Object ... vals) {
                return templates_wm.T.demo((String)vals[0], (String)vals[1], (String[])vals[2], (String[])vals[3]);
            }
        });
         registry.register("templates.wm.m", new ITemplate() {
            public String process(Object ... vals) {
                return templates_wm.T.m();
            }
        });
         registry.register("templates.wm.shell", new ITemplate() {
            public String process(Object ... vals) {
                return templates_wm.T.shell((String)vals[0], (String)vals[1], (String[])vals[2], (String[])vals[3]);
            }
        });
         registry.register("templates.wm.shellBody", new ITemplate() {
            public String process(Object ... vals) {
                return templates_wm.T.shellBody();
            }
        });
         registry.register("templates.wm.oauth2capture", new ITemplate() {
            public String process(Object ... vals) {
                return templates_wm.T.oauth2capture();
            }
        });
         // The four _$T keys expose the raw stylesheet and script bodies, which other templates in
         // this registry can fetch without the surrounding tags.
         registry.register("templates.wm._$T1", new ITemplate() {
            public String process(Object ... vals) {
                return templates_wm.T.stylesheet();
            }
        });
         registry.register("templates.wm._$T2", new ITemplate() {
            public String process(Object ... vals) {
                return templates_wm.T.demoScript();
            }
        });
         registry.register("templates.wm._$T3", new ITemplate() {
            public String process(Object ... vals) {
                return templates_wm.T.logScript();
            }
        });
         registry.register("templates.wm._$T4", new ITemplate() {
            public String process(Object ... vals) {
                return templates_wm.T.mainScript();
            }
        });
     }

}
