/*
 * Accepts links whose path ends in a known media extension and makes each a VideoMeta whose id and
 * stream URL are the link itself; the pattern is a constructor argument, so a subclass reuses this
 * flow for other extensions.
 */
package com.welvavia.feedly.streets;

import com.welvavia.feedly.model.VideoMeta;

import java.util.regex.Pattern;

/**
 * Resolves direct links to video files; the link is the stream and the id.
 */
public class AVResolver extends Service implements IVideoStreamResolver {

  private static final Pattern VIDEO = Pattern.compile(
      "^(?:https?:)?//[^?#]+\\.(?:mp4|m4v|webm|3gp|mov|mkv|m3u8)(?:[?#].*)?$", Pattern.CASE_INSENSITIVE);

  private final Pattern fPattern;

  public AVResolver() {
    this(VIDEO);
  }

  AVResolver(Pattern pattern) {
    fPattern = pattern;
  }

  @Override
  public boolean canFindVideoMeta() {
    return false;
  }

  @Override
  public void askVideoMeta(String urlstr, Task<VideoMeta> fTask, Object... in) {
    // Answers at once: the reply carries the caller's extra args, and only "finished" is posted,
    // through ui().
    Reply<VideoMeta> reply = new Reply<VideoMeta>(in);
    reply.setData(getVideoMeta(urlstr));
    fTask.set(reply);
    ui(fTask.invoke("finished"));
  }

  @Override
  public VideoMeta getVideoMeta(String url) {
    if (url == null || !fPattern.matcher(url).matches()) {
      return null;
    }
    VideoMeta meta = new VideoMeta();
    meta.setVideoId(url);
    meta.setVideoURL(url);
    // Uses getName() so a subclass records its own source name.
    meta.setSource(getName());
    return meta;
  }

  @Override
  public String getName() {
    return "video";
  }
}
