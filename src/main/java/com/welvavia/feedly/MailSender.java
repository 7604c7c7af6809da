/*
 * Builds an ACTION_SEND intent for an e-mail from values set beforehand through the setters, then
 * starts it. presentComposeActivity first starts the intent directly and, when no activity takes
 * it, falls back to a chooser that reports failure to the user. processCCReceipients can fill CC
 * and BCC from the default shared preferences, and it must run before a present call for them to
 * be included.
 */
package com.welvavia.feedly;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;

import com.welvavia.feedly.utils.Logger;

/**
 * Composes an e-mail through a send intent
 */
public class MailSender
{
	/**
	 * A single-character class: each whitespace, comma, semicolon or pipe character is a
	 * separator.
	 */
	private static final String SEP_RE = "[\\s|,|;]";
	private static final Logger sLog = Logger.getLogger(MailSender.class);

	private boolean fbIsHTML;
	private String fBody;
	private Activity fMain;
	private String[] fBCC;
	private String[] fCC;
	private String[] fTo;
	private String fSubject;

	public void setBCC(String[] theBCC)
	{
		fBCC = theBCC;
	}

	public void setBody(String theBody)
	{
		fBody = theBody;
	}

	public void setCC(String[] theCC)
	{
		fCC = theCC;
	}

	public void setSubject(String theSubject)
	{
		fSubject = theSubject;
	}

	public void setTo(String[] theTo)
	{
		fTo = theTo;
	}

	public MailSender(Activity theMain)
	{
		fMain = theMain;
	}

	/**
	 * The body is sent as HTML when true, as plain text otherwise
	 */
	public void setIsHTML(boolean theIsHTML)
	{
		fbIsHTML = theIsHTML;
	}

	/**
	 * Add the specified info to the given Intent
	 */
	void addRouting(Intent theIntent)
	{
		// Null or empty lists and a null subject or body are left off the intent rather than sent
		// as blanks.
		if (fTo != null && fTo.length > 0)
			theIntent.putExtra(android.content.Intent.EXTRA_EMAIL, fTo);
		if (fCC != null && fCC.length > 0)
			theIntent.putExtra(android.content.Intent.EXTRA_CC, fCC);
		if (fBCC != null && fBCC.length > 0)
			theIntent.putExtra(android.content.Intent.EXTRA_BCC, fBCC);
		if (fSubject != null)
			theIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, fSubject);
		if (fBody != null)
		{
			if (!fbIsHTML)
			{
				theIntent.putExtra(android.content.Intent.EXTRA_TEXT, fBody);
			}
			else
			{
				// Image tags are stripped before conversion, so a<img src=x>b becomes ab, and the
				// extra holds the styled text from Html.fromHtml rather than the raw markup.
				theIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(fBody.replaceAll("<img.+?>", "")));
			}
		}
	}

	/**
	 * Starts the send intent directly, without a chooser
	 */
	void presentGmailComposeActivity()
	{
		Intent gmailIntent = new Intent(Intent.ACTION_SEND);
		if (fbIsHTML)
			gmailIntent.setType("text/html");
		else
			gmailIntent.setType("text/plain");
		addRouting(gmailIntent);
		// Throws ActivityNotFoundException when no app handles the intent, which
		// presentComposeActivity catches.
		fMain.startActivity(gmailIntent);
		fMain.overridePendingTransition(R.anim.hyper, R.anim.hyper);
	}

	/**
	 * Lets the user choose any app that handles the send intent
	 */
	public void presentDefaultComposeActivity()
	{
		try
		{
			Intent send_intent = new Intent(Intent.ACTION_SEND);
			if (fbIsHTML)
				send_intent.setType("text/html");
			else
				send_intent.setType("text/plain");

			addRouting(send_intent);

			// choose
			fMain.startActivity(Intent.createChooser(send_intent, "Email Article..."));
			fMain.overridePendingTransition(R.anim.hyper, R.anim.hyper);
		}
		catch (Exception e)
		{
			// Any failure here, including no matching app, ends in a logged message and an
			// on-screen error rather than a thrown exception.
			sLog.i("start email failed: ", e.getMessage(), " -- ", e);
			Sign.showError("No email application available.");
		}
	}

	public void presentComposeActivity()
	{
		try
		{
			presentGmailComposeActivity();
		}
		catch (ActivityNotFoundException e)
		{
			// no app takes the intent directly, fall back to the chooser
			presentDefaultComposeActivity();
		}
	}

	public void processCCReceipients()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fMain.getApplicationContext());
		String cc = prefs.getString("feedly_mail_cc", null);
		// A missing or empty preference leaves any CC set earlier unchanged.
		if (Utils.isNotEmpty(cc))
			setCC(welvavia.common.util.Utils.tokenize(cc, SEP_RE));

		String bcc = prefs.getString("feedly_mail_bcc", null);
		if (Utils.isNotEmpty(bcc))
			setBCC(welvavia.common.util.Utils.tokenize(bcc, SEP_RE));
	}
}
