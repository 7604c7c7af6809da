/*
 * Mutable holder for what a stream resolver learns about one video or audio item: playable and
 * image URLs, size, ids, descriptive text and two flags. HtmlFormatter reads the video URL,
 * poster, id and size, and may replace the poster with the element's own. toJSON copies a subset
 * of the fields into a JSON object for the client.
 */
package com.welvavia.feedly.model;

import com.welvavia.feedly.utils.Json;

import org.json.JSONObject;

public class VideoMeta {
    private String fVideoURL;
    private String fThumbnailURL;
    private String fPosterUrl;
    private String fTitle;
    private String fVideoId;
    private String fAuthor;
    private String fKeywords;
    private String fSource;
    private boolean fIsAudioOnly;
    private boolean fIsComplete;

    /**
     * -1 stands for unknown. HtmlFormatter uses a value only when it is greater than zero and
     * otherwise falls back to the element's own attributes.
     */
    private int fWidth = -1;
    private int fHeight = -1;
    private int fLength = -1;
    private int fViewCount = -1;

    public VideoMeta() {}

    public String getVideoURL() {
        return fVideoURL;
    }

    public void setVideoURL(String cannonicalURL) {
        fVideoURL = cannonicalURL;
    }

    public String getPosterURL() {
        return fPosterUrl;
    }

    /**
     * Also called from HtmlFormatter, where a media tag's own poster attribute overwrites the
     * resolver's value.
     */
    public void setPosterURL(String posterURL) {
        fPosterUrl = posterURL;
    }

    public int getWidth() {
        return fWidth;
    }

    public void setWidth(int width) {
        fWidth = width;
    }

    public int getHeight() {
        return fHeight;
    }

    public void setHeight(int height) {
        fHeight = height;
    }

    public void setIsAudioOnly(boolean result) {
        fIsAudioOnly = result;
    }

    public boolean isAudioOnly() {
        return fIsAudioOnly;
    }

    public String getTitle() {
        return fTitle;
    }

    public void setTitle(String title) {
        fTitle = title;
    }

    public String getVideoId() {
        return fVideoId;
    }

    public void setVideoId(String videoId) {
        fVideoId = videoId;
    }

    public boolean isComplete() {
        return fIsComplete;
    }

    public void setComplete(boolean b) {
        fIsComplete = b;
    }

    public String getAuthor() {
        return fAuthor;
    }

    public void setAuthor(String author) {
        fAuthor = author;
    }

    public int getLength() {
        return fLength;
    }

    public void setLength(int length) {
        fLength = length;
    }

    public String getKeywords() {
        return fKeywords;
    }

    public void setKeywords(String tags) {
        fKeywords = tags;
    }
 
    public int getViewCount() {
        return fViewCount;
    }

    public void setViewCount(int viewcount) {
        fViewCount = viewcount;
    }

    public String getThumbnailURL() {
        return fThumbnailURL;
    }

    public void setThumbnailURL(String s) {
        fThumbnailURL = s;
    }

    public void setSource(String serviceName) {
        fSource = serviceName;
    }
    
    public String getSource() {
        return fSource;
    }

    /**
     * Writes nine fields into the given object. Thumbnail, length, view count and the audio-only
     * and complete flags are not written, and unset numbers go out as -1.
     */
    public void toJSON(JSONObject j) {
       Json.put(j, "width",  getWidth());
       Json.put(j, "height", getHeight());
       Json.put(j, "poster", getPosterURL());
       Json.put(j, "keywords", getKeywords());
       Json.put(j, "title", getTitle());
       Json.put(j, "author", getAuthor());
       Json.put(j, "videoId", getVideoId());
       Json.put(j, "videoURL", getVideoURL());
       Json.put(j, "source", getSource());
    }
}
