package com.pelrara.sametime.filetransfer;

import java.util.EventListener;

/**
 * Receives the files that other users offer to this user, and the progress and end of every
 * transfer.
 */
public interface FileTransferServiceListener extends EventListener {

	/**
	 * Another user offers a file: accept or decline it.
	 */
	public void fileTransferReceived(FileTransferEvent event);

	/**
	 * Part of a transfer's content has gone through.
	 */
	public void fileTransferProgress(FileTransferEvent event);

	/**
	 * The transfer ended with all of its content through.
	 */
	public void fileTransferCompleted(FileTransferEvent event);

	/**
	 * The receiver declined the file sent.
	 */
	public void fileTransferDeclined(FileTransferEvent event);

	/**
	 * The transfer ended before all of its content went through.
	 */
	public void fileTransferFailed(FileTransferEvent event);
}
