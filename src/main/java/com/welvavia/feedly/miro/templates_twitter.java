/*
 * Renders the Twitter account panel, a not-connected page and several share-text layouts built
 * from a link's title and short URL. viewInfo and noTwitter share the html, head and style
 * openings in FRAGMENTS and differ in stylesheet and body. The tweet and t1 to t3 methods join
 * text pieces with spaces and trim the result. register binds every method to a dotted name
 * through an ITemplate that casts positional arguments.
 */
package com.welvavia.feedly.miro;

import com.welvavia.feedly.utils.Json;

import welvavia.miro.ITemplate;
import welvavia.miro.TemplateBase;
import welvavia.miro.TemplateRegistry;

import java.util.Map;

import org.json.JSONObject;

/** templates.twitter */
public final class templates_twitter extends TemplateBase{
/**
 * Shared instance called by every registered wrapper; the class declares no instance fields.
 */
public static final templates_twitter T = new templates_twitter();
    /**
     * Entries 11 to 15 are the quote, space and colon pieces used to join share text; reordering
     * them changes every share layout.
     */
    private final static String[] FRAGMENTS = {
    "\n<title></title>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=1;\"/>\n", // head
    "BODY{background-color:#F1F3F3;font-size:16px;line-height:20px;font-family:sans-serif;color:#505050;margin:0;padding:19px;border-top:1px solid #E4E6E6;}a{color:inherit;}p{margin-bottom:9px;margin-top:0;}INPUT{font-size:14px;}IMG{border:none;}", // style1
    "\n<html>\n<head>\n", // viewInfo, noTwitter
    "\n<style type=\"text/css\">\n", // viewInfo, noTwitter
    "\n</style>\n", // viewInfo
    "\n</head>\n<body>\n<div style=\"line-height: 24px\">\n<img src=\"", // viewInfo
    "\" height=\"30\" width=\"30\" align=\"absmiddle\" /> ", // viewInfo
    "</b>\n<input type=\"button\" value=\"Logout\" onclick=\"$post('resetAuth')\" style=\"margin-left:10px\" />\n</div>\n<div style=\"color:#808080; font-size: 13px; line-height: 16px; clear: both; padding-top: 34px\">", // viewInfo
    "</div>\n</body>\n</html>\n", // viewInfo
    "BODY{background-color:#333;font-size:18px;font-family:arial;color:#DCDCDC;padding-top:80px;text-align:middle;}IMG{border:none;}", // style2
    "\n</style>\n</head>\n<body>\n<center>\nNot connected to twitter yet.\n</center>\n</body>\n</html>\n", // noTwitter
    " \"", // tweet, t1
    "\" ", // tweet, t1, t3
    " ", // tweet, t1, t2, t3
    ": ", // t3
    "\"", // t3
    };
    public final String head(){
        StringBuilder $b = new StringBuilder();
        $A($b, FRAGMENTS[0]);
        return $b.toString();
    }
    public final String style1(){
        StringBuilder $b = new StringBuilder();
        $A($b, FRAGMENTS[1]);
        return $b.toString();
    }
    /**
     * Composes head, style1 and bridge output, then the user's profile image into an
     * attribute-escaped src, the escaped name, and the status text; the jsonGet result is cast to
     * String, so a non-string value throws.
     */
    public final String viewInfo(JSONObject user){
        StringBuilder $b = new StringBuilder();
        $A($b, FRAGMENTS[2]);
        $A($b, head());
        $A($b, FRAGMENTS[3]);
        $A($b, style1());
        $A($b, FRAGMENTS[4]);
        $A($b, templates.T.bridge());
        $A($b, FRAGMENTS[5],    escapeAttribute(Json.get(user , "profile_image_url")) ,     FRAGMENTS[6],    escapeText(Json.get(user , "name")) ,     FRAGMENTS[7],    escapeText((String)Json.jsonGet(user , "status" , "text")) ,     FRAGMENTS[8]);
        return $b.toString();
    }
    public final String style2(){
        StringBuilder $b = new StringBuilder();
        $A($b, FRAGMENTS[9]);
        return $b.toString();
    }
    /**
     * Uses the same html and head openings as viewInfo, but with style2 and a fixed message body.
     */
    public final String noTwitter(){
        StringBuilder $b = new StringBuilder();
        $A($b, FRAGMENTS[2]);
        $A($b, head());
        $A($b, FRAGMENTS[3]);
        $A($b, style2());
        $A($b, FRAGMENTS[10]);
        return $b.toString();
    }
    /**
     * Both map values are cast to String, so a null info throws and non-string values raise
     * ClassCastException.
     */
    public final String tweet(Map info,String userName,String comment){
        StringBuilder $b = new StringBuilder();
        String $url = (String)info.get("shortURL");
        String $title = (String)info.get("title");
        if(userName!= null){
            $A($b, FRAGMENTS[11],         userName ,     FRAGMENTS[12],    $url ,     FRAGMENTS[13]);
        }else{
            $A($b, $title ,     FRAGMENTS[13],    $url ,     FRAGMENTS[13]);
            if(comment!= null){
                $A($b, FRAGMENTS[13],        comment ,     FRAGMENTS[13]);
            }
        }
        return $b.toString().trim();
    }
    public final String t1(Map info,String comment){
        StringBuilder $b = new StringBuilder();
        String $url = (String)info.get("shortURL");
        String $title = (String)info.get("title");
        $A($b, FRAGMENTS[11],         $title ,     FRAGMENTS[12],    $url ,     FRAGMENTS[13]);
        if(comment!= null){
            $A($b, FRAGMENTS[13],        comment ,     FRAGMENTS[13]);
        }
        return $b.toString().trim();
    }
    /**
     * Same layout as tweet's no-user branch, with the leading space removed by trim.
     */
    public final String t2(Map info,String comment){
        StringBuilder $b = new StringBuilder();
        String $url = (String)info.get("shortURL");
        String $title = (String)info.get("title");
        $A($b, FRAGMENTS[13],        $title ,     FRAGMENTS[13],    $url ,     FRAGMENTS[13]);
        if(comment!= null){
            $A($b, FRAGMENTS[13],        comment ,     FRAGMENTS[13]);
        }
        return $b.toString().trim();
    }
    public final String t3(Map info,String comment){
        StringBuilder $b = new StringBuilder();
        String $url = (String)info.get("shortURL");
        String $title = (String)info.get("title");
        if(comment!= null){
            $A($b, FRAGMENTS[13],         comment ,     FRAGMENTS[14]);
        }
        $A($b, FRAGMENTS[15],         $title ,     FRAGMENTS[12],    $url ,     FRAGMENTS[13]);
        return $b.toString().trim();
    }
    /**
     * Always returns an empty string.
     */
    public final String readInFeedly(){
        StringBuilder $b = new StringBuilder();
        return $b.toString().trim();
    }
    public static final void register(TemplateRegistry registry){
        registry.register("templates.twitter.head", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_twitter.T.head();
            }
        });
        registry.register("templates.twitter.style1", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_twitter.T.style1();
            }
        });
        registry.register("templates.twitter.viewInfo", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_twitter.T.viewInfo((JSONObject)input[0]);
            }
        });
        registry.register("templates.twitter.style2", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_twitter.T.style2();
            }
        });
        registry.register("templates.twitter.noTwitter", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_twitter.T.noTwitter();
            }
        });
        registry.register("templates.twitter.tweet", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_twitter.T.tweet((Map)input[0], (String)input[1], (String)input[2]);
            }
        });
        registry.register("templates.twitter.t1", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_twitter.T.t1((Map)input[0], (String)input[1]);
            }
        });
        registry.register("templates.twitter.t2", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_twitter.T.t2((Map)input[0], (String)input[1]);
            }
        });
        registry.register("templates.twitter.t3", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_twitter.T.t3((Map)input[0], (String)input[1]);
            }
        });
        registry.register("templates.twitter.readInFeedly", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_twitter.T.readInFeedly();
            }
        });
    }
}
