package com.welvavia.feedly.streets;

import com.welvavia.feedly.model.VideoMeta;

import java.util.regex.Pattern;

/**
 * Resolves direct links to audio files; the link is the stream and the id, and it plays as audio
 * only.
 */
public class AudioResolver extends AVResolver {

  /**
   * Same shape as VIDEO with audio extensions: "//host/a.mp3#t=5" matches.
   */
  private static final Pattern AUDIO = Pattern.compile(
      "^(?:https?:)?//[^?#]+\\.(?:mp3|m4a|aac|ogg|oga|wav)(?:[?#].*)?$", Pattern.CASE_INSENSITIVE);

  public AudioResolver() {
    super(AUDIO);
  }

  @Override
  public VideoMeta getVideoMeta(String url) {
    VideoMeta meta = super.getVideoMeta(url);
    if (meta != null) {
      // The flag is set only on links that matched AUDIO.
      meta.setIsAudioOnly(true);
    }
    return meta;
  }

  @Override
  public String getName() {
    return "audio";
  }
}
