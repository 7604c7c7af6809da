/*
 * Produces the body and subject of a system report from a JSON settings object and a free-text
 * info string. report converts newlines to line breaks in both sections. register exposes both
 * methods under dotted names.
 */
package com.welvavia.feedly.miro;

import com.welvavia.feedly.utils.Json;

import welvavia.miro.ITemplate;
import welvavia.miro.TemplateBase;
import welvavia.miro.TemplateRegistry;

import org.json.JSONObject;

/** templates.sys */
public final class templates_sys extends TemplateBase{
public static final templates_sys T = new templates_sys();
    private final static String[] FRAGMENTS = {
    "\n<body>\n1) System settings:\n<p>\n<pre>\n", // report
    "\n</pre>\n<p>\n<p>\n2) System information:\n<p>\n<pre>\n", // report
    "\n</pre>\n</body>\n", // report
    "\nSystem Info Report [feedly]\n", // reportSubject
    };
    /**
     * Settings are rendered through Json.toSource and placed before info, each inside its own pre
     * block; replaceAll treats "\n" as a pattern matching a newline, so "a\nb" becomes "a<br>\nb",
     * and a null info throws.
     */
    public final String report(JSONObject settings,String info){
        StringBuilder $b = new StringBuilder();
        $A($b, FRAGMENTS[0],    Json.toSource(settings).replaceAll("\n" , "<br>\n") ,     FRAGMENTS[1],    info.replaceAll("\n" , "<br>\n") ,     FRAGMENTS[2]);
        return $b.toString();
    }
    /**
     * Returned with its leading and trailing newlines kept, since no trim is applied here.
     */
    public final String reportSubject(){
        StringBuilder $b = new StringBuilder();
        $A($b, FRAGMENTS[3]);
        return $b.toString();
    }
    public static final void register(TemplateRegistry registry){
        registry.register("templates.sys.report", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_sys.T.report((JSONObject)input[0], (String)input[1]);
            }
        });
        registry.register("templates.sys.reportSubject", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_sys.T.reportSubject();
            }
        });
    }
}
