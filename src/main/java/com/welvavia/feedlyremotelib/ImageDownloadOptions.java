package com.welvavia.feedlyremotelib;

import java.io.Serializable;
import java.util.List;

/**
 * options to use when downloading a remote image
 * 
 */
public class ImageDownloadOptions extends OptionsBase {
	private String fEntryId;
	private int fWidth;
	private int fHeight;
	/**
	 * Defaults to 1, which leaves the flex suffix off the resize URL.
	 */
	private float fFlex = 1;
	/**
	 * Sent as pageUrl only when non-null.
	 */
	private String fEntryUrl;
	/**
	 * Null or empty sends no url parameters; entries that match an exclusion pattern are skipped.
	 */
	private List<String> fImageUrls;
	/**
	 * Put into the completion broadcast only when non-null.
	 */
	private Serializable fExtra;
	private IPreDownloadCheck fDownloadCheck;
	/**
	 * When set, this replaces the whole resize URL; entry id, flex and image URLs are then
	 * ignored.
	 */
	private String fEdgeCacheUrl;

	/**
	 * @return an interface for last-minute checks before downloading the image
	 */
	public IPreDownloadCheck getDownloadCheck() {
		return fDownloadCheck;
	}

	/**
	 * set an interface that determines if the image should be downloaded
	 */
	public void setDownloadCheck(IPreDownloadCheck downloadCheck) {
		this.fDownloadCheck = downloadCheck;
	}

	/**
	 * @return the entry id to download the image for
	 */
	public String getEntryId() {
		return fEntryId;
	}

	/**
	 * set the entry id to download the image for
	 */
	public void setEntryId(String entryId) {
		this.fEntryId = entryId;
	}

	/**
	 * @return the desired image width
	 */
	public int getWidth() {
		return fWidth;
	}

	/**
	 * set the desired image width
	 */
	public void setWidth(int width) {
		this.fWidth = width;
	}

	/**
	 * @return the desired image height
	 */
	public int getHeight() {
		return fHeight;
	}

	/**
	 * set the desired image height
	 */
	public void setHeight(int height) {
		this.fHeight = height;
	}

	/**
	 * @return the flexibility factor used when scaling the image to the desired dimensions
	 */
	public float getFlex() {
		return fFlex;
	}

	/**
	 * set the flexibility factor when scaling the image to the desired dimension
	 */
	public void setFlex(float flex) {
		this.fFlex = flex;
	}

	/**
	 * @return the page URL the image came from, if applicable
	 */
	public String getEntryUrl() {
		return fEntryUrl;
	}

	/**
	 * set the page URL the image came from, if applicable
	 */
	public void setEntryUrl(String entryUrl) {
		this.fEntryUrl = entryUrl;
	}

	/**
	 * @return the list of possible image URLs to use as a key
	 */
	public List<String> getImageUrls() {
		return fImageUrls;
	}

	/**
	 * set a list of image URLs to use as a key
	 */
	public void setImageUrls(List<String> imageUrls) {
		this.fImageUrls = imageUrls;
	}

	/**
	 * set an object that will be given back with the completion status
	 */
	public void setExtra(Serializable extra) {
		this.fExtra = extra;
	}

	/**
	 * @return an object provided by the caller to be associated with this operation's completion event
	 */
	public Serializable getExtra() {
		return fExtra;
	}

	/**
	 * @return the alternate URL to use for resizing images
	 */
	public String getEdgeCacheUrl() {
		return fEdgeCacheUrl;
	}

	/**
	 * set the alternate URL to use for resizing images
	 */
	public void setEdgeCacheUrl(String edgeCacheUrl) {
		this.fEdgeCacheUrl = edgeCacheUrl;
	}

	/**
	 * interface that provides a last-minute opprotunity to check if the images should be downloaded
	 * 
	 */
	public interface IPreDownloadCheck {
		boolean doDownload();
	}
}
