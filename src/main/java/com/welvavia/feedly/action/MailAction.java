package com.welvavia.feedly.action;

import com.welvavia.feedly.Main;
import com.welvavia.feedly.MailSender;

import org.json.JSONObject;

/**
 * Mails the article: its title as subject, its content (when a feed entry is shown) and link as
 * an HTML body, with the CC and BCC from the preferences.
 */
public class MailAction extends ShareAction {
	public MailAction(JSONObject evt) {
		super(evt);
	}

	@Override
	public void run(Main main) {
		MailSender mailSender = new MailSender(main);
		mailSender.processCCReceipients();
		mailSender.setIsHTML(true);
		mailSender.setSubject(title());
		String content = fDocumentInfo.get("content");
		String url = fDocumentInfo.get("url");
		// Without content the body is only the link, as <a href="u">u</a>; with content a blank
		// line comes first.
		mailSender.setBody((content != null ? content + "<br/><br/>" : "") + "<a href=\"" + url + "\">" + url + "</a>");
		mailSender.presentComposeActivity();
	}
}
