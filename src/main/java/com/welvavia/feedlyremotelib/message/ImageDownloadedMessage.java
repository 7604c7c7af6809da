/*
 * A serializable result carrying an entry's image bytes and content type; only the image has a
 * getter.
 */
package com.welvavia.feedlyremotelib.message;

/**
 * The image of an entry; null when none could be had.
 */
public class ImageDownloadedMessage implements IRemoteViewMessage {
	private static final long serialVersionUID = 1L;
	private final String fDownloadCategory;
	private final String fEntryId;
	private final byte[] fImage;
	private final String fContentType;

	public ImageDownloadedMessage(String downloadCategory, String entryId, byte[] image, String contentType) {
		fDownloadCategory = downloadCategory;
		fEntryId = entryId;
		fImage = image;
		fContentType = contentType;
	}

	@Override
	public byte type() {
		// Receivers switch on 1 to recognise an image download.
		return 1;
	}

	public byte[] getImage() {
		return fImage;
	}
}
