package com.welvavia.feedlyremotelib.message;

/**
 * The outcome of marking entries as read: 0 success, else the error type.
 */
public class EntriesMarkedAsReadMessage implements IRemoteViewMessage {
	private static final long serialVersionUID = 1L;
	private final String fDownloadCategory;
	private final byte fStatus;

	public EntriesMarkedAsReadMessage(String downloadCategory, byte status) {
		fDownloadCategory = downloadCategory;
		fStatus = status;
	}

	@Override
	public byte type() {
		// Must match the codes listed in IRemoteViewMessage.type; the status comes from the error
		// mapping.
		return 2;
	}

	public byte getStatus() {
		return fStatus;
	}
}
