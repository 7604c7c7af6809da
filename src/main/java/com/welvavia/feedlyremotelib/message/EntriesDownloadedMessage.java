package com.welvavia.feedlyremotelib.message;

import com.welvavia.feedlyremotelib.entry.FeedlyEntry;

import java.util.List;

/**
 * The entries of a stream, or the status of a failed download (2 authentication, other non-zero
 * values any other failure).
 */
public class EntriesDownloadedMessage implements IRemoteViewMessage {
	/**
	 * Kept fixed so a message sent in an intent reads back as the same class.
	 */
	private static final long serialVersionUID = 1L;
	private final String fDownloadCategory;
	private final byte fStatus;
	private final List<FeedlyEntry> fEntries;

	public EntriesDownloadedMessage(String downloadCategory, byte status) {
		fDownloadCategory = downloadCategory;
		fStatus = status;
		// A failure carries no entries, so check the status before reading them.
		fEntries = null;
	}

	public EntriesDownloadedMessage(String downloadCategory, List<FeedlyEntry> entries) {
		fDownloadCategory = downloadCategory;
		// Status 0 means success.
		fStatus = 0;
		fEntries = entries;
	}

	@Override
	public byte type() {
		// Must match the codes listed in IRemoteViewMessage.type.
		return 0;
	}

	public byte getStatus() {
		return fStatus;
	}

	public List<FeedlyEntry> getEntries() {
		return fEntries;
	}
}
