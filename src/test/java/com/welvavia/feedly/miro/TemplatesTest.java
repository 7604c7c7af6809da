/*
 * Renders generated templates through TemplateRegistry.INSTANCE by the names the app uses. The
 * templates are registered once for the class, then each test invokes them with arguments and
 * checks fragments of the HTML, mostly that text is escaped. An unregistered name gives null from
 * both lookup and invoke.
 */
package com.welvavia.feedly.miro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvavia.feedly.model.VideoMeta;
import com.welvavia.feedly.utils.Json;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import welvavia.miro.TemplateRegistry;

/** Templates rendered by their registered names, as the app looks them up (org.json needs Robolectric). */
@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {

	static final TemplateRegistry R = TemplateRegistry.INSTANCE;

	@BeforeClass
	public static void register() {
		templates_nanohttp.register(R);
		templates_sys.register(R);
		templates_video.register(R);
		templates_video.register(R);
		templates_twitter.register(R);
	}

	@Test
	public void nanohttpEchoEscapesQueryAndHeaders() {
		// invoke passes its trailing arguments to the template: here a query map and a header map,
		// printed with Map.toString braces and with < and > escaped.
		String html = R.invoke("templates.nanohttp.echo", Collections.singletonMap("q", "<b>"), Collections.singletonMap("host", "x"));
		assertTrue(html, html.contains("Query:\n<pre>{q=&lt;b&gt;}</pre>") && html.contains("<pre>{host=x}</pre>"));
		assertNull(R.lookup("templates.nanohttp.nothing"));
		assertNull(R.invoke("templates.nanohttp.nothing"));
	}

	@Test
	public void sysReportShowsSettingsAndInfo() {
		// Line breaks in the info text come out as <br> followed by the line break.
		String html = R.invoke("templates.sys.report", Json.parse("{debug:true}"), "os 35\nram 2G");
		assertTrue(html, html.contains("\"debug\": true") && html.contains("os 35<br>\nram 2G"));
	}

	@Test
	public void twitterInfoEscapesTheStatusText() {
		String html = R.invoke("templates.twitter.viewInfo", Json.parse("{name:'Ann',status:{text:'Tom <b>&</b> Jerry'}}"));
		assertTrue(html, html.contains("Tom &lt;b&gt;&amp;&lt;/b&gt; Jerry</div>"));
	}

	@Test
	public void videoShowsTitleAndTime() {
		VideoMeta vm = new VideoMeta();
		vm.setTitle("Clip");
		// 3725 seconds is 1×3600 + 2×60 + 5, which renders as "1 hrs 2 min 5 sec".
		vm.setLength(3725);
		String html = R.invoke("templates.video.video", vm);
		assertTrue(html, html.contains("<div class=\"videoTitle\">\n Clip\n </div>"));
		assertTrue(html, html.contains("tag=\"length\">\n 1 hrs 2 min 5 sec\n </div>"));
		// With zero hours and minutes, only the seconds part is printed.
		assertEquals(" 59 sec\n", R.invoke("templates.video._time", 59));
	}
}
