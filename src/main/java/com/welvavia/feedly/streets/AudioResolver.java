package com.welvavia.feedly.streets;

import com.welvavia.feedly.model.VideoMeta;

import java.util.regex.Pattern;

/**
 * Resolves direct links to audio files; the link is the stream and the id, and it plays as audio
 * only.
 */
public class AudioResolver extends Service implements IVideoStreamResolver {

  private static final Pattern AUDIO = Pattern.compile(
      "^(?:https?:)?//[^?#]+\\.(?:mp3|m4a|aac|ogg|oga|wav)(?:[?#].*)?$", Pattern.CASE_INSENSITIVE);

  @Override
  public boolean canFindVideoMeta() {
    return false;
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
    if (url == null || !AUDIO.matcher(url).matches()) {
      return null;
    }
    VideoMeta meta = new VideoMeta();
    meta.setVideoId(url);
    meta.setVideoURL(url);
    meta.setIsAudioOnly(true);
    meta.setSource(getName());
    return meta;
  }

  @Override
  public String getName() {
    return "audio";
  }
}
