package com.pelrara.sametime.filetransfer;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STUser;

import java.io.InputStream;

/**
 * Files sent between two users: each transfer is a channel from the sender to the receiver.
 */
public interface FileTransferService extends STCompApi {

	/**
	 * Offers the file to the receiver, and sends the content once the receiver accepts it; the
	 * content is closed when the transfer ends.
	 * @return the transfer, whose progress and end reach the service's listeners
	 */
	public FileTransfer sendFile(STUser receiver, String fileName, long fileSize, InputStream content);

	/**
	 * Listeners added here hear of offered files and of the progress and end of every transfer,
	 * sent or received.
	 */
	public void addFileTransferServiceListener(FileTransferServiceListener listener);
}
