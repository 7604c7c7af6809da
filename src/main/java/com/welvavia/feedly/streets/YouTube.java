/*
 * Pulls an 11-character video id out of a link or a bare id and builds a VideoMeta with that id, a
 * rebuilt watch-page URL and the "youtube" source; askVideoMeta answers synchronously and posts
 * only "finished" through ui().
 */
package com.welvavia.feedly.streets;

import com.welvavia.feedly.model.VideoMeta;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves links to videos of the video service (watch, embed and short links, vnd.youtube: links
 * and bare video ids) to the video's id and its watch page.
 */
public class YouTube extends Service implements IVideoStreamResolver {

  private static final Pattern LINK = Pattern.compile(
      "^(?:https?:)?//(?:[\\w-]+\\.)*(?:youtube(?:-nocookie)?\\.com/(?:watch\\?(?:[^#]*&)?v=|embed/|v/)|youtu\\.be/)([\\w-]{11})(?![\\w-])");
  private static final Pattern ID = Pattern.compile("^(?:vnd\\.youtube:(?://)?)?([\\w-]{11})$");

  @Override
  public boolean canFindVideoMeta() {
    return true;
  }

  @Override
  public void askVideoMeta(String urlstr, Task<VideoMeta> fTask, Object... in) {
    Reply<VideoMeta> reply = new Reply<VideoMeta>(in);
    reply.setData(getVideoMeta(urlstr));
    fTask.set(reply);
    ui(fTask.invoke("finished"));
  }

  @Override
  public VideoMeta getVideoMeta(String url) {
    if (url == null) {
      return null;
    }
    // The ^ anchor ties find() to the start, but text after the id, such as "&t=10", is allowed.
    Matcher m = LINK.matcher(url);
    if (!m.find()) {
      // Reassigning m makes group(1) below come from whichever pattern matched.
      m = ID.matcher(url);
      if (!m.find()) {
        return null;
      }
    }
    VideoMeta meta = new VideoMeta();
    meta.setVideoId(m.group(1));
    // The watch URL is rebuilt the same way whatever host or form the input had.
    meta.setVideoURL("http://www.youtube.com/watch?v=" + m.group(1));
    meta.setSource("youtube");
    return meta;
  }

  @Override
  public String getName() {
    return "youtube";
  }
}
