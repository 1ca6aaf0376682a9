package com.pelrara.sametime.filetransfer;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;

import java.io.InputStream;
import java.util.Vector;

/**
 * The file transfer component: sends the files of this user, and tells its listeners of the
 * files that other users offer and of the progress and end of every transfer.
 * @see com.pelrara.sametime.filetransfer.FileTransferService
 */
public class FileTransferComp extends STComp implements FileTransferService {

	private Vector m_listeners = new Vector();

	public FileTransferComp(STSession session) throws DuplicateObjectException {
		super("com.pelrara.sametime.filetransfer.FileTransferComp", session);
		// created before registration, so the first request has a handler
		new FileTransferImpl(session, this);
		session.registerComponent(getName(), this);
	}

	public FileTransfer sendFile(STUser receiver, String fileName, long fileSize, InputStream content) {
		FileTransfer fileTransfer = new FileTransfer(this, receiver, fileName, fileSize, content);
		// Returned at once; the channel is created later, when the implementation half handles
		// this event.
		sendEvent(new FileTransferEvent(fileTransfer, FileTransferEvent.SEND_FILE, 0, 0));
		return fileTransfer;
	}

	public synchronized void addFileTransferServiceListener(FileTransferServiceListener listener) {
		// Copy on write: processSTEvent walks a snapshot without locking, and a listener added
		// meanwhile is seen from the next event.
		Vector v = (Vector) m_listeners.clone();
		v.addElement(listener);
		m_listeners = v;
	}

	/**
	 * Hands the reports of the implementation half (the ids with the high bit set) to the
	 * listeners; the requests are left to the implementation half.
	 */
	protected void processSTEvent(STEvent event) {
		// Ids with the high bit set are negative ints; for example PROGRESS, 0x80000002, ANDed
		// with 0x80000000 is nonzero.
		if (!(event instanceof FileTransferEvent) || (event.getId() & 0x80000000) == 0) {
			super.processSTEvent(event);
			return;
		}
		FileTransferEvent e = (FileTransferEvent) event;
		// Read once, so this event goes to one list even if a listener is added during dispatch.
		Vector listeners = m_listeners;
		for (int i = 0; i < listeners.size(); i++) {
			FileTransferServiceListener listener = (FileTransferServiceListener) listeners.elementAt(i);
			switch (e.getId()) {
			case FileTransferEvent.FILE_TRANSFER_RECEIVED:
				listener.fileTransferReceived(e);
				break;
			case FileTransferEvent.PROGRESS:
				listener.fileTransferProgress(e);
				break;
			case FileTransferEvent.COMPLETED:
				listener.fileTransferCompleted(e);
				break;
			case FileTransferEvent.DECLINED:
				listener.fileTransferDeclined(e);
				break;
			case FileTransferEvent.FAILED:
				listener.fileTransferFailed(e);
				break;
			}
		}
		// Consumed even when there are no listeners.
		event.setConsumed(true);
	}
}
