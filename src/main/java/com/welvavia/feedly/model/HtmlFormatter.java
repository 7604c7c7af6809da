/*
 * Rewrites article HTML so that media elements become clickable div frames whose content comes
 * from a template chosen per stream resolver. reformatArticle times reformat2div0, which parses
 * the HTML and sends every video, iframe and embed element through reformatVideoTag and every
 * audio element through reformatAudioTag, then serializes the document. Each reformat method picks
 * a source URL, asks the Streets singleton for a resolver and its VideoMeta, looks up a template,
 * and only then changes the element. If anything throws, the caller gets the input HTML back
 * unchanged.
 */
package com.welvavia.feedly.model;

import com.welvavia.feedly.Utils;
import com.welvavia.feedly.streets.IVideoStreamResolver;
import com.welvavia.feedly.streets.Streets;
import com.welvavia.feedly.utils.ILog;
import com.welvavia.feedly.utils.Logger;
import com.welvavia.nanohtml.HTMLDoc;
import com.welvavia.nanohtml.HTMLNode;
import com.welvavia.nanohtml.HTMLParser;
import com.welvavia.nanohtml.NodeType;

import welvavia.miro.ITemplate;
import welvavia.miro.TemplateRegistry;

public class HtmlFormatter {
    /**
     * Static counter shared by every instance; each converted element takes the current value and
     * then increments it, so ids run ref1, ref2 and so on across all articles.
     */
    static int REFORMAT_ID = 1;
    ILog log = Logger.getILog("html.formatter");

    /**
     * makes sure that the iframe or video
     * has a non zero width and height assigned
     */
    void updateWidthHeight(HTMLNode n) {
        // Results of zero or less count as missing in the branches below.
        int width = Utils.parseInt(n.getAttr("width"), 10, -1);
        int height = Utils.parseInt(n.getAttr("height"), 10, -1);
        // Upper bound for the frame width: the screen width less a 20px margin.
        int w = Utils.getScreenWidth() - 20;

        // Both sizes known: keep their aspect ratio. For 640x360 on a 500px screen, w = min(640,
        // 480) = 480 and height = 480 * 360 / 640 = 270.
        if (width > 0 && height > 0) {
            w = Math.min(width, w);
            height = (int)(w * (height * 1.0 / (width * 1.0)));
        } else if (width > 0) {
            // Only the width is known: assume 16:9 (0.5625). Width 320 on a wide screen gives w =
            // 320 and height = 180.
            w = Math.min(width, w);
            height = (int)(w * .5625);
        } else if (height > 0) {
            // Only the height is known: find the width that gives 16:9 at that height. Height 180
            // gives max_w = 320. The height is then recomputed from w, so on a narrow screen the
            // frame shrinks and keeps its ratio.
            int max_w = (int)(height / .5625);
            w = Math.min(max_w, w);
            height = (int)(w * .5625);
        } else {
            // No usable size: take the full available width at 16:9.
            height = (int)(w * .5625);
        }
        n.setAttr("height", Integer.toString(height));
        n.setAttr("width", Integer.toString(w));

        // The same size also goes into the inline style, so CSS sizing matches the width and
        // height attributes.
        n.appendAttr("style",
                "width: " + w + "px; height: " + height + "px", ';');
    }

    /**
     * Resolved sizes win when positive; otherwise the element's own width and height attributes
     * are used.
     */
    void updateBackgroundImageDimensions(HTMLNode n, VideoMeta resolved) {
        String width = "";
        String height = "";
        if (resolved.getWidth() > 0) {
            width = Integer.toString(resolved.getWidth());
        } else {
            width = n.getAttr("width");
        }
        if (resolved.getHeight() > 0) {
            height = Integer.toString(resolved.getHeight());
        } else {
            height = n.getAttr("height");
        }

        String url = resolved.getPosterURL();
        // Two background layers: the play icon drawn at 78px, and the poster (or images/tv.png
        // when there is none) scaled to width x height.
        n.appendAttr("style",
                "-webkit-background-size: 78px 78px," + width + "px " + height + "px;" +
                " background-image: url(images/mobile_play.png),url(" + (url == null? "images/tv.png" : url)+ ");",
                ';');
        log.warn("style = %s", n.getAttr("style"));
    }

    /**
     * Same flow as reformatVideoTag, but for audio: it prefers an audio/mp3 source, marks the
     * frame class audioFrame with data-type audio, and still uses a templates.video.<resolver>
     * template.
     */
    void reformatAudioTag(HTMLNode audio) {
        String src = audio.getAttr("src");

        boolean noSrc = (src == null);
        boolean fromAudio = "audio".equals(audio.getTag());

        // Child source elements are scanned only when an audio element has no src of its own.
        if (noSrc && fromAudio) {
            int n = audio.length();
            for (int i = 0; i < n; i++) {
                HTMLNode node = audio.getNChild(i);
                if (node.getType() == NodeType.element) {
                    if ("source".equals(node.getTag())) {
                        String type = node.getAttr("type");
                        // The first source's src is kept as a fallback, and an audio/mp3 source
                        // replaces it and ends the scan. With sources a.ogg, then b.mp3 typed
                        // audio/mp3, src ends as b.mp3.
                        if (src == null) {
                            src = node.getAttr("src");
                        }
                        if ("audio/mp3".equals(type)) {
                            src = node.getAttr("src");
                            break;
                        }
                    }
                }
            }
        }

        final IVideoStreamResolver resolver =
                Streets.getInstance().findVideoStreamResolver(src);
        // Each early return below happens before any change, so an unresolvable element stays in
        // its original form.
        if (resolver == null) {
            return;
        }
        log.info("resolver=%s url=%s", resolver.getName(), src);

        final VideoMeta resolved = resolver.getVideoMeta(src);
        if (resolved == null) {
            return;
        }

        // an "audio" tag's own poster takes precedence
        if ("audio".equals(audio.getTag())) {
            String poster = audio.getAttr("poster");
            if (poster != null){
                resolved.setPosterURL(poster);
            }
        }
        final String url = resolved.getVideoURL();

        if (url != null) {
            final ITemplate template =
                    TemplateRegistry.INSTANCE.lookup("templates.video." + resolver.getName());
            if (template == null) {
                return;
            }
            log.info("audio-cannonical-url=%s", url);
            log.info("audio-poster-url=%s", resolved.getPosterURL());
            // prepare the audio tag
            audio.setTag("div");
            audio.setAttr("data-uri", url);
            // this is used by the client to ensure that
            // we are notified if the video is clicked
            audio.setAttr("onclick", "videoClicked( this )");
            audio.setAttr("class", "audioFrame");
            audio.setAttr("data-type", "audio");

            // use data-poster to keep the original poster
            if (resolved.getPosterURL() != null) {
                audio.setAttr("data-poster", resolved.getPosterURL());
            }

            // The unique id lets the client refer to this frame later.
            audio.setAttr("id", "ref" + (REFORMAT_ID++));
            audio.removeAttr("src");

            if (resolver.canFindVideoMeta()) {
                audio.setAttr("data-video-id", resolved.getVideoId());
            }

            // The original children (source elements, fallback text) are dropped and replaced by
            // the template output, rendered with a single null argument.
            audio.removeAll();
            audio.innerHTML(template.process(new Object[] { null }));
            log.info("audio-reformat: %s", audio.html());
        }
    }

    /**
     * Turns a video, iframe or embed element into a div of class videoFrame. It uses the
     * resolver's VideoMeta and the template registered as templates.video.<resolver name>.
     */
    void reformatVideoTag(HTMLNode video) {
        String src = video.getAttr("src");

        boolean noSrc = (src == null);
        boolean fromVideo = "video".equals(video.getTag());

        // Only a real video tag is searched for source children; iframe and embed must carry their
        // own src.
        if (noSrc && fromVideo) {
            int n = video.length();
            for (int i = 0; i < n; i++) {
                HTMLNode node = video.getNChild(i);
                if (node.getType() == NodeType.element) {
                    if ("source".equals(node.getTag())) {
                        String type = node.getAttr("type");
                        if (src == null) {
                            src = node.getAttr("src");
                        }
                        // An mp4 source wins over any earlier source; otherwise the first source
                        // found is used.
                        if ("video/mp4".equals(type)) {
                            src = node.getAttr("src");
                            break;
                        }
                    }
                }
            }
        }

        final IVideoStreamResolver resolver =
                Streets.getInstance().findVideoStreamResolver(src);
        if (resolver == null) {
            return;
        }
        log.info("resolver=%s url=%s", resolver.getName(), src);

        final VideoMeta resolved = resolver.getVideoMeta(src);
        if (resolved == null) {
            return;
        }

        // a "video" tag's own poster takes precedence
        if ("video".equals(video.getTag())) {
            String poster = video.getAttr("poster");
            if (poster != null){
                resolved.setPosterURL(poster);
            }
        }
        final String url = resolved.getVideoURL();

        // With no playable URL the element is left as it was.
        if (url != null) {
            final ITemplate template =
                    TemplateRegistry.INSTANCE.lookup("templates.video." + resolver.getName());
            if (template == null) {
                return;
            }
            log.info("video-cannonical-url=%s", url);
            log.info("video-poster-url=%s", resolved.getPosterURL());
            // prepare the video tag
            video.setTag("div");
            video.setAttr("data-uri", url);
            // this is used by the client to ensure that
            // we are notified if the video is clicked
            video.setAttr("onclick", "videoClicked( this )");
            video.setAttr("class", "videoFrame");
            video.setAttr("data-type", "video");

            // use data-poster to keep the original poster
            if (resolved.getPosterURL() != null) {
                video.setAttr("data-poster", resolved.getPosterURL());
            }

            video.setAttr("id", "ref" + (REFORMAT_ID++));
            video.removeAttr("src");

            // The video id is written only for resolvers that report they can find video metadata.
            if (resolver.canFindVideoMeta()) {
                video.setAttr("data-video-id", resolved.getVideoId());
            }

            video.removeAll();
            video.innerHTML(template.process(new Object[] { null }));
            log.info("video-reformat: %s", video.html());
        }
    }

    /**
     * Drops font-size and font declarations from the inline style and keeps all others,
     * font-family included. For "color:red; font-size:12px" the result is "color:red;".
     */
    void reformatFonts(HTMLNode n) {
        String value = n.getAttr("style");
        if (value == null) {
            return;
        }

        StringBuilder sb = new StringBuilder(value.length());
        String[] parts = value.split(";");

        boolean changed = false;

        for (String part : parts) {
            part = part.trim();
            // The key is the text before the first colon, trimmed; a part with no colon uses the
            // whole part as its key.
            String key = part.split(":")[0].trim();
            boolean accept = true;
            if ("font-size".equals(key)) {
                accept = false;
            } else if ("font-family".equals(key)) {
                // font-family is kept
            } else if ("font".equals(key)) {
                accept = false;
            }
            if (accept) {
                sb.append(part);
                sb.append(";");
            } else {
                changed = true;
            }
        }

        // The attribute is rewritten only if a declaration was dropped, so untouched styles keep
        // their original spacing.
        if (changed) {
            log.info("changed style: %s", value);
            String changedValue = sb.toString();
            log.info("to: %s", changedValue);
            n.setAttr("style", changedValue);
        }
    }

    /**
     * Catching Throwable here means any failure in parsing or templating falls back to the
     * original HTML instead of losing the article.
     */
    public String reformatArticle(String html) {
        long in = System.currentTimeMillis();
        try {
            String reformatted = reformat2div0(html);
            log.info("reformatted in: %d ms", (System.currentTimeMillis() - in));
            return reformatted;
        } catch (Throwable t) {
            log.err("failed to reformat the article entry: %s", t.getLocalizedMessage());
            return html;
        }
    }

    /**
     * Each tag list is fetched after the previous loop has run, so elements already turned into
     * divs are not matched again by tag.
     */
    String reformat2div0(String html) {
        // parse the article and turn media tags into clickable frames
        HTMLParser parser = new HTMLParser();
        HTMLDoc doc = parser.parse(html);

        for (HTMLNode node : doc.getElementsByTag("video")) {
            reformatVideoTag(node);
        }

        for (HTMLNode node : doc.getElementsByTag("audio")) {
            reformatAudioTag(node);
        }

        for (HTMLNode node : doc.getElementsByTag("iframe")) {
            reformatVideoTag(node);
        }

        for (HTMLNode node : doc.getElementsByTag("embed")) {
            reformatVideoTag(node);
        }

        return doc.html();
    }
}
