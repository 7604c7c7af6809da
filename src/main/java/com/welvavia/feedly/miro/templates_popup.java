/*
 * Builds small popup HTML documents: message, error and sign pages that share one html/style/body
 * skeleton and differ only in the inline CSS placed in the style block, plus a view that appends
 * content after the output of templates.T.bridge(). Every method fills a fresh StringBuilder from
 * the FRAGMENTS table. register exposes each method under a dotted name through an ITemplate that
 * casts positional arguments.
 */
package com.welvavia.feedly.miro;

import welvavia.miro.ITemplate;
import welvavia.miro.TemplateBase;
import welvavia.miro.TemplateRegistry;

/** templates.popup */
public final class templates_popup extends TemplateBase{
/**
 * Shared instance used by every registered wrapper; the class declares no instance fields.
 */
public static final templates_popup T = new templates_popup();
    /**
     * Entries 1 to 3 form the skeleton shared by message, error and sign, and entries 4 to 6 hold
     * their styles, so reordering breaks those index pairings.
     */
    private final static String[] FRAGMENTS = {
    "\n", // view
    "\n<html>\n<style type=\"text/css\">\n", // message, error, sign
    "</style>\n<body>\n", // message, error, sign
    "\n</body>\n</html>\n", // message, error, sign
    "body{-webkit-touch-callout:none;-webkit-user-select:none;background:#2BB24C;color:rgba(255,255,255,0.83);font-size:14px;font-weight:normal;line-height:24px;font-family:sans-serif;text-align:left;margin:0;padding:0;padding-left:13px;white-space:nowrap;overflow:hidden;}", // messageStyle
    "body{-webkit-touch-callout:none;-webkit-user-select:none;height:33px;background:#ac7d46;color:#FFF;text-shadow:#759805 1px 1px 2px;font-size:14px;font-weight:bold;line-height:33px;font-family:helvetica,sans-serif;text-align:left;background-image:-webkit-gradient(linear,left bottom,left top,color-stop(0.0,#bc9723),color-stop(0.7,#dbb029));border-top:1px solid #bb9417;margin:0;padding:0;padding-left:17px;white-space:nowrap;overflow:hidden;}", // errorStyle
    "body{-webkit-touch-callout:none;-webkit-user-select:none;margin:0;padding:0;background:#000;color:rgba(255,255,255,0.90);font-size:17px;line-height:80px;font-family:sans-serif;font-weight:bold;text-align:center;padding-left:20px;padding-right:20px;white-space:nowrap;overflow:hidden;}", // signStyle
    };
    /**
     * Output is bridge() followed by content framed by a newline on each side, using FRAGMENTS[0]
     * twice.
     */
    public final String view(String content,String[] scripts,String[] styles){
        StringBuilder $b = new StringBuilder();
        $A($b, templates.T.bridge());
        $A($b, FRAGMENTS[0],     content,     FRAGMENTS[0]);
        return $b.toString();
    }
    /**
     * Assembles html and style open tags, the message CSS, then closes style, opens body, adds
     * text and closes the document.
     */
    public final String message(String text){
        StringBuilder $b = new StringBuilder();
        $A($b, FRAGMENTS[1]);
        $A($b, messageStyle());
        $A($b, FRAGMENTS[2],    text,     FRAGMENTS[3]);
        return $b.toString();
    }
    /**
     * Identical skeleton to message, but with the error CSS in the style block.
     */
    public final String error(String text){
        StringBuilder $b = new StringBuilder();
        $A($b, FRAGMENTS[1]);
        $A($b, errorStyle());
        $A($b, FRAGMENTS[2],    text,     FRAGMENTS[3]);
        return $b.toString();
    }
    /**
     * Identical skeleton to message, but with the sign CSS in the style block.
     */
    public final String sign(String text){
        StringBuilder $b = new StringBuilder();
        $A($b, FRAGMENTS[1]);
        $A($b, signStyle());
        $A($b, FRAGMENTS[2],    text,     FRAGMENTS[3]);
        return $b.toString();
    }
    public final String messageStyle(){
        StringBuilder $b = new StringBuilder();
        $A($b, FRAGMENTS[4]);
        return $b.toString();
    }
    public final String errorStyle(){
        StringBuilder $b = new StringBuilder();
        $A($b, FRAGMENTS[5]);
        return $b.toString();
    }
    public final String signStyle(){
        StringBuilder $b = new StringBuilder();
        $A($b, FRAGMENTS[6]);
        return $b.toString();
    }
    /**
     * The three style methods are bound to _$T1, _$T2 and _$T3 in the order messageStyle,
     * errorStyle, signStyle; view's wrapper expects three arguments and casts the last two to
     * String arrays.
     */
    public static final void register(TemplateRegistry registry){
        registry.register("templates.popup.view", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_popup.T.view((String)input[0], (String[])input[1], (String[])input[2]);
            }
        });
        registry.register("templates.popup.message", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_popup.T.message((String)input[0]);
            }
        });
        registry.register("templates.popup.error", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_popup.T.error((String)input[0]);
            }
        });
        registry.register("templates.popup.sign", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_popup.T.sign((String)input[0]);
            }
        });
        registry.register("templates.popup._$T1", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_popup.T.messageStyle();
            }
        });
        registry.register("templates.popup._$T2", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_popup.T.errorStyle();
            }
        });
        registry.register("templates.popup._$T3", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_popup.T.signStyle();
            }
        });
    }
}
