/*
 * Wraps one feed entry's JSON and reads its fields, caching the title and content strings the
 * first time they are built. initWithJson picks the nested "entry" object when there is one and
 * then calls parse, so setHeader must be called first if header values are to reach the cached
 * titles. Several getters look in the optional header object before the entry JSON. Two HTML
 * helpers filter images and links against visual-exclude substrings from the Streets singleton.
 */
package com.welvavia.feedly.model;

import android.util.Log;

import com.welvavia.feedly.streets.Streets;
import com.welvavia.feedly.utils.Json;
import com.welvavia.nanohtml.HTMLDoc;
import com.welvavia.nanohtml.HTMLNode;
import com.welvavia.nanohttp.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class JsonEntry {
	/**
	 * One shared empty array, so getImages starts out returning an empty array rather than null.
	 */
	private static final HTMLNode[] EMPTY_LIST = new HTMLNode[0];
	private JSONObject fHeader;
	private Object fJson;
	private String fLabels;
	private String fResourceId;
	private String fParsedOriginTitleText;
	private String fParsedTitleText;
	private String fParsedContentHTML;
	private String fParsedContentOrSummaryHTML;
	private String fParsedContentOrSummaryText;
	private String fFormattedHTML;
	private HTMLNode[] images = EMPTY_LIST;

	private String fCategory = "";

	private Number fSaved;
	private Number fLiked;
	private String fUserId;

	public JsonEntry() {}
	
	public String getFormattedHTML() {
		return fFormattedHTML;
	}

	public void setFormattedHTML(String formattedString) {
		fFormattedHTML = formattedString;
	}

	public String getParsedOriginTitle() {
		return fParsedOriginTitleText;
	}

	public String getParsedTitle() {
		return fParsedTitleText;
	}

	public String getParsedContent() {
		parseFull();
		return fParsedContentHTML;
	}

	public String getParsedContentOrSummary() {
		parseFull();
		return fParsedContentOrSummaryHTML;
	}

	public String getParsedContentOrSummaryText() {
		parseFull();
		return fParsedContentOrSummaryText;
	}

	/**
	 * Runs only while both cached titles are null; after the first call both hold text (at least
	 * "No Title"), so later calls do nothing.
	 */
	public void parse() {
		if (fParsedOriginTitleText == null && fParsedTitleText == null) {
			String title = getOriginTitle();
			if (title == null) {
				fParsedOriginTitleText = "No Title";
			} else {
				fParsedOriginTitleText = title;
			}
			String lTitle = getTitle();
			if (lTitle == null) {
				fParsedTitleText = "No Title";
			} else {
				fParsedTitleText = lTitle;
			}
		}
	}

	/**
	 * Fills the content cache once. Missing content becomes an empty string, and
	 * content-or-summary falls back to the summary. The text field gets the same string as the
	 * HTML field.
	 */
	public void parseFull() {
		if (fParsedContentHTML == null && fParsedContentOrSummaryHTML == null) {
			fParsedContentHTML = getContent();
			String contentOrSummary = getContentOrSummary();
			fParsedContentOrSummaryHTML = contentOrSummary;
			fParsedContentOrSummaryText = contentOrSummary;
		}
	}

	public void setHeader(JSONObject header) {
		fHeader = header;
	}

	public void initWithJson(JSONObject data, String userid) {
		JSONObject entry = (JSONObject) Json.jsonGet(data, "entry");
		fUserId = userid;
		// Labels are cleared so that reusing an instance for a new entry keeps none from before.
		fLabels = null;
		if (entry != null) {
			fJson = entry;
		} else {
			fJson = data;
		}
		parse();
	}

	public String getHashtag() {
		String hashtag = null;
		if (fHeader != null) {
			hashtag = Json.get(fHeader, "hashtag");
		}
		if (hashtag == null) {
			hashtag = (String) Json.jsonGet(fJson, "hashtag");
		}
		// A literal "null" string is turned into a real null.
		return "null".equals(hashtag) ? null : hashtag;
	}

	public String getTitle() {
		String title = null;
		if (fHeader != null) {
			title = Json.get(fHeader, "title");
		}
		if (title == null) {
			title = (String) Json.jsonGet(fJson, "title");
		}
		return title;
	}

	public String getGoogleId() {
		return (String) Json.jsonGet(fJson, "id");
	}

	public String getUrl() {
		return url();
	}

	/**
	 * Order of lookup: the header link, then the first canonical href, then the first alternate
	 * href.
	 */
	public String url() {
		String alt = null;
		if (fHeader != null) {
			alt = Json.get(fHeader, "link");
		}
		if (alt == null) {
			alt = (String) Json.jsonGet(fJson, "canonical", 0, "href");
		}
		if (alt == null) {
			alt = (String) Json.jsonGet(fJson, "alternate", 0, "href");
		}
		return alt;
	}

	public boolean isSummary() {
		// True only when there is a summary and no content.
		return Json.jsonGet(fJson, "summary") != null
				&& (Json.jsonGet(fJson, "content") == null);
	}

	public String getContent() {
		String content = (String) Json.jsonGet(fJson, "content", "content");
		return (content == null) ? "" : content;
	}

	public String getContentOrSummary() {
		String content = (String) Json.jsonGet(fJson, "content", "content");
		return (content == null) ? getSummary() : content;
	}

	public long getPublished() {
		return (Long) Json.jsonGet(fJson, "published");
	}

	public String getFeedId() {
		return (String) Json.jsonGet(fJson, "origin", "streamId");
	}

	public long getCrawlTime() {
		return (Long) Json.jsonGet(fJson, "crawlTimeMsec");
	}

	public String getSummary() {
		String summary = (String) Json.jsonGet(fJson, "summary", "content");
		return (summary == null) ? "" : summary;
	}

	public String getViaFeedId() {
		return (String) Json.jsonGet(fJson, "via", 0, "href");
	}
	
	public String getViaFeedTitle() {
		return (String) Json.jsonGet(fJson, "via", 0, "title");
	}

	public String getOriginTitle() {
		return (String) Json.jsonGet(fJson, "origin", "title");
	}

	public String getCategory() {
		return fCategory;
	}

	/**
	 * Removes images sized 1 in either dimension, images and anchors whose URL contains an exclude
	 * substring, and every iframe. Nodes are first copied into a separate list, so the loops walk
	 * a snapshot while body is being changed.
	 */
	protected void cleanDocumentFromSpyImagesAndLinks(HTMLNode body) {
		// assume that images with a width or height of 1
		// are spy images
		List<HTMLNode> nodes = new ArrayList<HTMLNode>(body.getElementsByTag("img"));
		for (HTMLNode n : nodes ) {
			String src = n.getAttr("src");
			String w = n.getAttr("width");
			String h = n.getAttr("height");

			if ("1".equals(w) || "1".equals(h)) {
				body.remove(n);
			} else {
				for (String a : getExcludes()) {
					if (src != null && src.indexOf(a) > 0) {
						body.remove(n);
						break;
					}
				}
			}
		}
		
		nodes.clear();
		nodes.addAll(body.getElementsByTag("iframe"));
		for (HTMLNode n : nodes) {
			body.remove(n);
		}

		nodes.clear();
		// we remove anchors where the href contains
		// an undesired exclude
		nodes.addAll(body.getElementsByTag("a"));
		for (HTMLNode a : nodes) {
			String href = a.getAttr("href");
			for (String exclude : getExcludes()) {
				if (href != null && href.indexOf(exclude) > 0) {
					body.remove(a);
					break;
				}
			}
		}
	}
	
	public HTMLNode[] getImages() {
		return images;
	}

	static String[] getExcludes() {
		return Streets.getInstance().getVisualExcludes().items();
	}

	/**
	 * Keeps img elements that have a src, contain no exclude in the lowercased src, and are either
	 * larger than 36 in both dimensions or have no size at all. 40x40 is kept, 40x20 is dropped,
	 * width 100 alone is dropped, and no size is kept.
	 */
	HTMLNode[] documentImages(HTMLDoc doc) {
		List<HTMLNode> ret = new ArrayList<HTMLNode>();
		 List<HTMLNode> lst = doc.getElementsByTag("img");
		 String[] excludes = getExcludes();
		 LIST:
		 for (HTMLNode n : lst) {
			 String src = n.getAttr("src");
			 if (src == null) continue;
			 String lower = src.toLowerCase();
			 for (String e : excludes) {
				 if (lower.indexOf(e) >= 0) {
					 Log.d("JsonEntry", "Excluded image " + src);
					 // The labeled continue skips straight to the next image once any exclude
					 // matches.
					 continue LIST;
				 }
			 }
			 String width = n.getAttr("width");
			 String height = n.getAttr("height");
			 int w = 0;
			 int h = 0;
			 if (width != null) {
				 w = Utils.parseInt(width, 10, 0);
			 }
			 if (height != null) {
				 h = Utils.parseInt(height, 10, 0);
			 }
			 if ((w > 36 && h > 36) ||
					 (w == 0 && h == 0)) {
				 ret.add(n);
			 }
		 }
		 return ret.toArray(new HTMLNode[0]);
	}

	public String getResourceId() {
		return fResourceId;
	}

	public void setResourceId(String resourceId) {
		this.fResourceId = resourceId;
	}
}
