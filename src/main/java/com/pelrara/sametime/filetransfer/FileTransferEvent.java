package com.pelrara.sametime.filetransfer;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * An event of a file transfer, its source. The API half asks the implementation half to send,
 * accept or decline a file with the positive ids; the implementation half reports back with the
 * ids whose high bit is set.
 */
public class FileTransferEvent extends STEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Positive ids are requests handled by FileTransferImpl.
	 */
	static final int SEND_FILE = 1;

	static final int ACCEPT = 2;

	static final int DECLINE = 3;

	/**
	 * High bit set: negative ints, which FileTransferComp hands to its listeners.
	 */
	static final int FILE_TRANSFER_RECEIVED = 0x80000001;

	static final int PROGRESS = 0x80000002;

	static final int COMPLETED = 0x80000003;

	static final int DECLINED = 0x80000004;

	static final int FAILED = 0x80000005;

	/**
	 * 0 for requests and progress; the channel's reason for declined and failed transfers.
	 */
	private final int m_reason;

	private final long m_bytesTransferred;

	FileTransferEvent(FileTransfer fileTransfer, int id, int reason, long bytesTransferred) {
		super(fileTransfer, id);
		m_reason = reason;
		m_bytesTransferred = bytesTransferred;
	}

	public FileTransfer getFileTransfer() {
		return (FileTransfer) getSource();
	}

	/**
	 * @return the reason a transfer failed
	 */
	public int getReason() {
		return m_reason;
	}

	/**
	 * @return the bytes of the file that the receiver has got so far
	 */
	public long getBytesTransferred() {
		return m_bytesTransferred;
	}
}
